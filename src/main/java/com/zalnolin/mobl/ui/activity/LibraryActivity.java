/*
 * Shows the app's components as a paged drag-and-drop grid inside a parent tab activity, with page
 * dots, an optional quick-search bar and an optional sponsor banner. onStart looks up the grid and
 * its listeners, then starts a background thread that reads the visible components and hands them
 * to a main-thread Handler, which builds the adapter and the dots once the grid has been measured.
 * After layout, a one-shot listener picks a background image from assets and a grid top margin
 * from config.plist, each by closest aspect ratio. Receivers registered in onResume and
 * unregistered in onPause rebuild the grid or banner. Deleting a component takes two chained
 * server requests before the grid and component manager drop it.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSKillSwitchAlertCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchClient;
import com.zalnolin.fmslib.ui.FMSKillSwitchCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchResponse;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.BakerComponentsGridAdapter;
import com.zalnolin.mobl.graggableGridView.OnItemActionListener;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGrid;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.ui.controls.sponsorBanner.SponsorBanner;
import com.zalnolin.mobl.ui.controls.sponsorBanner.SponsorBannerManager;
import com.zalnolin.mobl.utils.OkhttpNetProccess;
import com.zalnolin.mobl.utils.Work_Json;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;

/**
 * Runs as a child of a tab host: getParent() provides the progress dialog context, the network
 * helpers, the package name and back handling, and it is cast to LancherTabActivity to start
 * search.
 */
public class LibraryActivity extends FMSActivity {
    /**
     * Assigned only by the runnable posted from handlerSetComponentsGrid; the other
     * adapter-building paths use locals of the same name and leave this field unchanged.
     */
    BakerComponentsGridAdapter adapter;
    /**
     * Null until setDisplayOfLancher runs in onStart, and reassigned by handlerSetComponentsGrid;
     * onBackPressed and componentListChanged dereference it without a check.
     */
    PagedDragDropGrid gridview;
    private UpdateComponentsListReciver updateComponentsListReciver;

    private UpdateSponsorBannerReceiver updateSponsorBannerReceiver;

    private UpdateBadgeTextReciver updateBadgeTextReciver;

    /**
     * Created in onCreate, shown by deleteComponent, hidden by error_during_deletion or by the
     * delete-success runnable, and dismissed in onDestroy.
     */
    private ProgressDialog dialogprogress = null;

    /**
     * Tint colours read once in onCreate and applied to the dot drawables with SRC_IN, so only the
     * colour changes and the dot's shape is kept.
     */
    int selected_dot;
    int usual_dot;
    LinearLayout mDotsLayout;

    /**
     * Replaced by updateDots with one slot per adapter page; the slots are filled only when there
     * is more than one page.
     */
    private ImageView[] mDotsImage;

    /**
     * Lets setGridOfComponents keep at most one loader thread: a new one starts only when this is
     * null or TERMINATED.
     */
    private Thread threadGetComponent;

    /**
     * Maps deletion failures to dialogs: -1 offline, 0 empty or unreadable response or missing id,
     * 1 success flag absent or not "1", 2 transport error. It hides the progress dialog first.
     * Built with the no-argument Handler constructor during construction, so it runs on the main
     * looper; this lets the network callbacks report errors through it.
     */
    Handler error_during_deletion = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dialogprogress.hide();
            if (msg.what == -1) {
                DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.error_connection), getString(R.string.dialog_button_close));
            } else if (msg.what == 0) {
                DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.error_bad_response), getString(R.string.dialog_button_close));
            } else if (msg.what == 1) {
                DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.dialog_bad_request), getString(R.string.dialog_button_close));
            } else if (msg.what == 2) {
                DialogHelper.showErrorWindow(LibraryActivity.this, getString(R.string.server_error_deletion), getString(R.string.dialog_button_close));
            }
        }
    };


    /**
     * Size of the list used for the last grid build, or 0 for the empty case;
     * UpdateComponentsListReciver compares against it to decide whether to rebuild.
     */
    private int previous_size = 0;

    /**
     * Lets onConfigurationChanged reload components only when the language changes, not on every
     * rotation.
     */
    private Locale currentLocale;


    @Override
    public void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        currentLocale = getResources().getConfiguration().locale;
        selected_dot = getResources().getColor(R.color.library_selected_dot);
        usual_dot = getResources().getColor(R.color.library_usual_dot);
        // Must come before the setup calls below, because they all use findViewById on this
        // layout.
        setContentView(R.layout.lancher_library_layout);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Uses the parent activity as the dialog's context; cancelable, so the user can dismiss it
        // while a delete request is still running.
        dialogprogress = new ProgressDialog(getParent());
        dialogprogress.setCancelable(true);
        dialogprogress.setMessage(getString(R.string.dialog_msg_load));

        // Header and grid sizing needs real view sizes, which exist only after the first layout
        // pass; before that getWidth and getHeight return 0.
        setupBackgroundImageOnGlobalListener();
        initQuickSearchContainer();
        initSponsorBannerContainer();
    }

    /**
     * With the quick-search option on, both the container and its button open the parent's search
     * with a null argument; with it off, both search layouts are set to GONE so they take no
     * space.
     */
    private void initQuickSearchContainer() {
        final FrameLayout searchContentLayout = (FrameLayout)findViewById(R.id.searchQuickButtonLayout);
        if (ConfigFactory.getInstance(LibraryActivity.this).homeHasQuickSearchBar())
        {
            searchContentLayout.setVisibility(View.VISIBLE);
            searchContentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LancherTabActivity)getParent()).startSearchActivity(null);
                }
            });
            Button searchButton = (Button)findViewById(R.id.searchQuickButton);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LancherTabActivity)getParent()).startSearchActivity(null);
                }
            });

        }
        else
        {
            searchContentLayout.setVisibility(View.GONE);
            LinearLayout search_layout = (LinearLayout) findViewById(R.id.search_layout);
            search_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Returns early when there is no banner zip or no banner, leaving the container's visibility
     * unchanged. Otherwise it sizes the container as a percentage of one display dimension, sets
     * the banner image and makes the container tappable.
     */
    private void initSponsorBannerContainer()
    {
        boolean zipExist = SponsorBannerManager.sponsorBannerZipExist();
        if (!zipExist)
        {
            return;
        }

        SponsorBannerManager sponsorBannerManager = BaseTargetFactory.getInstance().getSponsorBannerManager();
        if (sponsorBannerManager.getBanner() == null) {
            return;
        }
        final SponsorBanner banner = sponsorBannerManager.getBanner();
        RelativeLayout sponsorBannerContainer = (RelativeLayout) findViewById(R.id.sponsor_banner_container);

        double percent;
        // The banner supplies separate height percentages for landscape and portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            percent = banner.getBannerHeightLandscape();
        }
        else
        {
            percent = banner.getBannerHeightPortret();
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)sponsorBannerContainer.getLayoutParams();
        int displayLength;
        // Landscape measures against widthPixels and portrait against heightPixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            displayLength = outMetrics.widthPixels;
        }
        else
        {
            displayLength = outMetrics.heightPixels;
        }
        // The integer division happens before the multiplication: with heightPixels 1999 and
        // percent 10, 1999/100 = 19, so the height is 190 and not 199.9.
        layoutParams.height = (int) (((double) (displayLength / 100)) * percent);
        sponsorBannerContainer.setLayoutParams(layoutParams);

        ImageView sponsorImageView = (ImageView) sponsorBannerContainer.findViewById(R.id.sponsor_banner_image);
        sponsorImageView.setImageBitmap(SponsorBannerManager.getBannerImage());

        // A tap logs telemetry and opens an untitled dialog showing the button image; tapping that
        // image logs again, opens the banner URL in the internal web widget and closes the dialog.
        sponsorBannerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FMSTelemetry.addEntry("sponsor_image_tapped", "sponsor", banner.getIdentifier());
                final Dialog dialog = new Dialog(LibraryActivity.this, 0);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.launcher_sponsorship_dialog);
                ImageView learnMoreButton = (ImageView) dialog.findViewById(R.id.imageView);
                learnMoreButton.setImageBitmap(SponsorBannerManager.getButtonImage());
                learnMoreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FMSTelemetry.addEntry("sponsor_learn_more_tapped", "sponsor", banner.getIdentifier());
                        AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
                                .startWebInternalWidget(LibraryActivity.this, banner.getUrl());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // The container is made visible only after its height, image and click handling are in
        // place.
        sponsorBannerContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Clears drawable callbacks and removes all child views before the activity goes, so
        // background drawables no longer point back into the view tree. The progress dialog is
        // dismissed so its window does not outlive the activity.
        unbindDrawables(findViewById(R.id.LauncherRootView));
        System.gc();
        if (dialogprogress != null)
            dialogprogress.dismiss();
        super.onDestroy();
    }

    /**
     * Depth first: each child's drawables are released before its parent's removeAllViews() runs.
     * Only background drawables are unhooked; ImageView contents are left alone.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must run before setGridOfComponents, because updateDots, called when the loader's result
        // arrives, uses the mDotsLayout looked up here.
        setDisplayOfLancher();

        // in order not to get components when there is no sdcard to prevent exc.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            setGridOfComponents();
        }

        // Get products list
        final boolean isOnline = OkhttpClientServerFactory.isOnline(getParent());
        if (isOnline && BaseTargetFactory.getInstance().getTargetConfig().isAllowAccountInSystem()) {
            Thread downloadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Work_Json.get_json(OkhttpNetProccess.getInstance(getParent()).getProductsUrl().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            downloadThread.start();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The kill-switch query is repeated on every resume while online.
        checkForKillSwitch();

        // Each resume creates and registers fresh receivers; onPause unregisters the same
        // instances and nulls them, so these registrations must stay paired with that code.
        updateComponentsListReciver = new UpdateComponentsListReciver();
        FMSApplication.registerAppReceiver(this, updateComponentsListReciver, new IntentFilter("UPDATE_COMPONENT_LIST_UI"));

        updateBadgeTextReciver = new UpdateBadgeTextReciver();
        FMSApplication.registerAppReceiver(this, updateBadgeTextReciver, new IntentFilter("UPDATE_BADGE_TEXT_UI"));

        updateSponsorBannerReceiver = new UpdateSponsorBannerReceiver();
        FMSApplication.registerAppReceiver(this, updateSponsorBannerReceiver, new IntentFilter("UPDATE_BANNER_MSG_RECEIVED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(updateComponentsListReciver);
        updateComponentsListReciver = null;
        unregisterReceiver(updateBadgeTextReciver);
        updateBadgeTextReciver = null;
        unregisterReceiver(updateSponsorBannerReceiver);
        updateSponsorBannerReceiver = null;
    }

    /**
     * Rebuilds only when the number of visible components differs from previous_size. For example,
     * with previous_size 12 and 12 visible components, nothing happens even if the set itself
     * changed.
     */
    private class UpdateComponentsListReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            ArrayList<MOBLComponent> components = BaseTargetFactory.getInstance().componentManager().visibleComponents();
            if (components.size() != previous_size) {
                componentListChanged();
            }
        }
    }

    /**
     * Badge updates rebuild the grid regardless of count, because the badge text lives in the grid
     * cells; it is skipped before the grid has been looked up.
     */
    private class UpdateBadgeTextReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (gridview != null) {
                componentListChanged();
            }
        }
    }

    /**
     * Re-running the init picks up a newly delivered banner, reapplying its size, image and click
     * handling.
     */
    private class UpdateSponsorBannerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            initSponsorBannerContainer();
        }
    }


    /**
     * The layout listener is added again so the background and grid margin are recomputed for the
     * new size. Components are reloaded only on a locale change, and the banner is resized because
     * its percentage depends on orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.v(FMSApplication.APP_LOG_TAG, "Configuration: onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        setupBackgroundImageOnGlobalListener();
        if (currentLocale == null || !currentLocale.equals(newConfig.locale)) {
            currentLocale = newConfig.locale;
            BaseTargetFactory.getInstance().refreshComponentManagerComponents();
            setGridOfComponents();
        }
        initSponsorBannerContainer();
    }

    /**
     * The listener removes itself on its first callback, so each registration gives exactly one
     * resize. The removal method was renamed in API 16, hence the version branch.
     */
    private void setupBackgroundImageOnGlobalListener()
    {
        final ImageView backgroundImageView = (ImageView) findViewById(R.id.HeaderImage);
        ViewTreeObserver vto = backgroundImageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                Log.d(FMSApplication.APP_LOG_TAG, "onGlobalLayout");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    backgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    backgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                resizeBackgroundAndGrid();
            }
        });
    }

    /**
     * Builds a background bitmap for the header's measured size and installs it unless it matches
     * the current one pixel for pixel. In that case the new bitmap is recycled and the method
     * returns without updating the grid margin. A null bitmap skips installation but still updates
     * the grid.
     */
    private void resizeBackgroundAndGrid()
    {
        ImageView headerImage = (ImageView) findViewById(R.id.HeaderImage);
        if (headerImage == null) {
            return;
        }
        int width = headerImage.getWidth();
        int height = headerImage.getHeight();
        Bitmap bitmap = backgroundImageForWidth(width, height);
        if (bitmap != null) {
            // test if we need to install a new image
            BitmapDrawable bitmapDrawable = (BitmapDrawable) headerImage.getDrawable();
            if (bitmapDrawable != null && bitmapDrawable instanceof BitmapDrawable) {
                Bitmap oldBitmap = bitmapDrawable.getBitmap();
                // sameAs and recycle must not touch an already recycled bitmap, so the comparison
                // runs only when both are live.
                if (!oldBitmap.isRecycled() && !bitmap.isRecycled()) {
                    if (oldBitmap.sameAs(bitmap)) {
                        Log.d(FMSApplication.APP_LOG_TAG, "resizeBackgroundAndGrid: bitmap already installed");
                        bitmap.recycle();
                        System.gc();
                        return;
                    }
                    // The old bitmap is recycled before the new one is set, and only when it
                    // differs from the new one.
                    oldBitmap.recycle();
                    System.gc();
                }
            }
            headerImage.setImageBitmap(bitmap);
        }

        // The search bar stays hidden while the grid margin changes and reappears after the 500 ms
        // delay in setSearchBarInvisible.
        setSearchBarInvisible(true);
        updateGridViewForWidth(width, height);
        setSearchBarInvisible(false);
    }

    /**
     * Does nothing when the quick-search option is off. Showing is posted with a 500 ms delay on
     * the layout itself, while hiding takes effect at once.
     */
    private void setSearchBarInvisible(boolean isInvisible)
    {
        if (ConfigFactory.getInstance(this).homeHasQuickSearchBar())
        {
            final FrameLayout searchContentLayout = (FrameLayout)findViewById(R.id.searchQuickButtonLayout);
            if(isInvisible)
            {
                searchContentLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                searchContentLayout.postDelayed(new Runnable(){
                    public void run()
                    {
                        if(searchContentLayout != null)
                        {
                            searchContentLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Reads the grid/rectangle array from config.plist, where each entry has screenAspect and a
     * top fraction, and uses the entry whose aspect is nearest the layout's. For example, with a
     * 1080x1920 layout (aspect 0.5625) and entries 0.56/0.3 and 0.75/0.4, the differences are
     * 0.0025 and 0.1875, so top is 0.3 and the margin is 576.
     */
    private void updateGridViewForWidth(int layoutWidth, int layoutHeight)
    {
        double layoutAspect = ((double)layoutWidth * 1.000) / (double)layoutHeight;
        Log.d(FMSApplication.APP_LOG_TAG, "updateGridViewForWidth: " + layoutWidth + " height: " + layoutHeight + "(" + layoutAspect + ")");

        Uri configUri = Uri.parse("file:///android_asset/files/config.plist");

        InputStream input = null;
        try {
            // If the config cannot be opened, the method returns and the margin stays as it is.
            input = MOBL.inputStreamForURL(configUri);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            PListFile plistFile = PListFile.PList(input);
            Dict plistRootDict = (Dict)plistFile.getRootElement();

            double bestTopPercent = 0;
            // The starting difference is larger than any real aspect gap, so the first entry
            // always becomes the initial best. Because the comparison is strict, ties keep the
            // earlier entry.
            double bestAspectDifference =  9999.0f;
            Array gridArray = (Array) plistRootDict.getConfigurationObject("grid/rectangle");
            // When the array is absent, bestTopPercent stays 0 and the grid is moved to the very
            // top.
            if (gridArray != null) {
                for (int i = 0; i < gridArray.size(); i++)
                {
                    Dict dict = (Dict) gridArray.get(i);
                    double screenAspect = ((Real)dict.getConfigurationObject("screenAspect")).getValue().floatValue();
                    double topPercent = (double)((Real)dict.getConfigurationObject("top")).getValue();
                    double aspectDiff = Math.abs(screenAspect - layoutAspect);
                    if (aspectDiff < bestAspectDifference)
                    {
                        bestTopPercent = topPercent;
                        bestAspectDifference = aspectDiff;
                    }
                }
            }
            Log.d(FMSApplication.APP_LOG_TAG, "bestTop = "+bestTopPercent+"; bestDistance = "+bestAspectDifference);

            RelativeLayout gridContainer = (RelativeLayout) findViewById(R.id.gridContainer);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) gridContainer.getLayoutParams();
            int oldTopMargin = layoutParams.topMargin;
            int newTopMargin = (int)(bestTopPercent * (double)layoutHeight);
            Log.d(FMSApplication.APP_LOG_TAG, "oldTopMargin = "+oldTopMargin+"; newTopMargin = "+newTopMargin);
            // The components are reloaded only when the margin really changes, since the grid's
            // space and so its page layout depend on it.
            if (newTopMargin != oldTopMargin)
            {
                layoutParams.topMargin = newTopMargin;
                gridContainer.setLayoutParams(layoutParams);
                this.componentListChanged();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists assets/backgrounds and reads only each image's bounds. It keeps the image whose aspect
     * is at or below the layout's and is closest to it. The chosen image is decoded, scaled to the
     * layout width with its aspect kept, then cropped from the top-left to the layout size. An
     * aspect at or below the layout's makes the scaled height at least layoutHeight, so the crop
     * fits.
     */
    private Bitmap backgroundImageForWidth(int layoutWidth, int layoutHeight)
    {
        double layoutAspect = ((double)layoutWidth * 1.000) / (double)layoutHeight;
        // If listing fails, the array stays empty and no candidate is found.
        String[] files = {};
        try {
            files = (getApplicationContext().getResources().getAssets().list("backgrounds"));
        } catch (Exception ignored) {}
        double bestAspect = 0.0;
        int bestWidth = 0;
        String bestFile = "";
        for (String fileName : files) {
            Uri imageUri = Uri.parse("file:///android_asset/backgrounds/" + fileName);
            InputStream input;
            try {
                input = MOBL.inputStreamForURL(imageUri);
            } catch (Exception ignored) { continue; }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds fills only outWidth and outHeight, so no pixels are allocated
                // while scanning.
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                BitmapFactory.decodeStream(input, null, options);
                input.close();
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                double aspect = ((double)imageWidth * 1.000) / (double)imageHeight;
                // Wider images would leave a gap at the bottom once scaled to width, so only
                // aspects at or below the layout's qualify.
                if (aspect <= layoutAspect) {
                    // A candidate also wins when it is wider and the current best is narrower than
                    // the layout, even with a lower aspect. For example, a layout width of 1080, a
                    // best of 0.50 at 600 px and a candidate of 0.45 at 900 px: the candidate
                    // replaces the best.
                    if (aspect > bestAspect || (imageWidth > bestWidth && bestWidth < layoutWidth)) {
                        bestFile = fileName;
                        bestAspect = aspect;
                        bestWidth = imageWidth;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {}
                }
            }
        }
        // No image qualified: telemetry records the size and aspect, and the code goes on with an
        // empty name. Any exception when opening or decoding leads to a null result, and the
        // caller keeps its current header image.
        if (bestFile.isEmpty()) {
            HashMap<String, String> eventData = new HashMap<>();
            eventData.put("width", "" + layoutWidth);
            eventData.put("height", "" + layoutHeight);
            eventData.put("screenAspect", "" + layoutAspect);
            FMSTelemetry.addEntry("mobl_android_missing_launcher_background", eventData);
        }
        Log.d(FMSApplication.APP_LOG_TAG, " backgroundImageForWidth("+layoutWidth+", "+layoutHeight+") choosing "+bestFile);

        Uri imageUri = Uri.parse("file:///android_asset/backgrounds/" + bestFile);
        InputStream input;
        try {
            input = MOBL.inputStreamForURL(imageUri);
        } catch (Exception ignored) { return null; }
        Bitmap croppedBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap sourceBitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            // The scaled height is layoutWidth / bestAspect, truncated. For example, 1080 / 0.5625
            // = 1920.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, layoutWidth, (int) (layoutWidth / bestAspect), true);
            // createScaledBitmap and createBitmap may return their input when no change is needed,
            // so the source is recycled only when a new bitmap was produced.
            if (scaledBitmap != sourceBitmap) {
                sourceBitmap.recycle();
                System.gc();
            }
            // Keeps the top-left layoutWidth x layoutHeight region; anything below layoutHeight is
            // cut off.
            croppedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, layoutWidth, layoutHeight);
            if (croppedBitmap != scaledBitmap) {
                scaledBitmap.recycle();
                System.gc();
            }
        }
        catch (Exception ignored) {
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception ignored) {
                }
            }
        }
        return croppedBitmap;
    }

    private void setDisplayOfLancher() {
        getWindowManager().getDefaultDisplay();
        RelativeLayout libraryGridLayout = (RelativeLayout) findViewById(R.id.LinearLayoutGrid);
        // The grid is looked up here each start; handlerSetComponentsGrid looks it up again before
        // using it.
        gridview = (PagedDragDropGrid) findViewById(R.id.gridComponents);

        initListeners();

        mDotsLayout = (LinearLayout) findViewById(R.id.container_count);
        // Tapping the dots area calls the same grid method that back uses, and ignores its result
        // here.
        mDotsLayout.setOnClickListener((v) -> this.gridview.onEditModeTurnedOn());

        libraryGridLayout.requestLayout();

        setBuildtext();
    }

    /**
     * Page changes update the dots, a tap launches the component stored in the cell's tag and then
     * hides the delete icons, and the delete action asks for confirmation before calling
     * deleteComponent.
     */
    private void initListeners()
    {
        gridview.setOnPageChangedListener((gr, newPage) -> {
            setSelectedDot(newPage);
        });

        gridview.setClickListener((view) -> {
            // Untagged cells launch nothing and only hide the delete icons.
            if (view.getTag() != null) {
                MOBLComponent component = (MOBLComponent) view.getTag();
                BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), this);
            }
            this.gridview.hideDeleteIcons();
        });

        gridview.setOnActionListener(new OnItemActionListener() {

            @Override
            public void onTouch() {
            }

            @Override
            public void onItemClickToDelete(View v, final int page, final int position) {
                // Cells without a tag or with position -1 are only logged; no dialog is shown.
                if (v.getTag() != null && position != -1) {
                    MOBLComponent selectedComponent = (MOBLComponent) v.getTag();
                    String name = selectedComponent.name();
                    final MOBLComponent comp = selectedComponent;
                    // Setup dialog
                    DialogHelper.showMessageWindow(LibraryActivity.this,
                            getString(R.string.grid_item_delete_title),
                            getString(R.string.grid_item_delete_msg) + " " + name + "?",
                            new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    deleteComponent(page, position, comp.identifier());
                                }
                            });

                } else {
                    Log.v(FMSApplication.APP_LOG_TAG, "onItemClickToDelete: tag = null");
                }
            }

        });
    }

    /**
     * Only when BUILD_MODE_APP is "debug" does the view show "<build label> versionName
     * (versionCode)" for the parent's package; otherwise it is hidden. If the package lookup
     * fails, the text is left as laid out.
     */
    public void setBuildtext() {
        TextView tv = (TextView) findViewById(R.id.TextViewBuild);

        if (ApplicationPDB.BUILD_MODE_APP.equals("debug")) {
            try {
                tv.setText(String.format(getString(R.string.account_build) + " %s (%s)", getPackageManager()
                        .getPackageInfo(getParent().getPackageName(), 0).versionName, getPackageManager()
                        .getPackageInfo(getParent().getPackageName(), 0).versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * A call made while a loader is still running is dropped, not queued; the running loader's
     * result is what reaches the grid.
     */
    public void setGridOfComponents() {
        //if there is no any thread
        if ((threadGetComponent == null) || (threadGetComponent.getState() == Thread.State.TERMINATED)) {
            threadGetComponent = new Thread(runnubleGetComponents, "threadGetComponent");
            threadGetComponent.start();
        }
    }

    /**
     * Does nothing with 0 or 1 dots. Otherwise it tints every dot with the usual colour, then
     * tints the dot for gridview.currentPage(), not the argument, with the selected colour.
     */
    private  void setSelectedDot(int selectedDot) {

        if (mDotsLayout.getChildCount() > 1) {
            for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
                ((ImageView) mDotsLayout.getChildAt(i)).getDrawable().clearColorFilter();
                ((ImageView) mDotsLayout.getChildAt(i)).getDrawable()
                        .setColorFilter(usual_dot, PorterDuff.Mode.SRC_IN);
            }
            mDotsImage[gridview.currentPage()].clearColorFilter();
            mDotsImage[gridview.currentPage()].setColorFilter(selected_dot, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Rebuilds the dots from the adapter's page count and always marks the first page as selected.
     * With one page or none, the layout is left empty and mDotsImage holds only nulls.
     */
    private void updateDots() {

        int pages = gridview.getAdapter().pageCount();
        Log.d(FMSApplication.APP_LOG_TAG, "current: " + gridview.gridCurrentPage());

        mDotsLayout.removeAllViews();
        mDotsImage = new ImageView[pages];

        if (pages > 1) {
            for (int i = 0; i < mDotsImage.length; i++) {
                mDotsImage[i] = new ImageView(LibraryActivity.this);
                mDotsImage[i].setPadding(10, 0, 0, 0);
                mDotsImage[i].setImageDrawable(ContextCompat.getDrawable(LibraryActivity.this, R.drawable.dot_usual));
                if (i == 0) {
                    mDotsImage[i].setColorFilter(selected_dot, PorterDuff.Mode.SRC_IN);
                } else {
                    mDotsImage[i].getDrawable().setColorFilter(usual_dot, PorterDuff.Mode.SRC_IN);
                }
                mDotsLayout.addView(mDotsImage[i]);
            }
        }

    }

    /**
     * Runs on the main looper and receives what runnubleGetComponents sends. A list is applied
     * inside a post on the grid, so the adapter sees the measured width and height. An empty
     * message (obj null) installs an empty adapter at once.
     */
    Handler handlerSetComponentsGrid = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {

                final ArrayList<MOBLComponent> cList = (ArrayList<MOBLComponent>) msg.obj;

                gridview = (PagedDragDropGrid) findViewById(R.id.gridComponents);

                if (gridview != null) {

                    gridview.requestLayout();

                    if (cList != null) {

                        // Recorded before the post runs, so a list-change broadcast arriving in
                        // between compares against the new size.
                        previous_size = cList.size();

                        gridview.post(
                                new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.gridview.post()");
                                        Log.d(FMSApplication.APP_LOG_TAG, "post:gridView.getHeight = " + gridview.getHeight() + "; gridView.getWidth = " + gridview.getWidth());
                                        // Reordering is enabled unless the config disables it; the
                                        // adapter's context is the parent activity.
                                        adapter = new BakerComponentsGridAdapter(getParent(), gridview, cList, !ConfigFactory.getInstance(LibraryActivity.this).disableComponentReordering());
                                        gridview.setGridWidth(gridview.getWidth());
                                        gridview.setGridHeight(gridview.getHeight());
                                        gridview.setAdapter(adapter);
                                        updateDots();
                                    }
                                });

                    } else {
                        Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.gridview.setAdapter()");
                        previous_size = 0;
                        ArrayList<MOBLComponent> emptyList = new ArrayList<>();
                        BakerComponentsGridAdapter adapter = new BakerComponentsGridAdapter(LibraryActivity.this, gridview, emptyList, !ConfigFactory.getInstance(LibraryActivity.this).disableComponentReordering());
                        gridview.setAdapter(adapter);
                        updateDots();
                    }
                }
            }

        }

    };

    /**
     * Runs on threadGetComponent. When no components are visible it refreshes the component
     * manager once and tries again, then sends either the list or an empty message with what 0.
     */
    Runnable runnubleGetComponents = new Runnable() {

        @Override
        public void run() {
            ArrayList<MOBLComponent> comps = BaseTargetFactory.getInstance().componentManager().visibleComponents();
            if (comps.size() > 0) {
                Message msg = new Message();
                msg.obj = comps;
                handlerSetComponentsGrid.sendMessage(msg);

            } else {
                BaseTargetFactory.getInstance().refreshComponentManagerComponents();
                comps = BaseTargetFactory.getInstance().componentManager().visibleComponents();
                if (comps.size() > 0) {
                    Message msg = new Message();
                    msg.obj = comps;
                    handlerSetComponentsGrid.sendMessage(msg);
                } else {
                    handlerSetComponentsGrid.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * Asks the server for the identifier of the component and then disables it there.
     */
    private void deleteComponent(final int page, final int index, final String uniqueID) {
        // The progress dialog stays up until error_during_deletion or the success path in
        // disableComponentOnServer hides it. The first request looks up the server identifier for
        // uniqueID; only a response with success "1" and a non-empty ids.id moves on to the
        // disable request, and every other outcome maps to an error code.
        dialogprogress.show();

        OkhttpClientServerFactory httpClientServer = new OkhttpClientServerFactory();
        boolean isOnline = OkhttpClientServerFactory.isOnline(LibraryActivity.this);

        if (isOnline) {

            OkhttpNetProccess prosses = OkhttpNetProccess.getInstance(getParent());
            httpClientServer.sendRequest(prosses.PostIdentifiers(uniqueID), new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream inputStream) {

                    try {
                        String res = OkhttpClientServerFactory.getJsonFromInputStream(inputStream);
                        Log.v(FMSApplication.APP_LOG_TAG, "JSON = " + res);
                        if (res != null && !res.equals("")) {
                            JSONObject jsonObject = new JSONObject(res);
                            if (jsonObject.has("success") && jsonObject.getString("success").equals("1")) {
                                String identifier = "";
                                // org.json's getJSONObject throws when "ids" is missing; the catch
                                // below turns that into code 0.
                                JSONObject jsonIdentifiers = jsonObject.getJSONObject("ids");
                                if (jsonIdentifiers != null)
                                    identifier = jsonIdentifiers.getString("id");
                                if (!identifier.equals("")) {
                                    disableComponentOnServer(identifier, page, index, uniqueID);
                                } else {
                                    error_during_deletion.sendEmptyMessage(0);
                                }
                            } else {
                                error_during_deletion.sendEmptyMessage(1);
                            }
                        } else {
                            error_during_deletion.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        error_during_deletion.sendEmptyMessage(0);
                    }
                }

                @Override
                public void onResponseReceivedError(String text_error) {
                    Message msg = new Message();
                    msg.obj = text_error;
                    // Only the code goes to the handler, which shows a generic server-error dialog
                    // without the error text.
                    error_during_deletion.sendEmptyMessage(2);
                }
            });


        } else {
            error_during_deletion.sendEmptyMessage(-1);
        }


    }

    /**
     * This method try to send information about delete component to server.
     * id - Unique idenfier of component which user want to delete
     */
    protected void disableComponentOnServer(final String id, final int page, final int index, final String uniqueID) {
        // Second step of a deletion: asks the server to disable the looked-up id. Only on success
        // "1" is the component removed locally; failures use the same codes as deleteComponent.
        OkhttpClientServerFactory httpClientServer = new OkhttpClientServerFactory();
        boolean isOnline = OkhttpClientServerFactory.isOnline(LibraryActivity.this);
        if (isOnline) {

            OkhttpNetProccess prosses = OkhttpNetProccess.getInstance(getParent());
            httpClientServer.sendRequest(prosses.disableComponentWithIdentifier(id), new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream inputStream) {

                    try {
                        String res = OkhttpClientServerFactory.getJsonFromInputStream(inputStream);
                        Log.v(FMSApplication.APP_LOG_TAG, "JSON = " + res);
                        if (res != null && !res.equals("")) {
                            JSONObject jsonObject = new JSONObject(res);
                            if (jsonObject.has("success") && jsonObject.getString("success").equals("1")) {
                                Log.v(FMSApplication.APP_LOG_TAG, "SUCCESS: disable on server");
                                // Local changes run on the UI thread. The cell is removed at the
                                // page and index captured when the delete icon was tapped, the
                                // dots are recomputed because the page count may drop, and the
                                // component is then removed from the manager by its unique
                                // identifier when it still exists.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogprogress.hide();
                                        gridview.deleteView(page, index);
                                        updateDots();
                                        MOBLComponentManager manager = BaseTargetFactory.getInstance().componentManager();
                                        MOBLComponent comp = manager.componentWithIdentifier(uniqueID);
                                        if (comp != null)
                                            manager.deleteComponent(comp);

                                    }
                                });
                            } else {
                                error_during_deletion.sendEmptyMessage(1);
                            }
                        } else {
                            error_during_deletion.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        error_during_deletion.sendEmptyMessage(0);
                    }

                }

                @Override
                public void onResponseReceivedError(String text_error) {
                    Message msg = new Message();
                    msg.obj = text_error;
                    error_during_deletion.sendEmptyMessage(2);
                }
            });


        } else {
            error_during_deletion.sendEmptyMessage(-1);
        }


    }


    // Check onBack button
    @Override
    public void onBackPressed() {
        Log.v(FMSApplication.APP_LOG_TAG, "back pressed: true");
        // When the grid returns false, the back press goes to the parent activity.
        boolean retorned = gridview.onEditModeTurnedOn();
        if (retorned == false) {
            getParent().onBackPressed();
        }
    }

    /**
     * Empties the grid at once with a blank adapter, then reloads on a background thread. If a
     * loader is already running, only the clearing happens here and that loader's result refills
     * the grid.
     */
    public void componentListChanged() {
        Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.componentListChanged()");
        BakerComponentsGridAdapter adapter = new BakerComponentsGridAdapter(this, gridview, new ArrayList<>(), !ConfigFactory.getInstance(LibraryActivity.this).disableComponentReordering());
        gridview.setAdapter(adapter);
        gridview.notifyDataSetChanged();

        setGridOfComponents();

    }

    /**
     * While online, queries the "killswitch" endpoint on a background thread with the app id and
     * this package's versionName. For alert and kill actions, an alert is shown on the UI thread
     * and its completion only dismisses it. Other actions do nothing, errors are logged, and
     * exceptions thrown while setting up the query are ignored.
     */
    private void checkForKillSwitch()
    {
        boolean isOnline = OkhttpClientServerFactory.isOnline(LibraryActivity.this);
        if (isOnline)
        {
            final LibraryActivity activity = LibraryActivity.this;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    String appId = FMSApplication.getInstance().getAppId();
                    try {
                        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        FMSKillSwitchClient killSwitchClient = new FMSKillSwitchClient(null, appId, versionName, null);

                        killSwitchClient.query("killswitch", new FMSKillSwitchCompletion() {
                            @Override
                            public void result(Object object, final FMSKillSwitchResponse response) {
                                FMSKillSwitchResponse.Actions action = response.action();
                                Log.i("Killswitch", "Result:" + action.toString());
                                if (action == FMSKillSwitchResponse.Actions.alert || action == FMSKillSwitchResponse.Actions.kill) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            response.alert(activity, new FMSKillSwitchAlertCompletion() {
                                                @Override
                                                public void completion() {
                                                    response.alert().dismiss();
                                                }
                                            }).show();

                                        }
                                    });
                                }
                            }

                            @Override
                            public void error(Object context, FMSKillSwitchClient.Errors error) {
                                Log.i("Killswitch", "Error:" + error.toString());
                            }
                        });
                    } catch (Exception e) {

                    }
                }
                });
            t.start();
        }
    }

}

/*
 * Shows a PDF in a paged reader view, with a bottom menu, a sliding bar of page thumbnails and a
 * fading page-number label laid over it. onCreate opens the document from the launching VIEW
 * intent and then builds the UI. Page changes in the reader view update the highlighted thumbnail
 * and send the page number through a main-thread Handler, which shows the label. Two
 * java.util.Timer objects hide the label and the thumbnail bar after 3 seconds; their tasks run
 * off the main thread and hand work back through a Handler or runOnUiThread. In two-page landscape
 * mode, each orientation change rescales the zoom so the visible page area stays about the same.
 */
package com.zalnolin.jreader.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.MenuController;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFPreviewPagerAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.views.DocumentReaderView;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.jreader.views.TwoWayView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for the bottom menu's next/previous/thumbnail buttons, for the thumbnail
 * strip's timer pauses and for the renderer's out-of-memory callback.
 */
@TargetApi(21)
public class PdfReaderActivity extends AppCompatActivity implements MenuController.iOnNextPrevListener, TwoWayView.iSetRunTimers, PDFRenderManager.iCatchOutOfMemory {

    private static final String TAG = "PdfActivity";

    /**
     * Shared by both adapters and the label logic; it stays null if opening fails and is set to
     * null on back press or destroy.
     */
    private PDFRenderManager core;

    private PDFPageAdapter mDocViewAdapter;
    private ReaderView docView;
    private MenuController bottomMenu;
    private FrameLayout mPreviewBarHolder;
    private TextView labelPageNum;
    private LinearLayout LayoutPageLable;
    private int mOrientation;

    private View buttonsView;
    private Timer menuDisappearanceTimer;
    private Timer previewDisappearanceTimer;
    /**
     * Guards the slide animations so a second show or hide call does nothing.
     */
    private boolean isThumbMenuVisible = false;
    private boolean isLableVisible = false;
    /**
     * Full display size in pixels from getDisplaySize; the scale math uses only the shorter of the
     * two.
     */
    private int height;
    private int width;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //force portrait orientation for phone devices
        if (isApplicatioRunOnPhoneDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The core must exist before createUI, because both adapters and the page-count check read
        // from it.
        core = getPdfCore(savedInstanceState);
        if (core == null) {
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("isLandscapeTwoPage")) {
                isLandscapeTwoPage = extras.getBoolean("isLandscapeTwoPage");
            }
        }

        // A one-page document cannot fill a two-page spread, so the extra is overridden.
        if (core.countPages() == 1) {
            isLandscapeTwoPage = false;
        }

        Configuration mConfiguration = this.getResources().getConfiguration();
        mOrientation = mConfiguration.orientation;

        createUI(savedInstanceState);
    }


    private boolean isApplicatioRunOnPhoneDevice() {
        // Masks out the size bucket of screenLayout; a device counts as a phone when that bucket
        // is neither large nor xlarge.
        boolean isXLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        if (!(isXLargeScreen || isLargeScreen)) {
            return true;
        }
        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the custom action-bar layout rather than the window title, so it needs that
        // layout set first; createUI calls it only after setCustomView and setContentView.
        TextView titleTv = (TextView) this.findViewById(R.id.TextView01_TitleBar);
        View titleBarContainerLayout = (View) ((ViewGroup) titleTv.getParent()).getParent();
        titleBarContainerLayout.setBackgroundResource(R.drawable.jreader_gradient_bg);
        titleTv.setText(title);
    }

    private void createUI(Bundle savedInstanceState) {
        if (core == null)
            return;

        /* Now create the UI.
           First create the document view */
        docView = new DocumentReaderView(this) {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                bottomMenu.showHideMenu();
                hideThumbMenu();
                return true;
            }

            @Override
            public void onMoveToChild(View view, int pageIndex) {
                if (core == null)
                    return;
                super.onMoveToChild(view, pageIndex);
                setCurrentlyViewedPreview();

                // The number goes one-based as a string; handlerShowLable parses it back and
                // converts it into page labels.
                Message msg = new Message();
                msg.obj = String.valueOf(pageIndex + 1);
                handlerShowLable.sendMessage(msg);
            }
        };
        mDocViewAdapter = new PDFPageAdapter(this, core);

        docView.setAdapter(mDocViewAdapter);

        // Must run before the layout is built, because it creates buttonsView, which is added on
        // top of the reader view.
        makeAdditionalOverlayView();
        docView.setDisplayedViewIndex(0);

        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(docView);
        layout.addView(buttonsView);
        layout.setBackgroundResource(R.drawable.pdfreader_bg);

        getSupportActionBar().setCustomView(R.layout.jreader_titlebar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jreader_gradient_bg));
        setContentView(layout);


        // On API 17 and newer this is the real display size including system bars, while
        // initialHeight below is the app window height; the landscape scale math uses the
        // difference between the two.
        Point size = getDisplaySize(this);
        height = size.y;
        width = size.x;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        initialHeight = displaymetrics.heightPixels;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("name")) {
                setTitle(extras.getString("name"));
            }
        }

    }

    /************ CHANGING L/P orientation on screen ******************/
    private boolean isLandscapeTwoPage = false;
    /**
     * Ratio used to convert zoom between orientations; landscape computes it only while it is
     * still exactly 1.0, otherwise it reuses the stored value.
     */
    private float scaleFactor = 1.0f;
    private int initialHeight = 0;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        hideLableView();

        if (isLandscapeTwoPage) {
            makeAccordingChangesInPage(newConfig);
        }

        // Runs for every orientation change, in two-page mode or not; the thumbnail adapter is
        // refreshed as well.
        docView.onConfigurationChanged();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bottomMenu.isVisible()) {
                    bottomMenu.showHideMenu();
                }
            }
        });

        pdfPreviewPagerAdapter.updateViewing();

        super.onConfigurationChanged(newConfig);
    }

    private void makeAccordingChangesInPage(Configuration newConfig) {
        // Only zoom above 1 is converted, and the result is clamped to at least 1, so an unzoomed
        // page stays unzoomed.
        float newScaleValue = docView.getScaleValue();
        Log.v("scale", newScaleValue + "");
        boolean isLandscape = false;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (scaleFactor == 1.0f) {
                PointF maxSize = mDocViewAdapter.getmPageSizesVertical();
                // k is the height of a page scaled to the screen's short side. Example: short side
                // 1080 with a 600x800 page gives k = 1080*800/600 = 1440.
                float k = Math.min(height, width) * maxSize.y / maxSize.x;

                float p;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    int newScreenHeight = displaymetrics.heightPixels;
                    // p is the new short side minus the space that is not reader view. Example:
                    // initialHeight 1920, new height 1080 and reader height 1800 give p = 1080 -
                    // 120 = 960, so scaleFactor = 1440/960 = 1.5 and a zoom of 2 becomes 3.
                    p = Math.min(initialHeight, newScreenHeight) - (Math.max(initialHeight, newScreenHeight) - docView.getHeight());
                } else {
                    p = Math.min(height, width) - (Math.max(height, width) - docView.getHeight());
                }
                scaleFactor = k / p;
            }
            if (newScaleValue > 1) {
                newScaleValue = newScaleValue * scaleFactor;
            }
            isLandscape = true;
        } else {
            PointF maxSize = mDocViewAdapter.mPageSizesHorisontal();
            // Here the horizontal page size counts as two pages side by side, so its width is
            // halved. Example: 1200x800 gives 800/600, times 1080 is 1440; with a reader height of
            // 960 the factor is 1.5, so a zoom of 3 becomes 2.
            scaleFactor = ((Math.min(height, width) * maxSize.y / (maxSize.x / 2)) / docView.getHeight());
            if (newScaleValue > 1) {
                newScaleValue = newScaleValue / scaleFactor;
            }
        }
        if (newScaleValue < 1) {
            newScaleValue = 1;
        }

        mDocViewAdapter.setCore(core);
        final float postScale = newScaleValue;
        final boolean postIsLandscape = isLandscape;

        // The new Handler is on the main looper, so the adapter update runs 50 ms after
        // onConfigurationChanged has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                docView.updateAdapterConfigChanged(true, postScale, postIsLandscape);
            }
        }, 50);
    }


    /************ MENU ******************/

    void makeAdditionalOverlayView() {
        // Inflated without a parent; createUI adds it to the RelativeLayout over the reader view.
        buttonsView = getLayoutInflater().inflate(R.layout.jreader_buttons, null);

        bottomMenu = new MenuController(this, buttonsView, this);

        mPreviewBarHolder = (FrameLayout) buttonsView.findViewById(R.id.PreviewBarHolder);
        labelPageNum = (TextView) buttonsView.findViewById(R.id.TextViewMessage);
        LayoutPageLable = (LinearLayout) buttonsView.findViewById(R.id.LayoutPageLable);

        mPreview = new TwoWayView(this);
        mPreview.setTimersListener(this);
        mPreview.setOrientation(TwoWayView.Orientation.HORIZONTAL);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPreview.setLayoutParams(lp);

        pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(this, core);
        mPreview.setAdapter(pdfPreviewPagerAdapter);

        mPreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("Id item =", "id =" + id);

                // The item id is used directly as the reader's view index, and the bar is then
                // closed by toggling it.
                docView.setDisplayedViewIndex((int) id);
                onThumbMenuClick();

            }
        });

        mPreviewBarHolder.addView(mPreview);
        mPreviewBarHolder.setVisibility(View.INVISIBLE);


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the options menu is prepared, the bottom menu toggles.
        bottomMenu.showHideMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    private PDFRenderManager getPdfCore(Bundle bundle) {
        if (bundle != null) {
            Log.v("savesInstande", "not null");
        }
        PDFRenderManager pdfCore;
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // Media-store file URIs are resolved to a filesystem path through the DATA column.
            // When the query fails or returns no row, the URI is kept as it is.
            if (uri.toString().startsWith("content://media/external/file")) {
                // resolve the media content URI to a file path
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    uri = Uri.parse(cursor.getString(0));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Only the decoded path part of the URI reaches the renderer.
            pdfCore = openFile(Uri.decode(uri.getEncodedPath()));
        } else {
            pdfCore = null;
        }

        // Password-protected documents are rejected here, so onCreate finishes the activity.
        if (pdfCore != null && pdfCore.needsPassword()) {
            return null;
        }
        if (pdfCore == null)
            return null;

        return pdfCore;
    }

    private PDFRenderManager openFile(String path) {
        Log.d(TAG, "Trying to open " + path);
        try {
            // Also stores the result in the core field; any Throwable, including errors while
            // loading, makes the open return null.
            core = new PDFRenderManager(path, this);
        } catch (Throwable e) {
            Log.e(TAG, "get core failed", e);
            return null;
        }
        return core;
    }

    /************
     * PREVIEWS
     ******************/

    private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    private TwoWayView mPreview;

    private void setCurrentlyViewedPreview() {
        int i = docView.getDisplayedViewIndex();
        // In two-page mode, view index n shows pages 2n-1 and 2n (zero-based), with the first view
        // holding page 0 alone. Example: index 3 maps to 5, and index 0 maps to -1, which is
        // clamped to 0.
        if (core.getDisplayPages() == 2) {
            i = i * 2 - 1;
        }

        if (i == -1) {
            i = 0;
        }

        pdfPreviewPagerAdapter.setCurrentlyViewing(i);
        centerPreviewAtPosition(i);
    }

    public void centerPreviewAtPosition(int i) {
        // Does nothing until the strip has a measured child, because the offset needs an item
        // width.
        if (mPreview.getChildCount() > 0) {
            if (mPreview.getChildAt(0).getMeasuredWidth() > 0) {

                final int previewWidth = mPreview.getChildAt(0).getMeasuredWidth();
                if (core.getDisplayPages() == 2) {
                    // Example: a strip 1000 wide with items 200 wide gives offset 300, so items i
                    // and i+1 span 300 to 700 if they share that width; one page gives offset 400,
                    // centering one item.
                    mPreview.setSelectionFromOffset(i, mPreview.getWidth() / 2 - previewWidth);
                } else {
                    mPreview.setSelectionFromOffset(i, mPreview.getWidth() / 2 - (previewWidth / 2));
                }
            }
        }
    }

    private String castTotextLabel(int i) {
        String finallyString;

        // Pads to three digits: 7 becomes "007", 42 becomes "042", and 123 or more stays as it is.
        if (i < 10) {
            finallyString = "00" + i;
        } else if (i < 100) {
            finallyString = "0" + i;
        } else {
            finallyString = i + "";
        }
        return finallyString;
    }




    /************ TIMERS ******************/

    public void showLableView(final String msg) {
        labelPageNum.setText(msg);
        AlphaAnimation alphaAppearance = new AlphaAnimation(0.0f, 1.0f);
        alphaAppearance.setDuration(200);
        alphaAppearance.setFillAfter(true);
        // setFillAfter keeps the label at full opacity once the fade ends, until hideLableView
        // fades it out.
        LayoutPageLable.startAnimation(alphaAppearance);
        // Every new label restarts the 3-second hide countdown.
        menuDisappearanceTimerRun();
        isLableVisible = true;

    }

    public void hideLableView() {
        // The flag stops a second fade-out from replaying on a label that is already hidden.
        if (isLableVisible) {
            AlphaAnimation alphaAppearance = new AlphaAnimation(1.0f, 0.0f);
            alphaAppearance.setDuration(500);
            alphaAppearance.setFillAfter(true);
            LayoutPageLable.startAnimation(alphaAppearance);
            isLableVisible = false;
        }
    }

    private void previewDisappearanceTimerRun() {
        // Cancelling and replacing the timer means only the latest request counts, so each call
        // pushes the auto-hide back to a full 3 seconds.
        if (previewDisappearanceTimer != null) {
            previewDisappearanceTimer.cancel();
        }
        previewDisappearanceTimer = new Timer();
        previewDisappearanceTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so view work is moved to the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideThumbMenu();
                        // Closes the thumbnail bar and toggles the bottom menu together.
                        bottomMenu.showHideMenu();
                    }
                });

            }
        }, 3000);
    }

    private void menuDisappearanceTimerRun() {
        if (menuDisappearanceTimer != null) {
            menuDisappearanceTimer.cancel();
        }
        menuDisappearanceTimer = new Timer();
        menuDisappearanceTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The message goes to a Handler created on the main thread, which hides the label
                // there.
                handlerHideLable.sendEmptyMessage(0);
            }
        }, 3000);

    }

    /************************************************************************************/

    void showThumbMenu() {
        if (core == null) {
            return;
        }
        if (pdfPreviewPagerAdapter != null) {
            // Refreshes the thumbnails before the bar is shown.
            pdfPreviewPagerAdapter.notifyDataSetChanged();
        }
        isThumbMenuVisible = true;

        previewDisappearanceTimerRun();
        setCurrentlyViewedPreview();
        // Slides the bar up from its own height to its laid-out position; it becomes visible when
        // the slide starts.
        TranslateAnimation tAnimation = new TranslateAnimation(0, 0, mPreviewBarHolder.getHeight(), 0);
        tAnimation.setDuration(200);
        tAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mPreviewBarHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        mPreviewBarHolder.startAnimation(tAnimation);
    }

    void hideThumbMenu() {
        if (isThumbMenuVisible) {
            // Slides the bar down by its height and marks it GONE when the slide starts.
            TranslateAnimation tAnimation = new TranslateAnimation(0, 0, 0, mPreviewBarHolder.getHeight());
            tAnimation.setDuration(200);
            tAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mPreviewBarHolder.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            mPreviewBarHolder.startAnimation(tAnimation);
            isThumbMenuVisible = false;
        }
    }

    /************ HANDLERS ******************/

    public Handler handlerHideLable = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message arg0) {
            if (menuDisappearanceTimer != null) {
                menuDisappearanceTimer.cancel();
            }
            hideLableView();
            return false;
        }
    });

    public Handler handlerShowLable = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                if (menuDisappearanceTimer != null) {
                    menuDisappearanceTimer.cancel();
                }
                // temp is the one-based view number sent by onMoveToChild.
                int temp = Integer.valueOf(msg.obj.toString());

                if (core.getDisplayPages() == 1) {
                    showLableView(castTotextLabel(temp));
                } else {
                    // In two-page mode, view temp shows pages 2temp-1 and 2temp. Example: temp 3
                    // shows "005/006". When temp+1 is not below countPages, only the first number
                    // is shown.
                    if ((temp + 1) < core.countPages()) {
                        showLableView(castTotextLabel((temp * 2 - 1)) + "/" + castTotextLabel((temp * 2 - 1 + 1)));
                    } else {
                        showLableView(castTotextLabel(temp * 2 - 1));
                    }
                }
            }
        }
    };

    /***************************************************************************/

    @Override
    public void onNextClick() {
        docView.moveToNext();
    }

    @Override
    public void onPrevClick() {
        docView.moveToPrevious();
    }

    @Override
    public void onThumbMenuClick() {
        if (!isThumbMenuVisible) {
            showThumbMenu();
            // While the thumbnail bar is open, the preview timer alone decides when both bars
            // close.
            bottomMenu.cancelMenuTimer();
        } else {
            hideThumbMenu();
        }
    }


    @Override
    public void setTimerState(boolean isActive) {
        if (isActive) {
            previewDisappearanceTimerRun();
            bottomMenu.menuDisappearanceTimerRun();
        } else {
            previewDisappearanceTimer.cancel();
            bottomMenu.cancelMenuTimer();
        }
    }

    @SuppressWarnings("deprecation")
    private Point getDisplaySize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getDisplaySizeMinSdk17(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return getDisplaySizeMinSdk13(context);
        } else {
            return getDisplaySizeMinSdk1(context);
        }
    }

    @TargetApi(17)
    private Point getDisplaySizeMinSdk17(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, unlike getSize on API 13 to 16.
        display.getRealMetrics(metrics);

        Point outSize = new Point();
        outSize.x = metrics.widthPixels;
        outSize.y = metrics.heightPixels;

        return outSize;
    }

    @TargetApi(13)
    private Point getDisplaySizeMinSdk13(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        return outSize;
    }

    @SuppressWarnings("deprecation")
    private Point getDisplaySizeMinSdk1(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point outSize = new Point(display.getWidth(), display.getHeight());

        return outSize;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (core != null) {
            // Frees the renderer and the thumbnail adapter early on back; onDestroy repeats this
            // only for what is still non-null.
            core.onDestroy();
        }
        core = null;

        if (pdfPreviewPagerAdapter != null) {
            pdfPreviewPagerAdapter.destroy();
        }
        pdfPreviewPagerAdapter = null;
        System.gc();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Timers keep their own threads alive, so all three countdowns are cancelled before the
        // renderer is released.
        if (previewDisappearanceTimer != null) {
            previewDisappearanceTimer.cancel();
        }
        if (menuDisappearanceTimer != null) {
            menuDisappearanceTimer.cancel();
        }
        if (bottomMenu != null) {
            bottomMenu.cancelMenuTimer();
        }

        if (core != null) {
            core.onDestroy();
        }
        core = null;

        if (pdfPreviewPagerAdapter != null) {
            pdfPreviewPagerAdapter.destroy();
        }
        pdfPreviewPagerAdapter = null;
        System.gc();
    }

    @Override
    public void catchOutOfMemoryException(int page) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

}

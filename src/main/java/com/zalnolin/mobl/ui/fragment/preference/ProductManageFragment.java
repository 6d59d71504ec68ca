/*
 * Fills a ListView with the installed products and reloads it each time the fragment starts.
 * start() shows a progress dialog and runs a thread that refreshes the component manager. The
 * thread then posts to one of two main-thread handlers. If the product JSON is already loaded,
 * handlerSetListAdapter closes the dialog and sets a new ProductManageAdapter. Otherwise
 * handelrGetCatalog checks the network and hands handlerSetListAdapter to
 * Work_Json.getJSONProducts, or shows a connection error. The stopped flag is set by stop() and
 * cleared by start(), and both handlers check it so that late messages do nothing once the view is
 * destroyed.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLComponentLicense;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.utils.Work_Json;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Settings page that lists installed components that also appear in the loaded product JSON. Each
 * row shows the component's icon, its name, its subscription end and a manage button.
 * ProductManageActivity shows the same list through ProductManageList.
 */
public class ProductManageFragment extends DetailsFragment {

    /**
     * Built anew in each onCreateView, so onStart, onPause and onDestroyView always act on the
     * list of the current view.
     */
    private ProductManageList productList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView is created in code and starts empty; the rows arrive only when
        // handlerSetListAdapter sets the adapter.
        ListView listView = new ListView(getActivity());
        // The settings activity's parent is the tab activity that opens the catalog.
        productList = new ProductManageList(getActivity(), listView);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // "keyEntry" is the menu label passed by FragmentPreference.onClick.
        String keyEntry = getArguments().getString("keyEntry");
        ((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(this, keyEntry);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this page rebuilds the rows from fresh component
        // state.
        productList.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the dialog is closed; the loader thread and its message are left running, so the
        // adapter can still be set while the fragment is paused.
        productList.dismissProgress();
    }

    @Override
    public void onDestroyView() {
        // Runs before super so that stopped is already set and the queues are cleared before the
        // view goes away.
        productList.stop();
        super.onDestroyView();
    }

    /**
     * The list of installed products with its loading: a progress dialog, a loader thread, the
     * product JSON download when it is not loaded yet, and the rows. host is the activity used as
     * the context; its parent must be the LancherTabActivity that opens the catalog.
     */
    public static class ProductManageList {

        private final Activity host;
        private final ListView listView;
        /**
         * One non-cancelable dialog per list, shown again by each start().
         */
        private final ProgressDialog progressDialog;
        private Thread t;
        /**
         * The loader thread can still send a message after stop() has cleared the queues, so this
         * flag is what turns such a message into a no-op.
         */
        private boolean stopped;

        /**
         * Created on the main thread, so the handlers run there. The loader thread reaches the UI
         * only through this handler and handelrGetCatalog.
         */
        private final Handler handlerSetListAdapter = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (stopped) {
                    return;
                }
                progressDialog.dismiss();
                Log.d(FMSApplication.APP_LOG_TAG, "ProductManageList: set adapter");
                // The adapter builds all of its rows in its constructor, here on the main thread,
                // from the components and products as they are at this moment.
                listView.setAdapter(new ProductManageAdapter(host));

            }
        };

        private final Handler handelrGetCatalog = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (stopped) {
                    return;
                }
                // With no network the dialog is closed and an error is shown, and the list stays
                // empty.
                if (OkhttpClientServerFactory.isOnline(host)) {

                    // The dialog is left showing on this path; only handlerSetListAdapter's
                    // handleMessage dismisses it.
                    Work_Json.getJSONProducts(handlerSetListAdapter, host);

                } else {

                    progressDialog.dismiss();
                    DialogHelper.showErrorWindow(host, host.getString(R.string.error_connection),
                            host.getString(R.string.dialog_button_close));

                }

            }
        };

        public ProductManageList(Activity host, ListView listView) {
            this.host = host;
            this.listView = listView;

            progressDialog = new ProgressDialog(host);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(host.getString(R.string.dialog_msg_load));
        }

        /**
         * Shows the dialog and rebuilds the list. It runs on every start, not only on first
         * creation.
         */
        public void start() {
            // Cleared before the thread starts, so the messages of this run are handled even after
            // an earlier stop().
            stopped = false;
            progressDialog.show();
            // A new thread for every start; t keeps only the latest one, which is the one stop()
            // interrupts.
            t = new Thread() {

                @Override
                public synchronized void run() {

                    // refresh component manager array
                    BaseTargetFactory.getInstance().refreshComponentManagerComponents();
                    // Check json are loaded

                    if (Work_Json.getProducts_Array() != null && Work_Json.getProducts_Array().length() > 0) {

                        // The JSON is already in memory, so no network check is made and the
                        // adapter is set at once.
                        handlerSetListAdapter.sendEmptyMessage(0);
                        Log.d(FMSApplication.APP_LOG_TAG, "ProductManageList: json not null");
                    } else {

                        Log.d(FMSApplication.APP_LOG_TAG, "ProductManageList: json need loading");
                        handelrGetCatalog.sendEmptyMessage(0);
                    }

                }
            };
            t.start();
        }

        /**
         * Closes the dialog so it is not left showing while the screen is not in front.
         */
        public void dismissProgress() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        public void stop() {
            stopped = true;
            handlerSetListAdapter.removeCallbacksAndMessages(null);
            handelrGetCatalog.removeCallbacksAndMessages(null);
            if (t != null && t.isAlive()) {
                // Interrupting only signals the thread; the stopped flag keeps a message it sends
                // later from reaching the UI.
                t.interrupt();
            }
        }

        private class ProductManageAdapter extends BaseAdapter {

            private LayoutInflater mInflater;
            ArrayList<View> views;

            public ProductManageAdapter(Context context) {

                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                views = new ArrayList<View>();

                // Repeats the loader's check; when no products are loaded the adapter has no rows
                // and only logs an error.
                if (Work_Json.getProducts_Array() != null && Work_Json.getProducts_Array().length() > 0) {
                    // get components who installed
                    for (MOBLComponent component : BaseTargetFactory.getInstance().componentManager().components()) {
                        // A row is made only for a component that is installed and also has a
                        // product entry, in the component manager's order.
                        if (component.location() == ComponentLocation.ComponentLocationInstalled) {

                            if (Work_Json.getProductById(component.identifier()) != null) {

                                View mView;
                                ImageView icon;
                                TextView lable;
                                TextView dateExpirade;
                                Button buttonManage;

                                mView = mInflater.inflate(R.layout.lancher_product_manage_list_item, null);

                                icon = (ImageView) mView.findViewById(R.id.ImageViewIcon1);
                                lable = (TextView) mView.findViewById(R.id.TextViewLable);
                                dateExpirade = (TextView) mView.findViewById(R.id.TextViewDateExpirade);
                                buttonManage = (Button) mView.findViewById(R.id.ButtonManage);

                                // Takes the component icon that best matches size 57. When there
                                // is none, the app's own icon is used, and both get rounded
                                // corners.
                                Bitmap bitmap = component.icon().imageWithBestMatchForSize(57,
                                        MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeOther,
                                        MOBL.product());
                                if (bitmap != null) {
                                    icon.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap(bitmap));
                                } else {

                                    Bitmap icond = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                                    icon.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap(icond));
                                }

                                lable.setText(component.name());
                                // The tag carries the identifier, so the click listener opens the
                                // component of its own row without capturing the loop variable.
                                buttonManage.setTag(component.identifier());
                                buttonManage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        openComponent(v.getTag().toString());
                                    }
                                });

                                // The row is added before its expiry line is filled in; the list
                                // holds the same view object, so the later changes still show.
                                views.add(mView);

                                // The pattern gives a two-digit day, a two-digit month and a
                                // four-digit year, joined by dots. The text is appended straight
                                // after the expiry label.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

                                MOBLComponentLicense license = component.license();

                                if (license != null) {
                                    String subscriptionEnd = sdf.format(license.subscriptionEnd());
                                    dateExpirade.setText(context.getString(R.string.catalog_msg_preview_expiers)
                                            + subscriptionEnd);
                                    dateExpirade.setVisibility(View.VISIBLE);
                                } else {

                                    // Without a license the expiry line is GONE and takes no
                                    // space, rather than being left as a blank line.
                                    dateExpirade.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                } else {
                    Log.e(FMSApplication.APP_LOG_TAG, "ProductManageList: JSON NULL");
                }

            }

            /**
             * The host's parent must be a LancherTabActivity, or this cast throws.
             */
            public void openComponent(String componentId) {

                ((LancherTabActivity) host.getParent()).startCatalogDetailBayActivity(componentId);

            }

            @Override
            public int getCount() {

                return views.size();

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // All rows are built ahead of time, so convertView is never reused and each
                // position always gets its own stored view.
                return views.size() > position ? views.get(position) : null;
            }

            @Override
            public Object getItem(int position) {

                // The item is the row view itself, not the component it shows.
                return views.get(position);
            }

            @Override
            public long getItemId(int position) {

                return position;
            }

        }
    }
}

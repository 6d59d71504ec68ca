/*
 * First-boot update screen: it binds to NetUpdateService, asks it to check for updates and then to
 * install them, shows download progress, and finally opens the launcher and closes itself.
 * onResume checks the network first, asking before using mobile data and offering quit or retry
 * when offline, and only then binds. When the connection is up, onServiceConnected registers this
 * activity as the service's update listener and sends START_CHECK_UPDATE. The UpdateFactory
 * callbacks carry the rest: an install count sends INSTALL_UPDATES at once, the product list and
 * download callbacks drive the progress bar, and either "no updates" or "install complete" leads
 * to startLauncherActivity. onDestroy sends CANCEL_UPDATE, detaches the listener and unbinds.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.UpdateFactory;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class UpdateActivityFirstBoot extends FMSActivity implements  UpdateFactory.onInterfaceChangeForUpdates, UpdateFactory.onUpdateCountChenged {

    /**
     * Given to the cancel-updates dialog from onBackPressed; any nonzero what finishes the
     * activity, while zero leaves the update running.
     */
    public Handler no_pressed = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what != 0) {
                finish();
            }
        }
    };
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so callers check it for null
     * before detaching the listener.
     */
    public NetUpdateService mBoundService;
    /**
     * Given to the error-with-retry dialog; what 0 sends START_CHECK_UPDATE again through a fresh
     * intent, and any other value closes the activity.
     */
    public Handler error_message = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                intentService= new Intent(UpdateActivityFirstBoot.this, NetUpdateService.class);
                intentService.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE);
                startService(intentService);
            } else {
                finish();
            }
        }
    };
    ProgressBar bar;
    /**
     * Replaced several times with intents carrying different events; doBindService binds with
     * whichever one is current, and every version targets NetUpdateService.
     */
    Intent intentService;
    /**
     * Filled by showListProducts and read by calculateProgress, which has no null check, so the
     * list must arrive before any download callback.
     */
    ArrayList<DownloadItem> listOfAction;
    private double totalDownloadSize;
    /**
     * Highest percentage shown so far; reset to 0 in onCreate and whenever a new product list
     * arrives.
     */
    private int lastPercentage;
    /**
     * Guards bindService, because onResume can reach doBindService on every return to the
     * foreground.
     */
    private boolean isBoundService=false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The listener is registered before START_CHECK_UPDATE is sent, so the check's first
        // callbacks already reach this activity.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((NetUpdateService.NetUpdateBind)service).getService();
            mBoundService.setInterfaceChangeForUpdates(UpdateActivityFirstBoot.this);
            mBoundService.setVisibleStateForUpdates();
            Log.d(FMSApplication.APP_LOG_TAG, "onServiceConnected");

            intentService= new Intent(UpdateActivityFirstBoot.this, NetUpdateService.class);
            intentService.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE);
            startService(intentService);
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
            Log.d(FMSApplication.APP_LOG_TAG, "onServiceDisconnected");
        }
    };
    /**
     * Intent data forwarded to the launcher; getDataString may return null, so
     * startLauncherActivity checks for both null and empty.
     */
    private String dataString = "";
    boolean startLauncherInNewTask;
    private TextView textViewProgress;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lancher_update);

// Hide the action bar.

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // In the Rainier container on a tablet the screen is shown as a rounded panel, and
        // onResume also resizes the window to a square.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
            RelativeLayout updateLayout = (RelativeLayout) this.findViewById(R.id.updateLayout);
            updateLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.rainier_rounded_edittext));
        }
        // Plain intent with no event extra, used for binding.
        intentService= new Intent(this, NetUpdateService.class);

        dataString = getIntent().getDataString();
        startLauncherInNewTask = getIntent().getBooleanExtra("startLauncherInNewTask", false);

        bar = (ProgressBar)findViewById(R.id.progressBarDownload);
        // Doubles the drawn thickness of the bar without changing its layout height.
        bar.setScaleY(2f);
        textViewProgress = (TextView)findViewById(R.id.textViewProgress);
        lastPercentage = 0;
    }
    @Override
    protected void onResume () {
        super.onResume();
        // Runs on every resume, so the network is checked again after each return; isBoundService
        // keeps the service from being bound twice.
        ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // On mobile data the user chooses: Quit calls finishAffinity, which closes this
            // activity and those below it with the same affinity, and Continue binds and starts
            // the update.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
              Log.d(FMSApplication.APP_LOG_TAG, "Active network is a mobile connection \u2014\u00a0prompting user");
                FMSAlertController mobileAlert = new FMSAlertController(this, R.string.initial_update_no_wifi_title, R.string.initial_update_no_wifi_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                mobileAlert.addAction(new FMSAlertAction(R.string.initial_update_no_wifi_quit, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, new FMSAlertAction.FMSAlertActionHandler() {
                    @Override
                    public void handler(@NotNull FMSAlertAction action) {
                        UpdateActivityFirstBoot.this.finishAffinity();
                    }
                }));
                mobileAlert.addAction(new FMSAlertAction(R.string.initial_update_no_wifi_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, new FMSAlertAction.FMSAlertActionHandler() {
                    @Override
                    public void handler(@NotNull FMSAlertAction action) {
                        UpdateActivityFirstBoot.this.doBindService();
                    }
                }));
                mobileAlert.show();
            } else {
                Log.d(FMSApplication.APP_LOG_TAG, "Active network is not a mobile connection \u2014\u00a0proceeding");

                doBindService();
            }
        } else {
            Log.d(FMSApplication.APP_LOG_TAG, "No active network \u2014\u00a0prompting user");

            FMSAlertController mobileAlert = new FMSAlertController(this, R.string.initial_update_no_internet_title, R.string.initial_update_no_internet_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            mobileAlert.addAction(new FMSAlertAction(R.string.initial_update_no_wifi_quit, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, new FMSAlertAction.FMSAlertActionHandler() {
                @Override
                public void handler(@NotNull FMSAlertAction action) {
                    UpdateActivityFirstBoot.this.finishAffinity();
                }
            }));
            // Retry re-runs this connectivity check; if the device is still offline, a new alert
            // is shown.
            mobileAlert.addAction(new FMSAlertAction(R.string.initial_update_no_internet_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
                @Override
                public void handler(@NotNull FMSAlertAction action) {
                    UpdateActivityFirstBoot.this.onResume();
                }
            }));
            mobileAlert.show();
        }
        // Square window sizing is reapplied on each resume, so a change of display size is picked
        // up.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
            setWindowSize();
        }
    }

    @Override
    protected void onPause () {
        super.onPause();

    }

    @Override
    protected void onRestart () {
        super.onRestart();
    }

    @Override
    public void onDestroy () {
        // CANCEL_UPDATE goes through startService, so the service stops work even though this
        // activity is going away. startService can throw, for example when background starts are
        // not allowed, and the failure is only logged so cleanup still runs.
        try {
            Intent intent = new Intent(this, NetUpdateService.class);
            intent.putExtra("event", NetUpdateService.ServiceEvent.CANCEL_UPDATE);
            startService(intent);
        } catch(Throwable t) {
            FMSLog.v("Caught an exception while trying to startService from UpdateActivityFirstBoot.onDestroy().");
        }

        // Detaches the listener so the service does not call back into a destroyed activity.
        if(mBoundService != null) {
            mBoundService.setInterfaceChangeForUpdates(null);
        }
        doUnBindService();
        super.onDestroy();
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    @Override
    public void onBackPressed () {
        // Back is ignored in Rainier tablet mode; otherwise the user confirms cancelling through a
        // dialog that reports back via no_pressed.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
            return;
        }
        DialogHelper.showDialogCancelUpdates(getContext(), no_pressed);
    }

    @Override
    public void setTheme(int theme) {
        // In the Rainier container on a phone, RainierUITheme replaces whatever theme is
        // requested.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.deviceClass() != MOBL.DeviceClass.DeviceClassTablet) {
            super.setTheme(R.style.RainierUITheme);
        } else {
            super.setTheme(theme);
        }
    }

    private void doBindService(){
        Log.d(FMSApplication.APP_LOG_TAG, "UpdateActivityFirstBoot.doBindService");
        // BIND_AUTO_CREATE creates the service if it is not running. The flag is set at once, not
        // when the connection arrives, so a second resume before connecting does not bind again.
        if( !isBoundService) {
            bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
            isBoundService = true;
        }
    }
    public void doUnBindService(){
        Log.d(FMSApplication.APP_LOG_TAG, "UpdateActivityFirstBoot.doUnBindService");
        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // hence the flag check.
        if ( isBoundService) {
            unbindService(serviceConnection);
        }
        if(mBoundService != null) {
            mBoundService.setInterfaceChangeForUpdates(null);
        }

        // Reset so a later doBindService can bind again.
        isBoundService = false;
    }
    @Override
    public void setVisibleDefault() {

    }

    @Override
    public void setVisibleCheckForUpdates() {
        Log.d(FMSApplication.APP_LOG_TAG, "CheckForUpdates");
    }

    @Override
    public void setVisibleNoUpdates() {
        // Nothing to install, so the launcher opens straight away.
        startLauncherActivity();

    }

    @Override
    public void setVisibleInstallingPrepare() {

    }

    @Override
    public void setVisibleInstallComplite() {
        // Records the completion time in ReminderManager before leaving for the launcher.
        ReminderManager.getInstance(this.getContext()).setLastUpdatesTime(System.currentTimeMillis());
        startLauncherActivity();
    }








    @Override
    public void showCansel() {
        Log.d(FMSApplication.APP_LOG_TAG, "showCansel");
    }

    @Override
    public void hideCansel() {
        Log.d(FMSApplication.APP_LOG_TAG, "hideCansel");
    }

    @Override
    public void showAuthenticate() {
        Log.d(FMSApplication.APP_LOG_TAG, "showAuthenticate");
    }

    @Override
    public void hideAuthenticate() {
        Log.d(FMSApplication.APP_LOG_TAG, "hideAuthenticate");
    }

    @Override
    public void showError(final String message) {
        // Callbacks may arrive off the main thread, so the dialog is posted to the UI thread; its
        // retry choice is handled by error_message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showErrorWithRetryWindow(UpdateActivityFirstBoot.this, message, error_message);
            }
        });


    }

    @Override
    public void showError(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showErrorWithRetryWindow(UpdateActivityFirstBoot.this, UpdateActivityFirstBoot.this.getString(message), error_message);
            }
        });

    }

    @Override
    public void showMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.ShowMessageWindow(UpdateActivityFirstBoot.this, title, message);
            }
        });

    }

    @Override
    public void showMessage(final int title, final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A title id of 0 gives an empty title, while the message id must always be a
                // valid string resource.
                DialogHelper.ShowMessageWindow(UpdateActivityFirstBoot.this, (title != 0) ? UpdateActivityFirstBoot.this.getString(title) : "", UpdateActivityFirstBoot.this.getString(message));
            }
        });

    }



    @Override
    public void setVisibleInstallCount(int countInstall, double totalDownloadSize, String recommended) {
        this.totalDownloadSize = totalDownloadSize;
        intentService= new Intent(this, NetUpdateService.class);
        intentService.putExtra("event", NetUpdateService.ServiceEvent.INSTALL_UPDATES);
        startService(intentService);
    }

    @Override
    public void setVisibleInstallingStart() {

    }

    @Override
    public void showListProducts(ArrayList<DownloadItem> list) {
        // A new list restarts progress at 0, so the non-decreasing rule in calculateProgress
        // applies per list.
        this.listOfAction = list;
        lastPercentage = 0;

    }


    /**
     * Sums item sizes as the total. A finished item counts its full size and an unfinished one its
     * progress so far. Example: items of 100 and 300, the first finished and the second at 50,
     * give 150/400 = 37.5, cast to 37. An empty total gives 0/0 = NaN, which the int cast turns
     * into 0.
     */
    private int calculateProgress() {
        FMSTrace.beginSection("UpdateActivityFirstBoot.calculateProgress");
        double needDownload = 0;
        double downloaded = 0;
        for( int i=0; i < listOfAction.size(); i++ ) {
            DownloadItem item = listOfAction.get(i);
            double sizeOneItem = item.getSizeDownloadItem();
            needDownload += sizeOneItem;
            if(item.isComplite()){
                downloaded += sizeOneItem;
            } else {
                downloaded += item.getTotalDownloadProgress();
            }
        }
        int progress = (int)((downloaded/needDownload)*100);

        if(progress > 100){
            progress = 100;
        }
        // the shown progress never goes backwards
        if(lastPercentage >= progress){
            progress = lastPercentage;
        } else {
            // Logs only when the value rises, so each percentage is logged at most once per list.
            Log.i(FMSApplication.APP_LOG_TAG, "downloaded " + progress + "%");
        }
        lastPercentage = progress;
        FMSTrace.endSection();
        return progress;
    }

    @Override
    public void setVisibleStateInstall(ActionItem currentItem, float fullSize, float totalDownload) {

    }

    @Override
    public void setVisibleStateDownload(ActionItem currentItem, float fullSize, float downloadSize) {
        FMSTrace.beginSection("UpdateActivityFirstBoot.setVisibleStateDownload");
        // Progress is computed on the calling thread and only the view updates are posted to the
        // UI thread; the item and size arguments are not used.
        final int progress = calculateProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FMSTrace.beginSection("UpdateActivityFirstBoot.set progress to views");
                bar.setProgress(progress);
                textViewProgress.setText(progress + "%");
                FMSTrace.endSection();
            }
        });
        FMSTrace.endSection();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void hideConfigurateUpdates() {
        Log.d(FMSApplication.APP_LOG_TAG, "hideConfigurateUpdates");
    }

    @Override
    public void showPruposeLoginDialog() {
        Log.d(FMSApplication.APP_LOG_TAG, "showPruposeLoginDialog");
    }

    @Override
    public void showConfigurateUpdates() {

    }

    @Override
    public void setCountUpdates(int count) {
        Log.d(FMSApplication.APP_LOG_TAG, "setCountUpdates");
    }

    @Override
    public void setUpdateOneItemFinish() {
        Log.d(FMSApplication.APP_LOG_TAG, "setUpdateOneItemFinish");
    }

    @Override
    public void setUpdateFinish() {
        Log.d(FMSApplication.APP_LOG_TAG, "setUpdateFinish");
    }


    /**
     * Component refresh runs on the calling thread before the launch is posted, so the launcher
     * starts with the reloaded components. This activity then finishes itself on the UI thread.
     */
    public void startLauncherActivity() {
        FMSTrace.beginSection("UpdateActivityFirstBoot.startLauncherActivity");

        final Bundle bundle= new Bundle();
        if(dataString != null && dataString.length() > 0){
            bundle.putString("dataString", dataString);
        }

        BaseTargetFactory baseTargetFactory= BaseTargetFactory.getInstance();
        Log.d(FMSApplication.APP_LOG_TAG, "about to reload components");
        FMSTrace.beginSection("UpdateActivityFirstBoot.reload component");
        baseTargetFactory.refreshComponentManagerComponents();
        FMSTrace.endSection();
        Log.d(FMSApplication.APP_LOG_TAG, "back from reloading components");
        final Context context = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FMSTrace.beginSection("UpdateActivityFirstBoot.startLauncherActivity run on UI");
                // The flag from the starting intent chooses between a new task and clearing the
                // activities above the launcher.
                if(startLauncherInNewTask) {
                    BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startLauncherActivityInNewTask(context, bundle);
                } else {
                    BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startLauncherActivityClearTop(context, bundle);
                }

                UpdateActivityFirstBoot.this.finish();
                FMSTrace.endSection();
            }
        });
        FMSTrace.endSection();
    }
    private void setWindowSize() {

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Makes the window a square whose side is the smaller screen dimension minus 200 px.
        // Example: 1600x2560 gives 1400x2360, so the window is 1400x1400.
        int width = getResources().getDisplayMetrics().widthPixels - 200;
        int height = getResources().getDisplayMetrics().heightPixels - 200;
        if (width < height) {
            window.setLayout(width, width);
        } else {
            window.setLayout(height, height);
        }
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Dims the content behind the window to 60 percent.
        windowParams.dimAmount = 0.60f;
        window.setAttributes(windowParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }
}

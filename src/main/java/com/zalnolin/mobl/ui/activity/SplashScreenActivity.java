/*
 * Shows a loading screen and then opens either the update screen or the launcher screen, passing
 * on the intent's data string. onCreate stores that data string, and when the activity is not the
 * task root it forwards straight to the launcher. onStart may fetch product JSON on a separate
 * thread, then runs FirstRunAsynkTask, which clears storage on first load and refreshes
 * components. Its onPostExecute either shows the terms of service or posts a launch delayed by 300
 * ms. onPause cancels a running task and removes the pending launch, and the next onStart posts
 * that launch again if the task finished normally.
 */
package com.zalnolin.mobl.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.OkhttpNetProccess;
import com.zalnolin.mobl.utils.TosManager;
import com.zalnolin.mobl.utils.Work_Json;

import org.json.JSONException;
import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;

public class SplashScreenActivity extends BaseAppletActivity {

    /**
     * Kept across lifecycle calls so onStart can see whether loading already finished and onPause
     * can cancel it while it runs.
     */
    private FirstRunAsynkTask firstRunAsynkTask;
    private final Handler launchHandler = new Handler();
    /**
     * Assigned only in onPostExecute when no terms-of-service dialog is shown, so onStart has a
     * launch to post again only on that path.
     */
    private Runnable launchRunnable;
    /**
     * Forwarded under the "dataString" extra to whichever activity is started next; a null or
     * empty value adds no extra.
     */
    private String dataString = "";
    private ProgressDialog dialogprogress = null;
    public boolean isDialogTOSShow = false;

    private TextView textViewStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getExtras();
        ApplicationPDB.getInstance(this);
        ApplicationPDB.configActivity(this);
        dataString = getIntent().getDataString();
        // If other activities already sit below this one in the task, loading is skipped and the
        // launcher is opened at once.
        if (!this.isTaskRoot()) {
            startLancherActivity();
            finish();
            return;
        }

        setContentView(R.layout.lancher_loading);
        findViewById(R.id.LinearLayoutprogressContainer).setVisibility(View.VISIBLE);
        textViewStatus = ((TextView) findViewById(R.id.TextViewStatus));
        dialogprogress = new ProgressDialog(this);
        dialogprogress.setCancelable(false);
        dialogprogress.setMessage(getString(R.string.dialog_msg_load));

    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();
        textViewStatus.setText(R.string.splash_screen_loading);
        // The product fetch runs only when online and when the target config allows accounts.
        // Nothing waits for it, so the launch can happen before it ends; a JSONException is only
        // printed.
        if(OkhttpClientServerFactory.isOnline(this)&&BaseTargetFactory.getInstance().getTargetConfig().isAllowAccountInSystem())
            new Thread(){
                @Override
                public void run() {
                    try {
                        Work_Json.get_json(OkhttpNetProccess.getInstance(SplashScreenActivity.this).getProductsUrl().toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Loading already finished: only a pending delayed start is posted again.
            if (firstRunAsynkTask != null && firstRunAsynkTask.getStatus() == AsyncTask.Status.FINISHED
                    && !firstRunAsynkTask.isCancelled()) {
                if (launchRunnable != null) {
                    launchHandler.postDelayed(launchRunnable, 300);
                }
                return;
            }
            // From Honeycomb on, execute() runs AsyncTasks one after another, so the thread pool
            // executor is named explicitly to keep this task from queuing behind others.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                firstRunAsynkTask = new FirstRunAsynkTask();
                firstRunAsynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                firstRunAsynkTask = new FirstRunAsynkTask();
                firstRunAsynkTask.execute("");
            }
        } else {
            DialogHelper.showMessageNoSDCard(this);
        }
    }


    @Override

    protected void onPause() {
        super.onPause();

        // A cancelled task skips its launch in onPostExecute, and isCancelled() then makes the
        // next onStart create a new task instead of reposting.
        if (firstRunAsynkTask != null && firstRunAsynkTask.getStatus() == AsyncTask.Status.RUNNING) {
            firstRunAsynkTask.cancel(true);
        }
        // Drops a delayed launch that has not fired yet, so nothing starts while paused; onStart
        // posts it again.
        launchHandler.removeCallbacks(launchRunnable);
    }

    public void startLaunchApplication() {
        long nextUpdateTime = ReminderManager.getInstance(this).getLastUpdatesTime();
        // The target config compares the last update time from ReminderManager and decides whether
        // the update screen comes before the launcher.
        if (BaseTargetFactory.getInstance().getTargetConfig().isNeedToBootUpdateActivity(nextUpdateTime))
            startUpdateActivity();
        else
            startLancherActivity();
    }


    public void startLancherActivity() {
        Bundle extras = new Bundle();
        if (dataString != null && dataString.length() > 0) {
            extras.putString("dataString", dataString);
        }
        BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startLauncherActivityClearTop(this, extras);
        // Finishing removes the splash screen from the back stack once the launcher is requested.
        finish();

    }

    private void startUpdateActivity() {
        Bundle extras = new Bundle();
        if (dataString != null && dataString.length() > 0) {
            extras.putString("dataString", dataString);
        }
        // Tells the update screen not to open the launcher in a new task.
        extras.putBoolean("startLauncherInNewTask", false);
        BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startUpdateActivity(this, extras);
        finish();

    }

    class FirstRunAsynkTask extends AsyncTask<String, Void, Void> {

        @Override
        protected synchronized Void doInBackground(String... params) {
            Log.e(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": ============================");

            // Storage is cleared before the cancel check, so a pause at this point can leave
            // storage cleared but components not yet refreshed.
            if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationFirstLoad())
                BaseTargetFactory.getInstance().storageFactory.cleanApplicationStorage();
            if (isCancelled()) {
                return null;
            }
            BaseTargetFactory.getInstance().refreshComponentManagerComponents();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {

                // Accepting the terms clears the flag so later starts skip the dialog, then
                // launches with no delay. Cancelling does nothing, so the splash stays open.
                if (BaseTargetFactory.getInstance().getTargetConfig().isShowTos()) {
                    TosManager.showTermOfService(SplashScreenActivity.this, new TosManager.OnTosDialogPostback() {

                        @Override
                        public void onTosCancel() {
                        }

                        @Override
                        public void onTosAgree() {
                            BaseTargetFactory.getInstance().getTargetConfig().setShowTos(false);

                            startLaunchApplication();

                        }
                    });
                } else {
                    launchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startLaunchApplication();
                        }
                    };
                    launchHandler.postDelayed(launchRunnable, 300);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for exit confirmation instead of closing the splash directly.
        DialogHelper.ShowMessageWindowExit(this, getString(R.string.splash_screen_Do_you_exit));
    }


}

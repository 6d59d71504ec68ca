/*
 * Runs embedded in a parent activity, using getParent() for context, dialogs, service binding,
 * back and search. It drives NetUpdateService and shows the update's progress. It binds to the
 * service in onResume and unbinds in onPause. On connect it registers itself as the service's
 * callback target and asks the service to replay its current state. User actions go to the service
 * as started intents carrying an "event" extra (check, install, cancel). The service answers
 * through the interface callbacks, which post each view change with runOnUiThread. One button is
 * reused through the whole flow, and its text, clickable state and listener change from check, to
 * install count, to cancel.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.UpdateFactory;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.ui.controls.UpdaterListAdapter;

import java.util.ArrayList;

public class UpdateActivity extends FMSActivity implements UpdateFactory.onInterfaceChangeForUpdates

{
    /**
     * Dialog id that onCreateDialog builds into a progress dialog; showConfigurateUpdates shows it
     * and hideConfigurateUpdates removes it.
     */
    private final int DIALOG_CONFIGURATE_UPDATER = 112;
    private Button updateButton;

    /**
     * Set on connect and cleared on disconnect; the login dialog handlers check it for null before
     * calling the service.
     */
    public NetUpdateService mBoundService;
    private ListView listViewInstall;
    ProgressBar bar;
    /**
     * Read from the "flag_to_update" extra in onCreate, and 0 when there are no extras or the key
     * is absent.
     */
    private int flag_to_update;


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is cast to NetUpdateService.NetUpdateBind to reach the service instance.
            mBoundService = ((NetUpdateService.NetUpdateBind) binder).getService();
            mBoundService.setInterfaceChangeForUpdates(UpdateActivity.this);
            // Makes the service push its current state through the callbacks, so a screen that
            // binds again after a pause shows an update already in progress.
            mBoundService.setVisibleStateForUpdates();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;


        }
    };
    /**
     * Set as soon as bindService is called, not on connect, so doUnBindService unbinds only after
     * a bind was issued.
     */
    private boolean isBoundService = false;

    View.OnClickListener buttonCheckForUpdatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FMSTelemetry.addEntry("update started by user");
            bar.setVisibility(View.VISIBLE);
            // Sends START_CHECK_UPDATE to the service as a started intent; the result comes back
            // through the interface callbacks.
            Intent service = new Intent(UpdateActivity.this.getParent(), NetUpdateService.class);
            service.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE);
            startService(service);

        }
    };

    View.OnClickListener buttonInstallProductsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent service = new Intent(UpdateActivity.this.getParent(), NetUpdateService.class);
            service.putExtra("event", NetUpdateService.ServiceEvent.INSTALL_UPDATES);
            startService(service);

        }
    };


    View.OnClickListener buttonCancelProductsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FMSTelemetry.addEntry("update canceled by user");
            // The button stays unclickable while the cancel confirmation is open; no_pressed
            // restores it when the user declines.
            updateButton.setClickable(false);
            DialogHelper.showDialogCancelUpdates(UpdateActivity.this.getParent(), no_pressed);
            bar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Receives the confirmation result. A what of 0 means the user declined, so the bar is hidden
     * and the button re-enabled. Any other value sends CANCEL_UPDATE, and the button stays
     * disabled until a later state callback.
     */
    public Handler no_pressed = new Handler() {
        public void handleMessage(Message msg) {
            int message = msg.what;
            if (message == 0) {
                bar.setVisibility(View.INVISIBLE);
                updateButton.setClickable(true);
            } else {
                Intent service = new Intent(UpdateActivity.this.getParent(), NetUpdateService.class);
                service.putExtra("event", NetUpdateService.ServiceEvent.CANCEL_UPDATE);
                startService(service);
            }
        }
    };


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lancher_update_layout);
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        bar = (ProgressBar) findViewById(R.id.update_marker_progress);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("flag_to_update")) {
                flag_to_update = extras.getInt("flag_to_update");
            } else {
                flag_to_update = 0;
            }
        } else {
            flag_to_update = 0;
        }


    }

    @Override
    public void showPruposeLoginDialog() {
        // The dialog is built on the parent activity, because this screen is embedded in it.
        final Dialog dialog = new Dialog(getParent(), R.style.DialogStyle);
        dialog.setContentView(R.layout.lancher_propose_login_dialog);
        dialog.setTitle(R.string.dialog_title_login);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_msg);
        Button dialogButtonLogin = (Button) dialog.findViewById(R.id.dialog_Button_create_login);
        Button dialogButtonNoLogin = (Button) dialog.findViewById(R.id.dialog_Button_no_thanks);
        text.setText(getString(R.string.dialog_msg_login));
        // Asks the parent tab activity to open its account screen with argument 1.
        dialogButtonLogin.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((LancherTabActivity) getParent()).startAccountActivity(1);
                dialog.dismiss();

            }
        });

        dialogButtonNoLogin.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declining login and cancelling the dialog both start checking for updates, but
                // only while the service is bound.
                if (mBoundService != null) {
                    mBoundService.startCheckingUpdates();
                }
                dialog.dismiss();

            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {


            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (mBoundService != null) {
                    mBoundService.startCheckingUpdates();
                }
            }
        });
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // swallow the first press of the search key
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {


                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    private void doBindService() {
        // Binds through the parent so that unbindService in doUnBindService uses the same context.
        // BIND_AUTO_CREATE creates the service if it is not running.
        this.getParent().bindService(new Intent(this.getParent(), NetUpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        isBoundService = true;
    }

    public void doUnBindService() {
        if (isBoundService) {
            this.getParent().unbindService(serviceConnection);
        }
        // Detaching the callback stops the service from calling into this activity once it is
        // unbound.
        if (mBoundService != null)
            mBoundService.setInterfaceChangeForUpdates(null);
        isBoundService = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding in onResume and unbinding in onPause limits service callbacks to the time the
        // screen is in the foreground.
        doBindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        doUnBindService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: it finds the views again and resets the button's listener to
        // check-for-updates and makes it clickable, but leaves its text as it was.
        initContentView();

    }

    private void initContentView() {
        updateButton = (Button) findViewById(R.id.ButtonCheckForUpdates);
        updateButton.setOnClickListener(buttonCheckForUpdatesOnClickListener);
        updateButton.setClickable(true);
        listViewInstall = (ListView) findViewById(R.id.ListUpdateInstall);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_CONFIGURATE_UPDATER:
                dialog = new ProgressDialog(this);
                // Cancelling this progress dialog only dismisses it and has no effect on the
                // service.
                dialog.setCancelable(true);
                ((ProgressDialog) dialog).setMessage(getString((R.string.dialog_msg_configurate_updater)));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void setVisibleDefault() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.INVISIBLE);

                updateButton.setText(R.string.updater_button_Check_For_Updates);
                updateButton.setOnClickListener(buttonCheckForUpdatesOnClickListener);
                updateButton.setClickable(true);
                // Removing the adapter makes setVisibleStateInstall and setVisibleStateDownload
                // return early until showListProducts sets a new one.
                listViewInstall.setAdapter(null);
            }
        });

    }

    @Override
    public void setVisibleInstallComplite() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public void setVisibleNoUpdates() {
        // setVisibleDefault posts its own runnable first, so the reset runs before the no-updates
        // message appears.
        setVisibleDefault();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.INVISIBLE);
                DialogHelper.ShowMessageWindow(UpdateActivity.this, null, getString(R.string.updater_msg_no_updates));
            }
        });

    }

    @Override
    public boolean onSearchRequested() {
        // Search is handled by the parent activity.
        return this.getParent().onSearchRequested();
    }

    @Override
    public void setVisibleCheckForUpdates() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButton.setClickable(false);
                updateButton.setText(R.string.dialog_msg_check_for_update);
                bar.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void showError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.INVISIBLE);
                DialogHelper.showErrorWindow(UpdateActivity.this, error, getString(R.string.dialog_button_close));
            }
        });
    }

    @Override
    public void showAuthenticate() {

    }

    @Override
    public void hideAuthenticate() {

    }

    @Override
    public void showCansel() {

    }

    @Override
    public void hideCansel() {

    }

    @Override
    public void showMessage(final String Header, final String Message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.INVISIBLE);
                DialogHelper.ShowMessageWindow(UpdateActivity.this, Header, Message);
            }
        });

    }

    @Override
    public void setVisibleInstallCount(final int installCount, final double size, final String inbl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.INVISIBLE);
                // Both the singular and plural texts are formatted with the count and inbl. For
                // example, installCount 1 uses updater_text_install_count and 3 uses
                // updater_text_install_counts.
                String textSet = String.format(getString(R.string.updater_text_install_count), installCount, inbl);
                String textSets = String.format(getString(R.string.updater_text_install_counts), installCount, inbl);

                textSet = installCount > 1 ? textSets : textSet;

                updateButton.setClickable(true);
                updateButton.setText(textSet);
                updateButton.setOnClickListener(buttonInstallProductsOnClickListener);

            }
        });

    }

    @Override
    public void setVisibleInstallingPrepare() {
        runOnUiThread(new Runnable() {
            public void run() {

                bar.setVisibility(View.VISIBLE);
                // While installing is being prepared, the cancel label is shown but the button
                // cannot be clicked until setVisibleInstallingStart enables it.
                updateButton.setClickable(false);
                updateButton.setText(R.string.updater_button_Cancel_Updates);
                updateButton.setOnClickListener(buttonCancelProductsOnClickListener);

            }
        });

    }

    @Override
    public void setVisibleInstallingStart() {
        runOnUiThread(new Runnable() {
            public void run() {

                bar.setVisibility(View.INVISIBLE);
                updateButton.setClickable(true);
                updateButton.setText(R.string.updater_button_Cancel_Updates);
                updateButton.setOnClickListener(buttonCancelProductsOnClickListener);

            }
        });

    }


    @Override
    public Context getContext() {
        // The service gets the parent activity as its context.
        return this.getParent();
    }

    @Override
    public void showListProducts(ArrayList<DownloadItem> ar) {
        // The adapter is created on the calling thread. setVisibleInstallingStart then queues its
        // button change before the runnable that attaches the adapter.
        final UpdaterListAdapter adapter = new UpdaterListAdapter(this, ar);
        setVisibleInstallingStart();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listViewInstall.setAdapter(adapter);
            }
        });


    }

    @Override
    public void setVisibleStateInstall(final ActionItem actionItem, final float installed_size, final float package_size) {

        // The adapter check runs on the calling thread. Progress that arrives before a list is
        // shown is dropped, and the cast expects the adapter set by showListProducts.
        if (listViewInstall.getAdapter() == null) {
            return;
        }
        final UpdaterListAdapter upp = (UpdaterListAdapter) listViewInstall.getAdapter();
        runOnUiThread(new Runnable() {
            public void run() {
                upp.setProgress(actionItem, installed_size, package_size);
            }
        });

    }

    @Override
    public void setVisibleStateDownload(final ActionItem actionItem, final float isntalled_size, final float package_size) {
        if (listViewInstall.getAdapter() == null) {
            return;
        }
        final UpdaterListAdapter upp = (UpdaterListAdapter) listViewInstall.getAdapter();
        runOnUiThread(new Runnable() {
            public void run() {
                upp.setProgress(actionItem, isntalled_size, package_size);
            }
        });

    }


    @Override
    public void onDestroy() {
        bar.setVisibility(View.GONE);
        // If onPause already unbound, isBoundService is false, so unbindService is not called a
        // second time.
        doUnBindService();
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the callback on stop even though the binding itself is kept until onPause or
        // onDestroy.
        if (mBoundService != null)
            mBoundService.setInterfaceChangeForUpdates(null);

    }

    @Override
    public void onBackPressed() {
        // Back is passed to the parent activity, which hosts this screen.
        UpdateActivity.this.getParent().onBackPressed();

    }

    @Override
    public void showError(final int error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.INVISIBLE);
                DialogHelper.showErrorWindow(UpdateActivity.this, getString(error), getString(R.string.dialog_button_close));
            }
        });

    }

    @Override
    public void showMessage(final int Header, final int Message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.INVISIBLE);
                // A Header of 0 means no title, so an empty string is passed.
                DialogHelper.ShowMessageWindow(UpdateActivity.this, Header != 0 ? getString(Header) : "", getString(Message));
            }
        });

    }

    @Override
    public void showConfigurateUpdates() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // showDialog builds the dialog through onCreateDialog; removeDialog in
                // hideConfigurateUpdates discards it, so the next show builds a new one.
                showDialog(DIALOG_CONFIGURATE_UPDATER);
            }
        });

    }

    @Override
    public void hideConfigurateUpdates() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_CONFIGURATE_UPDATER);
            }
        });

    }


}

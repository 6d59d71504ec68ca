/*
 * Builds the settings menu that FragmentActivityPreference shows in FrameLayoutMenu. It inflates
 * the layout, inserts one button per account HTML entry, then sets up the fixed buttons: it tags
 * each with the detail Fragment class to open and hides or wires it according to the config. All
 * of them are collected in buttonList, which the activity scans for redirects and setStatePress
 * uses to mark the selection. Tagged buttons send clicks through onClick to showDetails with the
 * button text as "keyEntry". Some buttons act directly instead: forced update, logout and
 * feedback. In dual pane the first list entry is clicked once the activity is created.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLApplication;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.BuildMode;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.activity.LauncherRainierActivity;
import com.zalnolin.mobl.ui.activity.LogOutInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class FragmentPreference extends DetailsFragment implements View.OnClickListener {
    /**
     * Order is the HTML rows first, then the fixed buttons. It also holds hidden and untagged
     * buttons such as ButtonServers or ButtonSendFeedBack.
     */
    List<View> buttonList = new ArrayList<View>();
    View      containerLayout;
    /**
     * Set only by setStatePress; the activity reads its id to restore the selection after a locale
     * change.
     */
    public View selectedView;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        // Inflated without a parent; both builders below look up their views in containerLayout,
        // so it must be set first.
        containerLayout = inflater.inflate(R.layout.lancher_account_new_layout, null, false);
        // Runs before configButtons, so any HTML rows take the first places in buttonList.
        addAccountHtmlDataRow();

        {
            configButtons();
            ((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(this,
                    getString(R.string.lancher_tab_Settings));
            ((FragmentActivityPreference) getActivity()).preferenceViewController.initButtonDone(this, container,
                    ((FragmentActivityPreference) getActivity()).mDualPane);
            return containerLayout;
        }

    }

    private void configButtons() {
        View button = containerLayout.findViewById(R.id.ButtonDeviceInfo);
        buttonList.add(button);
        // Each tag is the Class that getDetailFragment instantiates when this button is clicked.
        button.setTag(DeviceInformationFragment.class);

        View button1 = containerLayout.findViewById(R.id.ButtonLocale);
        buttonList.add(button1);
        button1.setTag(LocaleSwitchFragment.class);

        View button3 = containerLayout.findViewById(R.id.ButtonSoftwareActivation);
        buttonList.add(button3);
        button3.setTag(ActivationFragment.class);

        View button5 = containerLayout.findViewById(R.id.ButtonAddonsinformation);
        button5.setTag(ProductManageFragment.class);
        buttonList.add(button5);

        View button2 = containerLayout.findViewById(R.id.ButtonMyAccount);
        button2.setTag(AccountFragment.class);
        buttonList.add(button2);

        View textViewServerSettings = containerLayout.findViewById(R.id.TextViewServerSettings);

        // ButtonServers is added to the list now but gets its tag and listener only in debug mode
        // below.
        View button6 = containerLayout.findViewById(R.id.ButtonServers);
        buttonList.add(button6);

        View button7 = containerLayout.findViewById(R.id.ButtonWebServices);
        button7.setTag(WebServerSwitchFragment.class);
        buttonList.add(button7);

        View button8 = containerLayout.findViewById(R.id.ButtonForceNetupdate);
        // The forced update button is hidden when isShowUpdateTab returns true, and is listed and
        // wired only when it returns false.
        if (ConfigFactory.getInstance(getActivity()).isShowUpdateTab()) {
            button8.setVisibility(View.GONE);
        }
        else {
            buttonList.add(button8);
            button8.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts the update service directly; this button has no tag and opens no
                    // detail.
                    startUpdateInBackground();
                    Toast.makeText(getActivity().getApplicationContext(), R.string.netupdate_forced_toast, Toast.LENGTH_SHORT)
                        .show();
                }
            });
        }

        View button9 = containerLayout.findViewById(R.id.ButtonLogout);        
        // Logout is listed and wired only when the config enables it on the account tab.
        if (!ConfigFactory.getInstance(getActivity()).showLogoutButtonOnAccountTab()) {
            button9.setVisibility(View.GONE);
        }
        else {
            button9.setVisibility(View.VISIBLE);
            buttonList.add(button9);
            button9.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmLogout();
                }
            });
        }

        
        // The device info button is always wired, whatever the config says.
        button.setOnClickListener(this);

        // Read once here and captured by the feedback listener.
        final String applicationName = BaseTargetFactory.getInstance().getTargetConfig().getApplicationName();
        View button4 = containerLayout.findViewById(R.id.ButtonSendFeedBack);
        button4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One brand name adds the word " App": for application name "X" the subject
                // becomes "X App " plus the feedback text, otherwise "X " plus that text.
                if (getString(R.string.Brand_Name).equals("aafp")) {
                    sendFeedBack(applicationName + " App" + " " + getString(R.string.device_text_Feedback),
                            getString(R.string.device_msgSend_text));
                }
                else {
                    sendFeedBack(applicationName + " " + getString(R.string.device_text_Feedback),
                            getString(R.string.device_msgSend_text));
                }
            }
        });
        buttonList.add(button4);

        // The locale switch is offered only when this setting equals exactly 1; any other value
        // hides it.
        if (ConfigFactory.getInstance(getActivity()).getNeedShowSwitchBetweenLocales() == 1) {
            button1.setOnClickListener(this);
        }
        else {
            button1.setVisibility(View.GONE);
        }

        if (!BaseTargetFactory.getInstance().getTargetConfig().isAllowSoftwareActivation()) {
            button3.setVisibility(View.GONE);
        }
        else {
            button3.setOnClickListener(this);
        }

        if (!BaseTargetFactory.getInstance().getTargetConfig().isAllowCatalog()) {
            button5.setVisibility(View.GONE);
        }
        else {
            button5.setOnClickListener(this);
        }

        if (!BaseTargetFactory.getInstance().getTargetConfig().isAllowAccountInSystem()) {
            button2.setVisibility(View.GONE);
        }
        else {
            button2.setOnClickListener(this);
        }

        // Only debug builds show the server settings header and ServerSwitchFragment; the web
        // service switch also needs at least one configured web server.
        if (ConfigFactory.getInstance(getActivity()).getBuildModeState() == BuildMode.DEBUG) {
            textViewServerSettings.setVisibility(View.VISIBLE);
            button6.setTag(ServerSwitchFragment.class);
            button6.setOnClickListener(this);
            if (ConfigFactory.getInstance(getActivity()).getWebServerVector().size() > 0) {
                button7.setOnClickListener(this);
            }
            else {
                button7.setVisibility(View.GONE);
            }
        }
        else {
            textViewServerSettings.setVisibility(View.GONE);
            button6.setVisibility(View.GONE);
            button7.setVisibility(View.GONE);
        }
        ((FragmentActivityPreference) getActivity()).preferenceViewController.setPreferenceButtonsStyle(this, buttonList,
                containerLayout);
    }

    /**
     * Enables every other listed button and disables v, so the disabled state marks the current
     * selection; v need not be in the list.
     */
    public void setStatePress(View v) {
        for (View view : buttonList) {
            if (!view.equals(v)) {
                view.setEnabled(true);
            }
        }
        v.setEnabled(false);
        selectedView = v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(this,
                getString(R.string.activity_title_Account_Information));
        // Index 0 is the first HTML row when any entry exists, otherwise the device info button;
        // both always have this class as their listener.
        if (((FragmentActivityPreference) getActivity()).mDualPane) {
            buttonList.get(0).performClick();
        }
    }

    @Override
    public void onClick(View v) {

        // keyEntry is the text of a Button, or of the first Button child of a ViewGroup, and an
        // empty string otherwise; detail fragments such as LocaleSwitchFragment use it as their
        // title.
        Bundle bundle = new Bundle();
        String key = "";
        if (v instanceof Button) {
            key = ((Button) v).getText().toString();
        }
        else if (v instanceof ViewGroup) {
            if (((ViewGroup) v).getChildCount() > 0) {
                for (int tmp = 0; tmp < ((ViewGroup) v).getChildCount(); tmp++) {
                    if (((ViewGroup) v).getChildAt(tmp) instanceof Button) {
                        key = ((Button) ((ViewGroup) v).getChildAt(tmp))
                                .getText().toString();
                        break;
                    }
                }
            }
        }
        bundle.putString("keyEntry", key);
        ((FragmentActivityPreference) getActivity()).showDetails(v, bundle, true);
    }


    /**
     * Inserts one button per entry key at positions 0, 1, 2 and so on, so the rows keep the keySet
     * order and sit above the layout's existing children. The top margin is 10 dp in pixels; for
     * example, density 2.0 gives 20. The style call repeats once per row with the list grown so
     * far.
     */
    private void addAccountHtmlDataRow() {
        LinearLayout container = (LinearLayout) containerLayout.findViewById(R.id.LinearLayoutContainerPrefernces);
        int position = 0;
        for(String key: ConfigFactory.getInstance(getActivity()).getAccoutHTMLSectionEntries().keySet()) {
            Button button = new Button(getActivity()); 
            button.setGravity(Gravity.CENTER);
            button.setText(key);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);                    
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            layoutParams.topMargin = (int) (10*scale);
            button.setLayoutParams(layoutParams);
            // The id comes from a new Random each time, so it differs between view creations;
            // showDetails compares it with the shown detail index.
            button.setId(new Random().nextInt());
            buttonList.add(button);
            button.setTag(AccountHtmlEntryFragment.class);
            button.setOnClickListener(this);
            container.addView(button, position);
            ((FragmentActivityPreference) getActivity()).preferenceViewController.setPreferenceButtonsStyle(this, buttonList,
                    containerLayout);
            position++;
        }
    }

    /**
     * Shows a yes/no alert whose "no" action has no handler. "Yes" uses the application's own
     * logOut when it implements LogOutInterface. Otherwise it marks the next load as a first load,
     * then either returns to LauncherRainierActivity with a LOGOUT extra in Rainier container
     * mode, or sends the task to the back and ends the process.
     */
    private void confirmLogout() {
      final Activity parentActivity = getActivity();
    
      FMSAlertController alertController = new FMSAlertController(parentActivity,
            R.string.account_logout_title, R.string.account_logout_message,
            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
    
      alertController.addAction(new FMSAlertAction(R.string.account_logout_yes,
            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
            new FMSAlertAction.FMSAlertActionHandler() {
              @Override
              public void handler(@NotNull final FMSAlertAction alertAction) {
                final FMSApplication fmsApp = MOBLApplication.getInstance();
                if (fmsApp != null && fmsApp instanceof LogOutInterface) {
                  ((LogOutInterface) fmsApp).logOut();
                } else {
                    BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(true);
                    if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
                      final Intent intent = new Intent(parentActivity, LauncherRainierActivity.class);
                      intent.putExtra("LOGOUT", true);
                      NavUtils.navigateUpTo(parentActivity, intent);
                    } else {
                      parentActivity.moveTaskToBack(true);
                      System.exit(0);
                    }                
                }
              }
            }));
    
      alertController.addAction(new FMSAlertAction(R.string.account_logout_no,
            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
      alertController.show();
    }
    
  /**
   * Prepares a "shareable" folder in the cache directory, asks MOBL for a user info file in it,
   * and shares it through FileProvider using the authority string resource. File.delete removes
   * the folder only when it is empty, and mkdirs then makes sure it exists.
   */
  public void sendFeedBack(String emailSubject, String emailMessage) {
        Context shareApplicationContext = getActivity().getApplicationContext();
        File fileDir = shareApplicationContext.getCacheDir();

        File dirShareable = new File(fileDir, "shareable");
        if (dirShareable.exists()) {
            dirShareable.delete();
        }
        dirShareable.mkdirs();
        File userInfoFile = MOBL.getUserInfoFile(getActivity(), dirShareable);
        // The URI is null when no user info file is returned, and the intent then carries a null
        // stream extra.
        Uri uri = userInfoFile != null ? FileProvider.getUriForFile(shareApplicationContext,
                shareApplicationContext.getResources().getString(R.string.share_fileprovider), 
                userInfoFile) : null;

        // Use a try catch block incase there is no email service which
        // responds
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] { BaseTargetFactory.getInstance().getTargetConfig().getServiceEmail() });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);

            // Request code 1; any result goes to this fragment's onActivityResult.
            startActivityForResult(emailIntent, 1);

        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "Unable to start feedback send activity", e);
        }
    }

    /**
     * Starts NetUpdateService with the START_CHECK_UPDATE_AND_INSTALL event as its "event" extra.
     */
    public void startUpdateInBackground() {
        Intent intent = new Intent(getActivity(), NetUpdateService.class);
        intent.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
        getActivity().startService(intent);
    }

}

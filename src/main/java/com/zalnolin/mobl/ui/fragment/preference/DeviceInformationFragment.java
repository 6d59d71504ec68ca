/*
 * Shows the device-information screen: the app version, the subscription id and the last update
 * time, plus rows for what's new, terms of use and contact us that the activity's preference
 * controller sets up. The two dialogs load HTML from streams that the target config supplies into
 * a web view. Contact us gathers a user-info file and a fresh logcat dump into the cache folder,
 * turns them into FileProvider URIs, and opens an email chooser with the support address and the
 * attachments.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.fmslib.xml.plist.util.Stringer;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DeviceInformationFragment extends DetailsFragment {

    private View contentView;

    /**
     * Service address from the target config, read in onCreateView and used only by sendEmail.
     */
    private String emailService;

    View.OnClickListener whatsNewOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            showWhatsnewDialog();

        }
    };

    View.OnClickListener termsOfUseOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            showTermOfService();

        }
    };

    View.OnClickListener contactUsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            sendDebugLog(BaseTargetFactory.getInstance().getTargetConfig().getApplicationName() + " "
                    + getString(R.string.device_text_Problem_Report), getString(R.string
                    .device_msg_Problem_Report));

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // No container to attach to, so no view is created.
            return null;
        }

        contentView = inflater.inflate(R.layout.lancher_device_information_layout, container, false);

        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();

        emailService = BaseTargetFactory.getInstance().getTargetConfig().getServiceEmail();

        return contentView;

    }

    @Override
    public void onStart() {

        // Sets the title from the "keyEntry" argument before the base onStart.
        String keyEntry = getArguments().getString("keyEntry");
        ((FragmentActivityPreference) getActivity()).preferenceViewController
                .setFragmentTitle(this, keyEntry);
        super.onStart();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These defaults stay in place if the package lookup fails, and a version code of 1 then
        // hides the what's-new row.
        String version = "1";
        int verCode = 1;
        try {
            version = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
            verCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName
                    (), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Builds "label: versionName-versionCode-mode / literal", with mode "D" for a debug build
        // and "R" otherwise; version 2.3 with code 45 in release gives "label: 2.3-45-R / " and
        // then the literal.
        version = String.format("%s: %s-%s-%s / %s", getString(R.string.device_information_Version), version,
                verCode, ApplicationPDB.BUILD_MODE_APP.equals("debug") ? "D" : "R", "512940ed");
        TextView text = (TextView) contentView.findViewById(R.id.textViewVersion);
        text.setText(version);

        text = (TextView) contentView.findViewById(R.id.textViewDeviceID);
        text.setText(getString(R.string.device_information_Device) + " " + FMSDevice.getSubscriptionId());

        MOBLPreferenceViewController x = ((FragmentActivityPreference) getActivity()).preferenceViewController;

        // The what's-new row is hidden when the version code is 1 or the target config has no
        // what's-new content.
        boolean gone = verCode == 1 || !BaseTargetFactory.getInstance().getTargetConfig()
                .isWhatNewExist();
        x.initDeviceInfoWhatsNewContainer(this, contentView, whatsNewOnClick, gone);

        x.initDeviceInfoTermsOfUseContainer(this, contentView, termsOfUseOnClick);

        x.initDeviceInfoContactUsContainer(this, contentView, contactUsOnClick);

        long lastUpdateTIme = ReminderManager.getInstance(getActivity()).getLastUpdatesTime();

        // Formats the stored update time in milliseconds with the default locale's date-time
        // style.
        DateFormat df = DateFormat.getDateTimeInstance();
        Date d = new Date(lastUpdateTIme);

        TextView text2 = (TextView) contentView.findViewById(R.id.lastUpdateText);
        text2.setText(String.format(getString(R.string.device_text_last_update), df.format(d)));

        contentView.requestFocus();

    }

    public void showTermOfService() {

        final Dialog customDialog = new Dialog(getActivity(), R.style.DialogStyle);
        customDialog.setContentView(R.layout.lancher_web_view_custom_dialog);
        customDialog.setTitle(R.string.dialog_title_tos);
        // Not cancelable, so it closes only through the accept button, which only dismisses it.
        customDialog.setCancelable(false);

        FMSWebView wv = (FMSWebView) customDialog.findViewById(R.id.webViewCustomDealog);

        Stringer tosText = null;

        try {
            tosText = Stringer.convert(BaseTargetFactory.getInstance().getTargetConfig()
                    .getInputStramOfTermOfService(), "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the stream cannot be read, the dialog still opens with an empty web view.
        if (tosText != null) {
            wv.loadDataWithBaseURL(null, tosText.getBuilder().toString(), "text/html", "UTF-8", null);
        }

        // The close button is widened to full width because the second dialog button is hidden
        // below.
        RelativeLayout.LayoutParams forButtom = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button close = (Button) customDialog.findViewById(R.id.customCloseButton);
        close.setLayoutParams(forButtom);
        close.setText(R.string.dialog_button_I_Accept);
        close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                customDialog.dismiss();
            }

        });

        Button helpOk = (Button) customDialog.findViewById(R.id.ButtonCustomDialogOk);

        helpOk.setVisibility(View.GONE);
        customDialog.show();

    }

    private void showWhatsnewDialog() {

        final Dialog customDialog = new Dialog(getActivity(), R.style.DialogStyle);
        customDialog.setContentView(R.layout.lancher_web_view_custom_dialog);
        customDialog.setTitle(R.string.device_button_whats_new);
        // Unlike the terms dialog, back or an outside tap may close this one.
        customDialog.setCancelable(true);

        FMSWebView wv = (FMSWebView) customDialog.findViewById(R.id.webViewCustomDealog);

        Stringer whatsNew = null;

        try {
            whatsNew = Stringer.convert(BaseTargetFactory.getInstance().getTargetConfig()
                    .getInputStramOfWhatNew(), "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (whatsNew != null) {
            wv.loadDataWithBaseURL(null, whatsNew.getBuilder().toString(), "text/html", "UTF-8", null);
        }

        RelativeLayout.LayoutParams forButtom = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button close = (Button) customDialog.findViewById(R.id.customCloseButton);
        close.setText(R.string.dialog_button_close);
        close.setLayoutParams(forButtom);

        close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                customDialog.dismiss();
            }

        });

        Button helpOk = (Button) customDialog.findViewById(R.id.ButtonCustomDialogOk);

        helpOk.setVisibility(View.GONE);
        customDialog.show();

    }

    /*
    send simple email with text
    @ subject- email subject
    @ mess - email body text
     */
    public void sendEmail(String subject, String mess) {
        // Any exception while building or starting the chooser is ignored, so nothing is shown to
        // the user.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailService});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mess);

            startActivity(Intent.createChooser(sendIntent, getString(R.string.device_choose_email_client)));
        } catch (Exception e) {

        }

    }

    public void sendDebugLog(String subject, String mess) {
        Context context = getActivity().getApplicationContext();

        File cacheDir = context.getCacheDir();
        // All shared files go in the "shareable" folder under the app cache, which the
        // FileProvider authority from resources serves.
        File folderToShare = new File(cacheDir, "shareable");

        if (folderToShare.exists())
            folderToShare.delete();

        folderToShare.mkdirs();

        ArrayList<Uri> uris = new ArrayList<Uri>();

        File user = MOBL.getUserInfoFile(this.getActivity(), folderToShare);

        // The user-info file is attached only if one is returned; the log file is added after it.
        if (user != null) {
            Uri uri = FileProvider.getUriForFile(context, context.getResources().getString(
                    R.string.share_fileprovider), user);
            uris.add(uri);
        }

        StringBuffer log = new StringBuffer();
        String s = System.getProperty("line.separator");
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // "-d" makes logcat print its buffer and exit, so the read loop ends. From Jelly Bean
            // on, every tag is kept at debug level; before that, tags other than the app tag are
            // kept only at error level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                process = Runtime.getRuntime().exec("logcat -d  -v time " + FMSApplication.APP_LOG_TAG + ":D *:D");
            } else {
                process = Runtime.getRuntime().exec("logcat -d  -v time " + FMSApplication.APP_LOG_TAG + ":D *:E");
            }
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append(s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Destroying the process in finally stops logcat even when reading fails part way.
            if (process != null) {
                process.destroy();
            }
        }
        try {
            // The log file is written again on each call; if writing fails, the mail is sent
            // without it.
            File debuglog = new File(folderToShare, "debugLog.txt");
            FileWriter writer = new FileWriter(debuglog);
            writer.write(log.toString());
            writer.close();

            Uri uri = FileProvider.getUriForFile(context, context.getResources().getString(
                    R.string.share_fileprovider), debuglog);
            uris.add(uri);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        try {
            // The chooser is sent to the support address from the target config, with the subject,
            // body text and the collected URIs as stream extras.
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{BaseTargetFactory.getInstance().getTargetConfig()
                    .getSupportEmail()});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uris);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mess);

            startActivity(Intent.createChooser(sendIntent, getString(R.string.device_choose_email_client)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

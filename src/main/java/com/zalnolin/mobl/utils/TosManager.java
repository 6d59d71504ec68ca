package com.zalnolin.mobl.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.xml.plist.util.Stringer;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

/**
 * The terms dialog shown before first use. Accepting is stored (BaseTargetConfig.setShowTos(false)),
 * so callers that check isShowTos() do not show it again.
 */
public class TosManager {

    public interface OnTosDialogPostback {
        void onTosAgree();

        void onTosCancel();
    }

    /**
     * Builds and shows the terms dialog. Text comes from the "Terms of Use" account HTML entry
     * when terms of use exist, otherwise from the target config stream. If neither yields text,
     * the page stays blank but Accept still works. Accept stores the acceptance, closes the dialog
     * and calls onTosAgree; back closes it and calls onTosCancel. Returns the dialog shown.
     */
    public static Dialog showTermOfService(Activity activity, final OnTosDialogPostback postback) {

        final Dialog dialogBoxTOS = new Dialog(activity, R.style.DialogStyle);
        dialogBoxTOS.setContentView(R.layout.lancher_web_view_dialog_tos);
        dialogBoxTOS.setCanceledOnTouchOutside(false);

        WebView webViewCustomDealog = (WebView) dialogBoxTOS.findViewById(R.id.webViewCustomDealog);

        if (ConfigFactory.getInstance(activity).isTermsOfUseExist()) {
            dialogBoxTOS.setTitle(R.string.dialog_title_tou);
            String resVal = "";
            // Only an exact "Terms of Use" key matches. Without one, resVal stays "" and the page
            // is empty.
            for (String s : ConfigFactory.getInstance(activity).getAccoutHTMLSectionEntries().keySet()) {
                if (s.equals("Terms of Use")) {
                    resVal = ConfigFactory.getInstance(activity).getAccoutHTMLSectionEntries().get(s);
                    break;
                }
            }
            webViewCustomDealog.loadDataWithBaseURL(null, resVal, "text/html", "utf-8", null);
        }
        else {
            dialogBoxTOS.setTitle(R.string.dialog_title_tos);
            Stringer text = null;
            try {
                text = Stringer.convert(BaseTargetFactory.getInstance().getTargetConfig().getInputStramOfTermOfService(), "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (text != null) webViewCustomDealog.loadDataWithBaseURL(null, text.getBuilder().toString(), "text/html", "utf-8", null);
        }
        webViewCustomDealog.setWebViewClient(new DocumentWebViewClient(activity));

        Button buttonDialog = (Button) dialogBoxTOS.findViewById(R.id.ButtonCustomDialogOk);
        buttonDialog.setText(R.string.dialog_button_I_Accept);
        buttonDialog.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cleared before going on so later starts skip the dialog.
                BaseTargetFactory.getInstance().getTargetConfig().setShowTos(false);
                dialogBoxTOS.dismiss();
                postback.onTosAgree();
            }
        });

        // Touch outside is disabled, so only back cancels.
        dialogBoxTOS.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialogBoxTOS.dismiss();
                postback.onTosCancel();
            }
        });
        dialogBoxTOS.show();
        return dialogBoxTOS;
    }

    /**
     * Links in the terms: http/https is probed for a PDF, which opens in the PDF reader; any other
     * page opens in the web component. The WebView never loads a link itself.
     */
    private static class DocumentWebViewClient extends WebViewClient {

        private final Activity activity;

        DocumentWebViewClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url_to_load) {

            if (url_to_load.startsWith("http:") || url_to_load.startsWith("https:")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        URL url;
                        try {
                            url = new URL(url_to_load);
                            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                            // Make sure that we don't follow redirects.
                            urlConnection.setInstanceFollowRedirects(false);
                            final String contentType = urlConnection.getHeaderField("Content-Type");
                            urlConnection.disconnect();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (contentType != null ? contentType.endsWith("/pdf") : false) {
                                        Intent i = new Intent(activity, JReaderSimpleListActivity.class);
                                        i.putExtra("url", url_to_load.toString());
                                        i.putExtra("title", activity.getTitle().toString());
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(i);
                                    }
                                    else {
                                        Intent i = new Intent(activity, WebComponentActivity.class);
                                        i.putExtra("urlToShow", url_to_load.toString());
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(i);
                                        activity.overridePendingTransition(R.anim.bottom_to_top, R.anim.hold);
                                    }
                                }
                            });
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            return true;
        }
    }
}

/*
 * Keeps a login session for a members-only account. The account id, expiry date and reminder
 * window are loaded from one preferences store when the shared instance is built, replaced after a
 * successful token authentication and written back to the same store. startAuthenticate records a
 * telemetry entry and builds a form request through AuthenticateNetworkManager. It wraps the
 * caller's AuthenticationPostBack so each network callback is re-posted on this object's Handler.
 * isValid and checkExpirationReminder read the cached expiry, and the reminder dialog reports its
 * outcome as an empty message to the caller's Handler.
 */
package org.zalnorix.dynamed.bll.membersOnly_SP_helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.squareup.okhttp.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

import zalnorix.dynamed.activity.R;

public class AuthSession {
    /**
     * All keys below are read and written under this single preferences name.
     */
    private static final String kPreferencesKey = "dynamed_Preferences";
    private static final String AUTH_TOKEN = "AUTH_TOKEN";
    /**
     * The expiry is stored as the server's raw string and parsed again by convertStringToDate each
     * time an instance is constructed.
     */
    private static final String EXPIRATION_DATE = "kExpirationDate";
    private static final String ALERT_DAYS = "kAlertDays";
    private static final String AUTH_ACCOUNT_ID = "AUTH_ACCOUNT_ID";
    /**
     * Lazily created shared instance; it keeps the Context that was passed when it was first
     * created.
     */
    private static AuthSession instace;
    private Context mContext;
    private String accountToken;
    private Date expirationDate;
    private String accountId;
    /**
     * Number of days before expiry during which the reminder is shown; 0 or less turns the
     * reminder off in checkExpirationReminder.
     */
    private long allertDays;
    /**
     * A no-argument Handler binds to the Looper of the thread that first calls getHandler, so
     * every re-posted callback runs on that thread.
     */
    private Handler handler ;

    /**
     * An absent or unparsable stored expiry leaves expirationDate null, which makes isValid return
     * false until a successful authentication sets it.
     */
    public AuthSession(Context context) {
        super();
        this.mContext = context;
        accountToken = FMSPreferences.preferenceString(kPreferencesKey, AUTH_TOKEN);
        expirationDate = convertStringToDate(FMSPreferences.preferenceString(kPreferencesKey, EXPIRATION_DATE));
        allertDays = FMSPreferences.preferenceLong(kPreferencesKey, ALERT_DAYS);
        accountId = FMSPreferences.preferenceString(kPreferencesKey, AUTH_ACCOUNT_ID);
    }

    /**
     * Returns null if no instance exists yet and context is null; once an instance exists, later
     * contexts are ignored.
     */
    public static AuthSession getInstance(Context context) {
        if (instace == null && context != null)
            instace = new AuthSession(context);
        return instace;
    }

    public Handler getHandler() {
        if(this.handler == null){
            this.handler = new Handler();
        }
        return handler;
    }

    /**
     * The 'Z' is matched as a literal character, so no zone is parsed and the formatter's default
     * time zone applies. Null, empty or unparsable input yields null, and a parse failure is only
     * printed.
     */
    private Date convertStringToDate(String dateSt) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        Date d = null;
        if (dateSt == null || dateSt.length() <= 0)
            return d;
        try {
            d = formatter.parse(dateSt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Returns true only when an expiry is known and lies strictly after the current time.
     */
    public boolean isValid(Context con) {
        Date currentTime = new Date();
        if(expirationDate == null )
            return false;
        if (this.expirationDate.after(currentTime))
            return true;
        return false;
    }

    /**
     * When the expiry is unknown or allertDays is 0 or less, nothing happens at all and the
     * callback handler receives no message.
     */
    public void checkExpirationReminder(Context con, Handler callbackHanadler) {
        if (expirationDate != null && allertDays > 0) {
            Date date = new Date();
            long diff = expirationDate.getTime() - date.getTime();
            // allertDays is a long, so the product is computed in long arithmetic; for example, 7
            // days gives 604,800,000 ms.
            long reminderIntervalTImeInMiliSeconds = allertDays * 24 * 60 * 60 * 1000;
            if (diff < reminderIntervalTImeInMiliSeconds) {
                // Whole days remain after truncating division. 36 hours (129,600,000 ms) gives 1
                // and the text "1 day", 3 days gives "3 days", and under a day gives 0, which uses
                // the localized less-than-a-day text with "day".
                int typeEstimeAmount = (int) (diff / 86400000);
                String typeEstime = "day";
                String timeEstimeString = "" + typeEstimeAmount;
                if (typeEstimeAmount == 0) {
                    timeEstimeString = con.getString(R.string.dynamed_less_than_aday);
                } else if (typeEstimeAmount > 1) {
                    typeEstime = "days";
                }
                // The expiration format string receives two arguments, the amount text and the
                // unit word.
                showMessageRemainderWindow("Reminder", String.format(con.getString(R.string.dynamed_expiration_msg), timeEstimeString, typeEstime), con, callbackHanadler);
            } else {
                // Outside the window, handleMessage is called directly on the current thread
                // instead of being queued.
                callbackHanadler.handleMessage(callbackHanadler.obtainMessage());
            }
        }
    }

    /**
     * The mContext parameter shadows the field, so the dialog, strings and launch intent all use
     * the caller's context. An empty or null title falls back to the generic error title.
     */
    public void showMessageRemainderWindow(String error_title, String errorMsg, Context mContext, Handler callbackHanadler) {
        final Dialog dialog = new Dialog(mContext, org.zalvatec.abstractionmodule.R.style.DialogStyle);

        dialog.setContentView(org.zalvatec.abstractionmodule.R.layout.lancher_yes_no_dialog);
        if (error_title != null && error_title.length() > 0) {
            dialog.setTitle(error_title);
        } else {
            dialog.setTitle(mContext.getString(org.zalvatec.abstractionmodule.R.string.dialog_title_error));
        }
        Button yesButton = (Button) dialog.findViewById(org.zalvatec.abstractionmodule.R.id.dialog_Button_yes);
        Button noButton = (Button) dialog.findViewById(org.zalvatec.abstractionmodule.R.id.dialog_Button_no);

        final TextView error_msg = (TextView) dialog.findViewById(org.zalvatec.abstractionmodule.R.id.dialog_error_msg);
        error_msg.setText(errorMsg);
        yesButton.setText(mContext.getString(R.string.dynamed_access_text));

        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Sends what = 0. The Dismiss button and a cancel (back key or outside touch) send
                // the same message, and dismiss() does not fire the cancel listener, so each way
                // out notifies only once.
                if(callbackHanadler != null){
                    callbackHanadler.sendEmptyMessage(0);
                }

                // Open the DynaMed page shortly after the dialog has been dismissed
                callbackHanadler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing WebComponentActivity to the
                        // front and clears any activities above it, instead of stacking a second
                        // copy.
                        Intent i2 = new Intent(mContext, WebComponentActivity.class);
                        i2.putExtra("urlToShow", mContext.getString(R.string.dynamed_url));
                        i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(i2);
                    }
                }, 100);

            }
        });
        noButton.setText("Dismiss");
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(callbackHanadler != null){
                    callbackHanadler.sendEmptyMessage(0);
                }
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if(callbackHanadler != null){
                    callbackHanadler.sendEmptyMessage(0);
                }

            }
        });
        dialog.show();
    }

    public String getCustid() {
        return accountId;
    }


    /**
     * A null token is reported asynchronously on this object's Handler and
     * postback.startAuthenticate is not called. Otherwise the cached accountId is sent, which is
     * still null before any successful authentication.
     */
    public void authenticateWithToken(final String token, final AuthenticationPostBack postback) {
        if(token == null){
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    postback.authenticationError("Authenticate with token", "Invalid token");
                }
            });

        } else {
            startAuthenticate(accountId, token, postback);
        }
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * postback.startAuthenticate runs synchronously on the caller's thread before the request is
     * built; callbacks from the network layer are re-posted through getHandler.
     */
    public void startAuthenticate(String customer_id, String token, final AuthenticationPostBack postback) {
        LinkedHashMap<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("account_id", customer_id);
        FMSTelemetry.addEntry("Authenticate (user)", extras);

        postback.startAuthenticate();
        ConfigFactory config = ConfigFactory.getInstance(mContext);
        // The catalog URL is the base; AuthenticateNetworkManager appends the endpoint path to it.
        String url = config.getCatalogUrl();
        Request request = AuthenticateNetworkManager.getOkhttpRequestAuthenticateByCredential(mContext, url, customer_id, token);

        AuthenticateNetworkManager.authenticateByRequest(mContext, request, new AuthenticationPostBack() {

            @Override
            public void startAuthenticate() {
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        postback.startAuthenticate();
                    }
                });
            }

            @Override
            public void authenticationSuccess(final JSONObject result) {
                // Fields change in memory in order of the keys being read, and preferences are
                // written only after all three keys parse. If a key is missing, earlier fields are
                // already updated but nothing is persisted, and success is still forwarded.
                try {
                    String stExpirationDate = result.getString("authen_expires_on");
                    expirationDate = convertStringToDate(stExpirationDate);
                    accountId = result.getString("account_id");
                    // getInt is widened into the long field.
                    allertDays = result.getInt("alert_days");
                    FMSPreferences.setPreferenceString(kPreferencesKey, AUTH_ACCOUNT_ID, accountId);
                    FMSPreferences.setPreferenceString(kPreferencesKey, EXPIRATION_DATE, stExpirationDate);
                    FMSPreferences.setPreferenceLong(kPreferencesKey, ALERT_DAYS, allertDays);
                } catch (JSONException e) {
                    // Surpress error
                    e.printStackTrace();
                }
                // Forwarded after the fields are updated, so getExpirationDate and getCustid
                // already return the new values when the postback runs.
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        postback.authenticationSuccess(result);
                    }
                });

            }
            @Override
            public void authenticationError(final String error_title, final String errorMsg) {
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        postback.authenticationError(error_title, errorMsg);
                    }
                });

            }
        });
    }



    /**
     * Callbacks for one authentication attempt; when they are routed through startAuthenticate,
     * all three arrive on the AuthSession Handler thread.
     */
    public interface AuthenticationPostBack {
        public void startAuthenticate();

        public void authenticationSuccess(JSONObject result);

        public void authenticationError(String error_title, String errorMsg);
    }
}

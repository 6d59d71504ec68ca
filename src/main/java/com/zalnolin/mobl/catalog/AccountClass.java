/*
 * Holds the signed-in account as a process-wide singleton. The email is persisted in the
 * "AccountClass" shared preferences and reloaded at construction. The authentication token,
 * account JSON and error flag live only in memory. getAuthentication saves the email, sends the
 * login request built by OkhttpNetProccess and reports the outcome through Android Handler
 * messages. isSucuses decides success from the reply's "success" field.
 */
package com.zalnolin.mobl.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.utils.OkhttpNetProccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountClass {

	/**
	 * Set once by getInstance, so the Context passed on that first call is the one kept for every
	 * later preference write and request.
	 */
	private static AccountClass mInstance;

	private Context mContext;
	private String authen_token = "";
	private String email = "";

	private JSONObject accountObject;

	private int flag;

	public AccountClass(Context mContext) {
		this.mContext = mContext;

		// Mode 0 is Context.MODE_PRIVATE, and a missing key yields "", so email starts non-null.
		SharedPreferences preference_value = this.mContext.getApplicationContext().getSharedPreferences("AccountClass",
				0);
		email = preference_value.getString("email", "");

	}

	public static synchronized AccountClass getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AccountClass(context);
		}
		return mInstance;
	}

	/**
	 * True only when obj is non-null, has "success" and that value reads as the integer 1; a
	 * JSONException is logged and counted as failure.
	 */
	public static boolean isSucuses(JSONObject obj) {
		try {
			if (obj != null && obj.has("success") && obj.getInt("success") == 1)
				return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public int get_Was_error() {
		return flag;
	}

	public void set_Was_error(int flag) {
		this.flag = flag;
	}

	public String getAuthen_token() {

		return authen_token;
	}

	public void setAuthen_token(String authen_token) {
		this.authen_token = authen_token;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		SharedPreferences preference_value = mContext.getApplicationContext().getSharedPreferences("AccountClass", 0);
		SharedPreferences.Editor editor_v = preference_value.edit();
		editor_v.putString("email", email);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor_v.apply();
	}

	public JSONObject getAccountObject() {
		return accountObject;
	}

	public void setAccountObject(JSONObject accountObject) {
		this.accountObject = accountObject;
	}

	/**
	 * The email is saved before the request is sent, so it persists even when the login then
	 * fails.
	 */
	public void getAuthentication(String email, String pass, final Handler getResponce, final Handler inter_error) {
		setEmail(email);
		OkhttpClientServerFactory client = new OkhttpClientServerFactory();
		client.sendRequest(OkhttpNetProccess.getInstance(mContext).AuthenticateAccount(email, pass),
				new ResponseListener() {
					@Override
					public void onResponseReceivedSuccess(InputStream stream) {
						Message msg = new Message();
						String str_response = null;
						JSONObject obj_respnse = null;
						try {
							str_response = OkhttpClientServerFactory.getJsonFromInputStream(stream);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							obj_respnse = new JSONObject(str_response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// On success msg.arg1 is 1 and msg.obj is the "authen_token" string.
						// Otherwise arg1 is 0 and obj is the parsed reply, which is null when
						// reading or parsing failed. This method does not store the token itself.
						if (isSucuses(obj_respnse)) {
							msg.arg1 = 1;
							try {
								msg.obj = obj_respnse.getString("authen_token");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							msg.arg1 = 0;
							msg.obj = obj_respnse;
						}
						getResponce.sendMessage(msg);
					}

					@Override
					public void onResponseReceivedError(String error) {
						Message msg = new Message();
						msg.obj = error;
						// Transport errors reach only inter_error, with the error text in msg.obj;
						// when inter_error is null they are dropped.
						if (inter_error != null)
							inter_error.sendMessage(msg);
					}
				});

	}

}

/*
 * Sends purchase and auto-renew requests for catalog products and downloads product icons to
 * files. Each request call builds its request through OkhttpNetProccess, reads the reply stream
 * into a JSONObject and posts it as msg.obj to the caller's Handler. Transport errors from the
 * auto-renew and serial calls go to the internal handler_back_error instead of the caller.
 * getErrorMessageOfBay turns a failed reply into its description text, and for an expired token it
 * clears the token held by the AccountClass singleton. Like AccountClass, the class is kept as a
 * singleton bound to the first Context given.
 */
package com.zalnolin.mobl.catalog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.OkhttpNetProccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogContainer {

	private static CatalogContainer mInstance;

	private String name = null;
	private Context mContext = null;

	private String description = null;
	/**
	 * The constructor is public, so callers can also create separate instances beside the
	 * singleton.
	 */
	public CatalogContainer(Context context) {
		super();
		this.mContext = context;
	}

	public static synchronized CatalogContainer getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CatalogContainer(context);
		}
		return mInstance;
	}

	/**
	 * Same test as AccountClass.isSucuses: only an integer "success" of 1 counts.
	 */
	public static boolean wasSuccessful(JSONObject obj) {
		try {
			if (obj != null && obj.has("success") && obj.getInt("success") == 1)
				return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The reply object arrives in msg.obj with default what and arg fields. It is null when the
	 * stream could not be read or parsed, so receivers need to check for null.
	 */
	public void buyProduct(String id, final Handler getHandlerReponse) {
		OkhttpClientServerFactory client = new OkhttpClientServerFactory();
		client.sendRequest(OkhttpNetProccess.getInstance(mContext).BuyProduct(id), new ResponseListener() {
			@Override
			public void onResponseReceivedSuccess(InputStream input) {
				Message msg = new Message();
				String str_response = null;
				JSONObject obj_respnse = null;
				try {
					str_response = OkhttpClientServerFactory.getJsonFromInputStream(input);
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

				msg.obj = obj_respnse;
				getHandlerReponse.sendMessage(msg);
			}

			// On a transport error nothing is sent, so getHandlerReponse gets no message in that
			// case.
			@Override
			public void onResponseReceivedError(String error) {

			}
		});
	}

	/**
	 * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
	 * that creates this CatalogContainer, and the dialog runs on that thread.
	 */
	Handler handler_back_error = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// only messages with what == 123 show the error dialog
			if (msg.what == 123) {

				DialogHelper.showErrorWindow(mContext, mContext.getString(R.string.error_try_product),
						mContext.getString(R.string.dialog_button_close));
			}
		}
	};

	/**
	 * autorenew is passed to the request builder unchanged, and the reply is handled the same way
	 * as in buyProduct.
	 */
	public void autrenewSetProduct(String id, boolean autorenew, final Handler getHandlerReponse) {
		OkhttpClientServerFactory client = new OkhttpClientServerFactory();
		client.sendRequest(OkhttpNetProccess.getInstance(mContext).Auto_renewProduct(id, autorenew), new ResponseListener() {
			@Override
			public void onResponseReceivedSuccess(InputStream input) {
				Message msg = new Message();
				String str_response = null;
				JSONObject obj_respnse = null;
				try {
					str_response = OkhttpClientServerFactory.getJsonFromInputStream(input);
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

				msg.obj = obj_respnse;
				getHandlerReponse.sendMessage(msg);
			}

			@Override
			public void onResponseReceivedError(String error) {
				// Errors go to handler_back_error rather than getHandlerReponse, so the caller's
				// handler hears only about replies that arrived.
				Message msg = new Message();
				msg.obj = error;
				handler_back_error.sendMessage(msg);

			}
		});
	}
	
	
	/**
	 * Same flow as autrenewSetProduct, but the product is identified by a serial value instead of
	 * a product id.
	 */
	public void buyProductBySerial(String serial, final Handler getHandlerReponse) {
		OkhttpClientServerFactory client = new OkhttpClientServerFactory();
		client.sendRequest(OkhttpNetProccess.getInstance(mContext).BuyProductbySerial(serial), new ResponseListener() {
			@Override
			public void onResponseReceivedSuccess(InputStream input) {
				Message msg = new Message();
				String str_response = null;
				JSONObject obj_respnse = null;
				try {
					str_response = OkhttpClientServerFactory.getJsonFromInputStream(input);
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

				msg.obj = obj_respnse;
				getHandlerReponse.sendMessage(msg);
			}

			@Override
			public void onResponseReceivedError(String error) {
				Message msg = new Message();
				msg.obj = error;
				handler_back_error.sendMessage(msg);

			}
		});
	}

	/**
	 * Fetches url with a GET into destFolder/name and returns the file's path. It returns "" if
	 * connecting, opening or copying fails.
	 */
	public String saveIcon(URL url, File destFolder, String name) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();

			try {
				File file = new File(destFolder, name);
				// createNewFile returns false when the file already exists. The FileOutputStream
				// below truncates the file either way, so an existing icon is overwritten.
				file.createNewFile();
				try (FileOutputStream fileOutput = new FileOutputStream(file);
						InputStream inputStream = urlConnection.getInputStream()) {
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// read returns -1 at end of stream and, with a non-empty buffer, never returns
					// 0 otherwise, so the loop copies the whole body.
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}

					return file.getPath();
				}
			} finally {
				// Try-with-resources closes both streams first, so the connection is released
				// after the copy whether it succeeded or threw.
				urlConnection.disconnect();
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * "type" is read first, so if it is missing the exception also skips "description": the result
	 * is "" and no type branch matches.
	 */
	public String getErrorMessageOfBay(JSONObject object) {
		String type = "";
		String txt_mess = "";
		try {
			type = object.getString("type");
			txt_mess = object.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only "authen-token-expired" has an effect here: it empties the in-memory token of the
		// AccountClass singleton.
		if (type.equals("authen-token-expired"))
			AccountClass.getInstance(mContext).setAuthen_token("");
		else if (type.equals("card-expired")) {
		} else if (type.equals("card-declined")) {
		} else if (type.equals("invalid-serial-number-token")) {
		} else if (type.equals("unknown-product")) {
		} else if (type.equals("system")) {
		}
		return txt_mess;
	}
}

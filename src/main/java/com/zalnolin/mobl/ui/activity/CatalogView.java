/*
 * Lists the browseable catalog categories under an "all" entry and, on a tap, pushes a
 * CatalogProductActivity for that category onto the parent ActivityStackCatalog. onStart binds the
 * list and, when online with no names yet, shows the loading dialog and calls loadCatalogData.
 * That method fetches the catalog on a background thread, stores it in cat, and posts the sorted
 * names to finishLoad, which refills values and rebinds the adapter on the main thread.
 * onClickGetProduct opens ActivationActivity when a token exists or accounts are not used;
 * otherwise it shows an authentication window whose reply arrives in getResposeOnAuthenticate. The
 * loading flag stops a second load from starting while one is running.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.OkhttpNetProccess;
import com.zalnolin.mobl.utils.Work_Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogView extends FMSActivity {

	JSONObject cat = null;

	String text = "";

	/**
	 * Replies with a null obj are ignored. arg1 1 carries the token string, which is stored before
	 * onClickGetProduct is called again, so that call now finds a non-empty token. arg1 0 carries
	 * a JSONObject whose error.details text is shown in a retry window.
	 */
	Handler getResposeOnAuthenticate = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				if (msg.arg1 == 1) {
					AccountClass.getInstance(CatalogView.this.getParent())
							.setAuthen_token(msg.obj.toString());
					onClickGetProduct(null);
					removeDialog(DIALOG_LOADING);
				} else if (msg.arg1 == 0) {
					JSONObject obj = (JSONObject) msg.obj;
					try {
						DialogHelper.showErrorWithRetryWindow(
								CatalogView.this.getParent(), obj.getJSONObject(
										"error").getString(
										"details"),
								handlerClickgetProduct);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					removeDialog(DIALOG_LOADING);
				}

			}
		}

	};

	Handler handlerClickgetProduct = new Handler() {
		public void handleMessage(Message msg) {
			// Any button other than BUTTON_POSITIVE closes the loading dialog and starts the
			// product flow again; the positive button does nothing here.
			if (msg.what != DialogInterface.BUTTON_POSITIVE) {
				removeDialog(DIALOG_LOADING);
				onClickGetProduct(null);
			}
		}

	};

	Handler handler;

	/**
	 * One ID links showDialog, removeDialog and onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 12345;

	private ListView list;

	private ArrayAdapter<String> listAdapter;

	private List<String> values = new ArrayList<String>();

	/**
	 * True from the moment the background thread starts until finishLoad runs.
	 */
	private boolean loading = false;

	/**
	 * Created on the main thread with the activity, so the list is rebound there even though the
	 * message comes from the loader thread. Only what 1 is handled. A null obj, from a failed
	 * fetch or from data already loaded, keeps the current values. The list is cleared and
	 * refilled in place because the adapter is built on this same list object.
	 */
	public Handler finishLoad = new Handler() {
		public void handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING);
			loading = false;
			if (msg.what == 1) {
				if (msg.obj != null) {
					values.clear();
					values.addAll((List<String>) msg.obj);
				}
				// Create an ArrayAdapter from List
				listAdapter = new ArrayAdapter<String>(
						CatalogView.this.getParent(),
						R.layout.lancher_catalog_list, R.id.label, values);

				// DataBind ListView with items from ArrayAdapter
				list.setAdapter(listAdapter);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lancher_catalog_layout);
	}

	@Override
	protected void onStart() {

		super.onStart();

		list = (ListView) findViewById(R.id.list);

		// Binds whatever names are already held, possibly none, before any load finishes.
		if (values != null) {
			// Create an ArrayAdapter from List
			listAdapter = new ArrayAdapter<String>(this.getParent(),
					R.layout.lancher_catalog_list, R.id.label, values);

			// DataBind ListView with items from ArrayAdapter
			list.setAdapter(listAdapter);

		}

		// Handle Click Event
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String position_id = "";
				String name = parent.getItemAtPosition(position).toString();
				// The "all" row is recognised by its localized text, the same string
				// loadCatalogData puts at index 0.
				if (name.equals(getString(R.string.catalog_all_titles))) {
					Intent intent = new Intent(CatalogView.this.getParent(),
							CatalogProductActivity.class);

					intent.putExtra("CategoryID", "all");
					intent.putExtra("name_category", name);

					// generate a random ID for this activity
					String ID = String.valueOf(Math.abs(new Random()
							.nextInt()));
					ActivityStackCatalog parentActiviti = (ActivityStackCatalog) CatalogView.this
							.getParent();
					parentActiviti.push(ID, intent);

				} else {
					try {
						// Looks the category ID up by name in cat and takes the first browseable
						// match. If there is no match or an exception occurs, position_id stays
						// empty and that empty ID is passed on.
						JSONArray categories = cat.getJSONArray("categories");
						for (int i = 0; i < categories.length(); i++) {
							JSONObject category = categories.getJSONObject(i);
							if (category.get("name").equals(name)) {
								if (category.getInt("browseable") == 1) {
									position_id = category
											.getString("id");
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(
							CatalogView.this.getParent(),
							CatalogProductActivity.class);

					intent.putExtra("CategoryID", position_id);
					intent.putExtra("name_category", name);

					// generate a random ID for this activity
					String ID = String.valueOf(Math.abs(new Random()
							.nextInt()));
					ActivityStackCatalog parentActiviti = (ActivityStackCatalog) CatalogView.this
							.getParent();
					parentActiviti.push(ID, intent);
				}

			}
		});

		// Whether the get-product button shows depends only on the target's software-activation
		// setting.
		if (!BaseTargetFactory.getInstance().getTargetConfig()
				.isAllowSoftwareActivation()) {
			findViewById(R.id.ButtonGetProduct).setVisibility(View.GONE);
		} else
			findViewById(R.id.ButtonGetProduct).setVisibility(View.VISIBLE);

		// When offline nothing is loaded; only the connection error window is shown.
		if (OkhttpClientServerFactory.isOnline(getParent())) {
			// If names are already held, the list is rebound without a network call.
			if (values.isEmpty()) {
				showDialog(DIALOG_LOADING);
				loadCatalogData();
			} else {
				listAdapter = new ArrayAdapter<String>(getParent(),
						R.layout.lancher_catalog_list, R.id.label, values);

				// DataBind ListView with items from ArrayAdapter
				list.setAdapter(listAdapter);
			}
		} else
			DialogHelper.showErrorWindow(getParent(),
					getString(R.string.error_connection),
					getString(R.string.dialog_button_close));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			// A cancelable progress dialog owned by the parent window; any other ID returns null.
			dialog = new ProgressDialog(getParent());
			((ProgressDialog) dialog).setCancelable(true);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.dialog_msg_load));
			break;

		}
		return dialog;
	}

	/**
	 * Pushes the given intent onto the parent stack under a random ID.
	 */
	public void onStartActivity(Intent intent) {
		String ID = String.valueOf(Math.abs(new Random().nextInt()));
		ActivityStackCatalog parentActiviti = (ActivityStackCatalog) this
				.getParent();
		parentActiviti.push(ID, intent);
	}

	public void onClickGetProduct(View v) {
		Log.v(FMSApplication.APP_LOG_TAG, "CatalogView.onClickGetProduct: "
				+ "Start");

		// A non-empty token, or a target that does not use accounts, goes straight to activation.
		if (AccountClass.getInstance(CatalogView.this.getParent())
				.getAuthen_token().length() > 0
				|| !BaseTargetFactory.getInstance().getTargetConfig()
						.isAllowAccountInSystem()) {
			onStartActivity(new Intent(this.getParent(),
					ActivationActivity.class));
		} else {
			DialogHelper.showAuthenticateWindow(this.getParent(),
					AccountClass.getInstance(CatalogView.this.getParent())
							.getEmail(), getResposeOnAuthenticate, null, null,
					null);
		}

	}

	private void loadCatalogData() {
		// Ignores calls while a load is in progress.
		if (loading)
			return;
		if (values.isEmpty()) {
			loading = true;
			new Thread() {
				public void run() {
					List<String> loaded = null;
					try {
						// If get_json returns null, loaded stays null and finishLoad keeps the
						// current names.
						JSONObject result = Work_Json.get_json(OkhttpNetProccess
								.getInstance(CatalogView.this.getParent())
								.getProductsUrl().toString());
						if (result != null) {
							cat = result.getJSONObject("catalog");
							JSONArray categories = cat
									.getJSONArray("categories");
							// After sorting, the "all" title is inserted at index 0 so that
							// entry sits on top.
							loaded = new ArrayList<String>();
							for (int i = 0; i < categories.length(); i++) {
								JSONObject category = categories
										.getJSONObject(i);
								// A JSONException inside this loop sends the names gathered so
								// far, unsorted and without the "all" entry.
								if (category.getInt("browseable") == 1)
									loaded.add(category
											.getString("name"));
							}
							Collections.sort(loaded);
							loaded.add(0, getString(R.string.catalog_all_titles));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Sent on every path, so the dialog is always removed and loading is reset.
					Message msgObj = new Message();
					msgObj.what = 1;
					msgObj.obj = loaded;
					finishLoad.sendMessage(msgObj);
				}
			}.start();
		} else {
			// values have already been initialized
			Message msgObj = new Message();
			msgObj.what = 1;
			finishLoad.sendMessage(msgObj);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		values.clear();
	}

	@Override
	public boolean onSearchRequested() {
		// Search is delegated to the parent activity.
		return getParent().onSearchRequested();
	}

}

/*
 * Shows one catalog product inside a parent tab activity and runs its buy, install, trial,
 * uninstall and auto-renew actions. onCreate resolves the product JSON, by unique id (downloading
 * the product list first when it is not cached) or by name, and initUiForProduct then fills the
 * title, related categories and buttons. set_available_buttons reads integer flags from that JSON
 * to decide which buttons are visible and wires their listeners. Network and dialog results come
 * back through Handler fields, which stop the shared progress dialog, merge returned product
 * fields into product, and refresh the buttons or reset the auto-renew spinner.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLicense;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.catalog.CatalogContainer;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.OkhttpNetProccess;
import com.zalnolin.mobl.utils.Work_Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a child activity: dialogs, toasts and the layout inflater use getParent() as their
 * context, and startCheckUpdates reaches two levels up to the tab host.
 */
public class DetailBayActivity extends BaseChildActivity {

	private String productUUID;
	private MOBLComponentLicense componentLicense;

	/**
	 * Clears the stored token and clicks buy again, so the purchase confirmation reappears and,
	 * once confirmed, preSendRequestBuyInstalProduct finds an empty token and opens the login
	 * window.
	 */
	public final Handler handlerOnShowErrorBay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AccountClass.getInstance(getParent()).setAuthen_token("");
			findViewById(R.id.buy).performClick();

		}
	};

	/**
	 * Passed to the purchase-complete dialog; a message with what 0 closes this screen.
	 */
	Handler PurcaseComplite = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				finish();
			}
		}

	};

	/**
	 * Posted by handlerBuyProject once a purchase response has been merged into product.
	 */
	public Handler showBaySucussesDialog = new Handler() {

		public void handleMessage(Message msg) {
			DialogHelper.ShowMessagePurcaseComplite(getParent(),
					PurcaseComplite);
		}

	};

	/**
	 * Value shown in the last auto-renew confirmation; AutorenewClick sends this one, while the
	 * separate Autorenew field is what the result and login handlers read.
	 */
	boolean autoRenew;

	private String prod_name = "";
	private ArrayList<String> rel_categories = new ArrayList<String>();
	private JSONObject cat = null;
	private String price = "";
	private String prod_id = "";
	/**
	 * Spinner position that stands for the current auto-renew state, 0 for on and 1 for off; the
	 * spinner listener sends a request only when the selected position differs from it.
	 */
	private int previous_state;

	/**
	 * Confirmation dialog result: what 0 sends the auto-renew change for prod_id, and the server
	 * reply arrives in handlerOnAutoRenew.
	 */
	Handler AutorenewClick = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				CatalogContainer.getInstance(getParent()).autrenewSetProduct(
						prod_id, autoRenew, handlerOnAutoRenew);
		}
	};

	/**
	 * Product JSON every flag check reads through getState; purchase and trial responses overwrite
	 * its keys, and set_available_buttons writes is-managed into it. It stays null if no lookup
	 * matches, and then initUiForProduct draws nothing.
	 */
	private JSONObject product = null;
	private String trial_length = "";
	private boolean Autorenew = false;
	/**
	 * Cleared by setAutoRenewState while it resets the spinner; the listener sends auto-renew
	 * requests only while this is true.
	 */
	private boolean change_spinner_state = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = LayoutInflater.from(getParent()).inflate(
				R.layout.lancher_product_detail_buy, null);
		view.setFocusableInTouchMode(true);
		setContentView(view);
		view.requestFocus();
		Spinner spinner = (Spinner) findViewById(R.id.spinnerAutorenew);
		spinner.setOnItemSelectedListener(spinerLisener);

		// Position 1 with previous_state also 1 means the listener's first selection callback sees
		// no change and sends nothing.
		spinner.setSelection(1);
		previous_state = 1;
		final Bundle extras = getIntent().getExtras();
		prod_name = extras.getString("prod_name");

		// With a unique id, the cached product list is tried first; on a miss the list is fetched
		// with a loading dialog and the lookup is retried in the callback.
		if (extras.containsKey("pdav-uniqueid")) {
			product = Work_Json.getProductById(extras.getString("pdav-uniqueid"));
			if (product == null) {
				showProgressDialogLoading();
				Work_Json.getJSONProducts(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						stopProgressDialog();
						product = Work_Json.getProductById(extras
								.getString("pdav-uniqueid"));
						initUiForProduct();
					}
				}, getParent());
			}
		} else {
			product = Work_Json.getProductByName(prod_name);
		}

		// Also runs while the fetch above is pending; product is still null then, so nothing is
		// drawn until the callback calls this again.
		initUiForProduct();
	}

	/**
	 * Does nothing for a null product. A JSONException stops at the first missing key, so later
	 * fields keep their old values, but the title, categories and buttons are still set.
	 */
	private void initUiForProduct() {
		if (product != null) {
			setTitle(R.string.product_title_Title_Details);
			try {
				prod_name = product.getString("name");
				productUUID = product.getString("pdav-uniqueid");

				prod_id = product.getString("id");

				component = BaseTargetFactory.getInstance().componentManager()
						.componentWithIdentifier(productUUID);
				if (component != null) {
					componentLicense = component.license();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			TextView title_charge = (TextView) findViewById(R.id.title_charge);
			title_charge.setText(prod_name);
			get_related_categories();
			set_available_buttons();
		}
	}

	/**
	 * Scans the catalog's products for every entry whose name equals the trimmed prod_name and
	 * takes its price, id and trial length, so prod_id from the catalog replaces the one read from
	 * product. Each category id of a match is looked up in the catalog's category list and its
	 * name appended; for ids ["3","7"] where only 7 exists, named Tools, the list gains just
	 * Tools. rel_categories is never cleared here, so each call appends.
	 */
	private void get_related_categories() {
		try {
			cat = Work_Json.getCatalog().getJSONObject("catalog");
		
		JSONArray products_array = cat.getJSONArray("products");
		for (int i = 0; i < products_array.length(); i++) {
			JSONObject items = products_array.getJSONObject(i);
			if (items.get("name").equals(prod_name.trim())) {
				price = items.getString("price");
				prod_id = items.getString("id");
				trial_length = items.getString("trial-length");

				JSONArray category_array = items.getJSONArray("categories");

				for (int c = 0; c < category_array.length(); c++) {
					JSONArray categories_array = cat
							.getJSONArray("categories");
					JSONObject categories;

					for (int i1 = 0; i1 < categories_array.length(); i1++) {
						categories = categories_array.getJSONObject(i1);
						if (categories.getString("id").equals(
								category_array.getString(c))) {
							rel_categories.add((String) categories
									.get("name"));
							break;
						}
					}
				}
			}
		}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * One dialog shared by every request on this screen; show and stop may be called in any order
	 * and any number of times.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Returns early while a dialog is already showing, so nested requests do not stack dialogs.
	 */
	private void showProgressDialogLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		progressDialog = new ProgressDialog(getParent());
		// Consumes the first press of the search key; with setCancelable(false), only
		// stopProgressDialog closes the dialog.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		progressDialog.setMessage(getString(R.string.dialog_msg_load));
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	/**
	 * Nulls the field after dismissing, so a second call finds null and does nothing.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	@Override
	protected void onDestroy() {
		// Dismisses before the window goes away so the dialog is not left attached to a destroyed
		// activity.
		stopProgressDialog();
		super.onDestroy();
	}
	
	/**
	 * Installed component for productUUID, or null if none; looked up again on every
	 * set_available_buttons call and set to null by the uninstall thread.
	 */
	private MOBLComponent component = null;

	/**
	 * Runs on the main thread after the uninstall thread has set component to null, so
	 * set_available_buttons sees the product as not installed.
	 */
	Handler handlerFinishUninstall = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgressDialog();
			set_available_buttons();
			Toast.makeText(getParent(),
					getString(R.string.product_button_uninstal_secusses),
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Looks up the installed component again, stores is-managed as 1 or 0 in product so getState
	 * can test it, and then applies visibility rules in order: trial, free, then enabled, with
	 * later rules overriding earlier ones. For a free product the try and buy buttons are hidden
	 * and install is shown. Listeners are registered anew on each call, replacing the earlier
	 * ones.
	 */
	private void set_available_buttons() {
		component = BaseTargetFactory.getInstance().componentManager()
				.componentWithIdentifier(productUUID);
		if (component != null) {
			componentLicense = component.license();

			try {
				product.put("is-managed", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				product.put("is-managed", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		final Button buy_btn = (Button) findViewById(R.id.buy);
		Button try_btn = (Button) findViewById(R.id.tryy);
		Button install_btn = (Button) findViewById(R.id.Install);
		final Button uninst_btn = (Button) findViewById(R.id.UnInstall);
		final Button about_btn = (Button) findViewById(R.id.about);
		final Button license_btn = (Button) findViewById(R.id.license_button);
		final Button desc_btn = (Button) findViewById(R.id.describe_button);
		final Button discl_btn = (Button) findViewById(R.id.disclaimer);
		final View showd = findViewById(R.id.showd);

		// The related-categories link shows only when the catalog scan found at least one category
		// name.
		if (rel_categories.isEmpty()) {
			showd.setVisibility(View.GONE);
		} else {
			showd.setVisibility(View.VISIBLE);
		}

		// price comes from the catalog scan and stays empty when no catalog product matched the
		// name.
		buy_btn.setText(getString(R.string.product_text_buy) + " " + price);

		// The trial label joins two string resources with trial_length between them, and the
		// check-updates button is hidden while a trial is offered.
		if (getState("trial-available")) {
			try_btn.setVisibility(View.VISIBLE);
			try_btn.setText(getString(R.string.product_button_Try_for) + " "
					+ trial_length + " "
					+ getString(R.string.product_button_Try_for_days));
			Button check_btn = (Button) findViewById(R.id.check);
			check_btn.setVisibility(View.GONE);
		}

		if (getState("is-free")) {
			try_btn.setVisibility(View.GONE);
			install_btn.setText(R.string.product_button_install);
			install_btn.setVisibility(View.VISIBLE);
			buy_btn.setVisibility(View.GONE);
		}

		if (getState("enabled")) {
			// Installed and licensed: the trial is hidden and uninstall, description and, when
			// present, license are offered.
			if (getState("is-managed") && componentLicense != null) {
				try_btn.setVisibility(View.GONE);
				uninst_btn.setVisibility(View.VISIBLE);
				if (component.getLicenseAsString() != "") {
					license_btn.setVisibility(View.VISIBLE);
				}

				if (component.getDisclaimerAsString() != "")
					discl_btn.setVisibility(View.GONE);

				if (component.getAboutAsString() != "")
					about_btn.setVisibility(View.GONE);

				desc_btn.setVisibility(View.VISIBLE);

				// True when the subscription end is not later than the server date, that is,
				// getDaysDistenition gives zero or less.
				boolean licenesFinish = isLicenesFinish(componentLicense
						.subscriptionEnd());

				try {
					// Expired licenses hide the installed-only buttons and turn buy into a renew
					// button priced from product.
					if (licenesFinish) {
						uninst_btn.setVisibility(View.GONE);
						about_btn.setVisibility(View.GONE);
						discl_btn.setVisibility(View.GONE);
						license_btn.setVisibility(View.GONE);
						buy_btn.setVisibility(View.VISIBLE);

						buy_btn.setText(getString(R.string.product_button_renew_for)
								+ " " + product.getString("price"));
					}

					// Description text depends on license-type: subexp parses license-expires-on
					// with getDate, trial shows the days left, any other non-empty type uses the
					// license's subscription end, and an empty type leaves the text unchanged.
					if (product.getString("license-type").equals("subexp")) {
						desc_btn.setText(getString(R.string.product_button_subscribe_sxpiers)
								+ " on "
								+ getDate(
										product.getString("license-expires-on"))
										.toLocaleString());

					} else if (product.getString("license-type").equals(
							"trial")) {
						desc_btn.setText(getTrialExpiriesDays(componentLicense
								.subscriptionEnd()));
					} else if (product.getString("license-type").length() > 0) {
						desc_btn.setText(getString(R.string.product_button_subscribe_sxpiers)
								+ " on "
								+ componentLicense.subscriptionEnd()
										.toLocaleString());
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after the expiry branch: uninstall is shown, about follows whether its text
				// is non-empty, and disclaimer is shown when its text is non-empty.
				if (component != null) {
					uninst_btn.setVisibility(View.VISIBLE);
					if (component.getAboutAsString().length() > 0) {
						about_btn.setVisibility(View.VISIBLE);
					} else {
						about_btn.setVisibility(View.GONE);
					}
					if (component.getDisclaimerAsString().length() > 0) {
						discl_btn.setVisibility(View.VISIBLE);
					}
				}

				Spinner spinner = (Spinner) findViewById(R.id.spinnerAutorenew);

				// previous_state is set together with the selection so the listener treats this
				// programmatic selection as no change; the auto-renew row becomes visible only
				// when renewal is available.
				if (getState("renewal-available")) {
					try {
						Button buy_btn1 = (Button) findViewById(R.id.buy);
						buy_btn1.setText(getString(R.string.product_button_renew_for)
								+ " " + product.getString("price"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					LinearLayout layout = (LinearLayout) findViewById(R.id.RelativeLayoutAutoRenew);
					layout.setVisibility(View.VISIBLE);
					spinner.setSelection(0);
					previous_state = 0;
				} else {
					spinner.setSelection(1);
					previous_state = 1;
				}
			} else {
				// Enabled but not installed with a license: offer the check-updates button
				// instead.
				Button check_btn = (Button) findViewById(R.id.check);
				check_btn.setVisibility(View.VISIBLE);
			}
		}

		about_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.ShowContentInDialogBox(
						component.getAboutAsString(),
						getString(R.string.product_button_About), getParent());

			}
		});
		discl_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.ShowContentInDialogBox(
						component.getDisclaimerAsString(),
						getString(R.string.product_button_Disclaimer),
						getParent());

			}
		});
		license_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.ShowContentInDialogBox(
						component.getLicenseAsString(),
						getString(R.string.product_button_License),
						getParent());

			}
		});

		// The loading dialog shown here is reused by the request, since a second show call returns
		// early.
		try_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgressDialogLoading();
				sendRequestForTrialTryProduct();

			}
		});

		// Buy asks for confirmation first, while install goes straight to the same request path.
		buy_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.showMessageWindow(getParent(),
						getString(R.string.product_buy_component),
						getString(R.string.product_button_perform_buy),
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								preSendRequestBuyInstalProduct();
							}
						});
			}
		});

		install_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				preSendRequestBuyInstalProduct();
			}
		});

		uninst_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Deletion runs on a worker thread and reports through handlerFinishUninstall; the
				// buttons below are hidden at once in either case.
				if (component != null) {
					showProgressDialogLoading();

					new Thread(new Runnable() {
						public void run() {
							BaseTargetFactory.getInstance().componentManager()
									.deleteComponent(component);
							component = null;
							handlerFinishUninstall.sendEmptyMessage(0);
						}
					}).start();
				} else {
					onBackPressed();
				}

				uninst_btn.setVisibility(View.GONE);
				license_btn.setVisibility(View.GONE);
				discl_btn.setVisibility(View.GONE);
				about_btn.setVisibility(View.GONE);
				desc_btn.setVisibility(View.GONE);
			}
		});

		// Check-updates starts the update service and switches the host to its update screen.
		Button check_btn = (Button) findViewById(R.id.check);
		check_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCheckUpdates();
			}
		});

		showd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRelatedCategory();
			}
		});

		final ArrayAdapter<String> adapterSpiner = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, rel_categories);
		adapterSpiner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Offline selections show a connection error and send nothing. Online, a request is made only
	 * when the position differs from previous_state and change_spinner_state is set:
	 * previous_state 1 and a pick of 0 calls AutoRenewProduct(true), the reverse calls
	 * AutoRenewProduct(false).
	 */
	AdapterView.OnItemSelectedListener spinerLisener = new Spinner.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View view,
				int position, long id) {
			if (OkhttpClientServerFactory.isOnline(getParent())) {
				Log.e(FMSApplication.APP_LOG_TAG,
						"OnItemSelectedListener: onItemSelected  position = "
								+ position);
				// Если значение вбыранное в спинере отличается от текущего.
				if (previous_state == position) {
					Log.e(FMSApplication.APP_LOG_TAG,
							"OLD: onItemSelected  position = " + position);
					// значит сттус продукта не меняется
				} else {
					Log.e(FMSApplication.APP_LOG_TAG, "NEW state: state"
							+ position);
					// значит сттус продукта меняется
					if (change_spinner_state) {
						Log.e(FMSApplication.APP_LOG_TAG,
								"call autorenew: autorenew" + position);
						if (position == 0 && position != previous_state) {
							AutoRenewProduct(true);
						} else if (position == 1 && position != previous_state) {
							AutoRenewProduct(false);
						}
					}
				}
			} else {
				DialogHelper.showErrorWindow(getParent(),
						getString(R.string.error_connection),
						getString(R.string.dialog_button_close));
				stopProgressDialog();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * A null msg.obj only stops the dialog. On success the requested Autorenew value is recorded
	 * as is-auto-renewed 1 or 0; on failure the error type chooses the token-expired dialog, the
	 * card-expired message, or the server details followed by resetting the spinner to the stored
	 * state.
	 */
	final Handler handlerOnAutoRenew = new Handler() {
		public void handleMessage(Message msg) {
			stopProgressDialog();
			if (msg.obj != null) {
				if (CatalogContainer.wasSuccessful((JSONObject) msg.obj)) {
					try {
						if (Autorenew) {
							product.put("is-auto-renewed", 1);
						} else {
							product.put("is-auto-renewed", 0);
						}
					} catch (JSONException e) {
						Log.e(FMSApplication.APP_LOG_TAG,
								"error: " + e.getMessage());
						e.printStackTrace();
					}
				} else {

					JSONObject item = (JSONObject) msg.obj;
					try {

						if (item.getJSONObject("error").getString("type")
								.equals("authen-token-expired")) {

							DialogHelper
									.showErrorAuthenTokenExpired(
											getString(R.string.catalog_title_Authentication_Expired),
											getString(R.string.catalog_msg_Please_login_again),
											getParent(),
											handlerOnShowErrorAutoRenew);
						} else if (item.getJSONObject("error")
								.getString("type").equals("card-expired")) {
							DialogHelper.showErrorWindow(getParent(),
									getString(R.string.account_error_card_expiered),
									getString(R.string.dialog_button_close));
						} else {
							DialogHelper.showErrorWindow(getParent(), item
									.getJSONObject("error").getString(
											"details"), getString(
									R.string.dialog_button_close));
							setAutoRenewState();
							Log.e(FMSApplication.APP_LOG_TAG, "NO renew: no renew");

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Dismissing the login window with what 0 resets the spinner to the state stored in product.
	 */
	public final Handler dialog_back_pressed = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				setAutoRenewState();
			}
			stopProgressDialog();
		}
	};

	public final Handler need_account = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				stopProgressDialog();
			}
		}
	};

	/**
	 * Shared error path for the login window and the trial request; any non-null payload shows the
	 * same bad-request message.
	 */
	final Handler inter_error = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				DialogHelper.showErrorWindow(getParent(),
						getString(R.string.dialog_bad_request),
						getString(R.string.dialog_button_close));
			}
			stopProgressDialog();
		}

	};

	/**
	 * Clears the token so AutoRenewProduct takes its login path, opens a further login window that
	 * has no success handler, and resets the spinner.
	 */
	public final Handler handlerOnShowErrorAutoRenew = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AccountClass.getInstance(getParent()).setAuthen_token("");
			AutoRenewProduct(Autorenew);
			DialogHelper.showAuthenticateWindow(getParent(),
					AccountClass.getInstance(getParent()).getEmail(), null,
					dialog_back_pressed, null, inter_error);
			setAutoRenewState();
		}
	};

	/**
	 * The service is started from the tab host two levels up with the cancel-and-check event, and
	 * the host is then told to show its update activity with argument 1.
	 */
	private void startCheckUpdates() {
		Intent intent = new Intent(getParent().getParent(),
				NetUpdateService.class);
		intent.putExtra("event",
				NetUpdateService.ServiceEvent.CANCEL_UPDATE_START_CHECK);
		getParent().getParent().startService(intent);
		((LancherTabActivity) (getParent().getParent())).startUpdateActivity(1);
	}

	/**
	 * Offline shows a connection error. Without a token the login window opens, and
	 * handlerOnAuthenticate calls this method again once a token is stored; with a token the
	 * purchase is sent directly.
	 */
	private void preSendRequestBuyInstalProduct() {
		if (OkhttpClientServerFactory.isOnline(getParent())) {
			if (AccountClass.getInstance(getParent()).getAuthen_token()
					.equals("")) {
				showProgressDialogLoading();
				DialogHelper.showAuthenticateWindow(getParent(),
						AccountClass.getInstance(getParent()).getEmail(),
						handlerOnAuthenticate, dialog_back_pressed,
						need_account, inter_error);
			} else {
				sendRequestBuyInstalProduct();
			}
		} else {
			DialogHelper.showErrorWindow(getParent(),
					getString(R.string.error_connection),
					getString(R.string.dialog_button_close));
			stopProgressDialog();
		}
	}

	/**
	 * arg1 1 carries the new token in obj, which is stored before the purchase is retried; arg1 0
	 * carries an error JSON whose details are shown. The toast duration 1 equals
	 * Toast.LENGTH_LONG.
	 */
	final Handler handlerOnAuthenticate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgressDialog();
			if (msg.obj != null) {
				if (msg.arg1 == 1) {
					AccountClass.getInstance(getParent()).setAuthen_token(
							msg.obj.toString());
					preSendRequestBuyInstalProduct();
					Toast.makeText(
							getParent(),
							getString(R.string.product_mas_authenticate_secuses),
							1).show();
				} else if (msg.arg1 == 0) {
					JSONObject item = (JSONObject) msg.obj;
					try {
						DialogHelper.showErrorWindow(getParent(), item
								.getJSONObject("error").getString("details"),
								getString(R.string.dialog_button_close));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Same protocol as handlerOnAuthenticate, but success retries AutoRenewProduct with the
	 * remembered Autorenew value and failure resets the spinner.
	 */
	final Handler handlerAuthenticateForRenew = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgressDialog();
			if (msg.obj != null) {
				if (msg.arg1 == 1) {
					AccountClass.getInstance(getParent()).setAuthen_token(
							msg.obj.toString());
					AutoRenewProduct(Autorenew);
					Toast.makeText(
							getParent(),
							getString(R.string.product_mas_authenticate_secuses),
							1).show();
				} else if (msg.arg1 == 0) {
					JSONObject item = (JSONObject) msg.obj;
					try {
						DialogHelper.showErrorWithRetryWindow(getParent(), item
								.getJSONObject("error").getString("details"),
								null);
						setAutoRenewState();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Buy and install share this request; handlerBuyProject handles the reply.
	 */
	private void sendRequestBuyInstalProduct() {
		showProgressDialogLoading();
		CatalogContainer.getInstance(getParent()).buyProduct(prod_id,
				handlerBuyProject);
	}

	/**
	 * On success every key of the response's product object overwrites the same key in product
	 * before the success dialog is shown. On failure each error field is logged, and the error
	 * type picks the token-expired, card-expired or generic purchase message.
	 */
	public Handler handlerBuyProject = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			stopProgressDialog();
			JSONObject item = (JSONObject) msg.obj;
			Log.e(FMSApplication.APP_LOG_TAG, "handlerBuyProject: Successful buy" + item);
			if (CatalogContainer.wasSuccessful(item)) {

				try {
					JSONObject prod = item.getJSONObject("product");

					JSONArray keys = prod.names();

					for (int i = 0; i < keys.length(); i++) {
						product.put(keys.getString(i), prod.get(keys.getString(i)));
					}
					showBaySucussesDialog.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					JSONArray keys = (item.getJSONObject("error")).names();
					for (int i = 0; i < keys.length(); i++) {
						try {
							Log.v(FMSApplication.APP_LOG_TAG, keys.getString(i) + ": "
									+ item.getJSONObject("error").getString(
											keys.getString(i)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (item.getJSONObject("error").getString("type")
							.equals("authen-token-expired")) {
						DialogHelper.showErrorAuthenTokenExpired(
								getString(R.string.catalog_title_Authentication_Expired),
								getString(R.string.catalog_msg_Please_login_again),
								getParent(), handlerOnShowErrorBay);

					} else if (item.getJSONObject("error").getString("type")
							.equals("card-expired")) {

						DialogHelper.showErrorWindow(getParent(),
								getString(R.string.account_error_card_expiered),
								getString(R.string.dialog_button_close));
					} else {
						DialogHelper.showErrorWindow(getParent(),
								CatalogContainer.getInstance(getParent())
										.getErrorMessageOfBay(
												item.getJSONObject("error")),
								getString(R.string.dialog_button_close));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Acts only when trial-available is 1. The response body is parsed into JSON, left null if
	 * reading or parsing fails, and posted with what 1; transport errors post the response code to
	 * inter_error. Results reach views only through handler messages.
	 */
	private void sendRequestForTrialTryProduct() {
		if (OkhttpClientServerFactory.isOnline(getParent())) {
			try {
				if (product.getInt("trial-available") == 1) {
					showProgressDialogLoading();

					OkhttpClientServerFactory factory = new OkhttpClientServerFactory();

					factory.sendRequest(OkhttpNetProccess.getInstance(
							getParent()).TryProduct(product.getString("id")),
							new ResponseListener() {

								@Override
								public void onResponseReceivedSuccess(
										InputStream inputStream) {
									String content = "";
									try {
										content = OkhttpClientServerFactory
												.getJsonFromInputStream(
														inputStream);
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									JSONObject object = null;
									try {
										object = new JSONObject(content);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									Message msgToHandler = new Message();
									msgToHandler.obj = object;
									msgToHandler.what = 1;
									handler_try_product
											.sendMessage(msgToHandler);
								}

								@Override
								public void onResponseReceivedError(
										String responseCode) {
									Message msg = new Message();
									msg.obj = responseCode;
									inter_error.sendMessage(msg);
								}
							});

				} else if (product.getInt("is-auto-renewed") == 1) {
					Toast.makeText(getParent(), "is-auto-renewed",
							Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DialogHelper.showErrorWindow(getParent(),
					getString(R.string.error_connection),
					getString(R.string.dialog_button_close));
		}

	}

	/**
	 * On success the returned product fields are merged, the buttons refreshed, an update check
	 * started and the screen closed. An expired token is cleared and the try button clicked again
	 * after the expired dialog; other errors show the server description.
	 */
	public Handler handler_try_product = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			stopProgressDialog();
			if (msg.what == 1) {
				JSONObject item = (JSONObject) msg.obj;
				if (CatalogContainer.wasSuccessful(item)) {
					try {
						JSONObject prod = item.getJSONObject("product");
						JSONArray keys = prod.names();
						for (int i = 0; i < keys.length(); i++) {
							product.put(keys.getString(i), prod.get(keys.getString(i)));
						}
						set_available_buttons();

						startCheckUpdates();
						finish();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {

					try {
						if (item.getJSONObject("error").getString("type")
								.equals("authen-token-expired")) {
							AccountClass.getInstance(getParent()).setAuthen_token(
									"");
							DialogHelper
									.showErrorAuthenTokenExpired(
											getString(R.string.catalog_title_Authentication_Expired),
											getString(R.string.catalog_msg_Please_login_again),
											getParent(), handlerOnShowErrorBay);
							findViewById(R.id.tryy).performClick();
						} else {
							DialogHelper
									.showErrorWindow(
											getParent(),
											getString(R.string.error_try_product)
													+ item.getJSONObject(
															"error")
															.getString(
																	"description"),
											getString(R.string.dialog_button_close));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Uses the server date when known, otherwise the device clock. Three days left gives the
	 * expires-in text followed by 3 and days; zero or fewer gives the expired text.
	 */
	private String getTrialExpiriesDays(Date subscriptionEnd) {
		Date date = ApplicationPDB.getInstance(getParent()).getServerDate();
		if (date == null) {
			date = new Date();
		}
		int mDuration = getDaysDistenition(date, subscriptionEnd);
		if (mDuration <= 0) {
			return getString(R.string.catalog_button_Trial_expired);
		} else {
			return getString(R.string.catalog_button_Trial_expires_in) + " "
					+ mDuration + " days";
		}
	}

	/**
	 * True only when the key holds the integer 1; a missing or non-numeric key is logged and gives
	 * false.
	 */
	private boolean getState(String string) {
		try {
			return product.getInt(string) == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isLicenesFinish(Date end) {
		Date date = ApplicationPDB.getInstance(getParent()).getServerDate();
		if (date == null) {
			date = new Date();
		}
		int mDuration = getDaysDistenition(date, end);
		return (mDuration <= 0);
	}

	/**
	 * Parses UTC-style timestamps with a literal Z; TimeZone.getTimeZone returns GMT for an ID it
	 * does not recognise, so times are read as GMT. An unparsable string returns the current time.
	 */
	private Date getDate(String stringDate) {

		Log.v(FMSApplication.APP_LOG_TAG, "getDate: " + stringDate);
		Date returnDate = new Date();

		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("Z"));
		Log.v(FMSApplication.APP_LOG_TAG, "getDate:returnDate: " + returnDate.toString());
		try {

			returnDate = format.parse(stringDate);
		} catch (ParseException e) {
			Log.i(FMSApplication.APP_LOG_TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}
		Log.v(FMSApplication.APP_LOG_TAG, "getDate:returnDate: " + returnDate.toString());
		return returnDate;
	}

	/**
	 * The chosen name is looked up among the catalog categories, where the last matching entry
	 * wins, and an empty id is sent if none matches.
	 */
	private void showRelatedCategory() {
		String[] items = new String[rel_categories.size()];
		for (int i = 0; i < rel_categories.size(); i++) {
			items[i] = rel_categories.get(i).toString();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(R.string.product_button_Related_Categories);
		final String[] dialog_items = items;
		builder.setItems(dialog_items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Get Related category id
				String Category_id = "";
				JSONObject items;
				try {
					JSONArray categories_array = (JSONArray) cat.getJSONArray("categories");
					
					for (int i = 0; i < categories_array.length(); i++) {

						items = categories_array.getJSONObject(i);
						if (items.get("name").equals(dialog_items[which])) {
							Category_id = (String) items.getString("id");
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				Intent intent = new Intent(DetailBayActivity.this,
						CatalogProductActivity.class);

				intent.putExtra("CategoryID", Category_id);
				intent.putExtra("name_category", dialog_items[which]);
				startActivity(intent);
			}

		});
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Remembers the requested state in Autorenew for the result and login handlers, then either
	 * opens the login window when there is no token or shows the confirmation dialog.
	 */
	public void AutoRenewProduct(boolean auto) {
		Log.v(FMSApplication.APP_LOG_TAG, "AutoRenewProduct: " + auto);
		Autorenew = auto;

		if (AccountClass.getInstance(getParent()).getAuthen_token().equals("")) {
			showProgressDialogLoading();
			DialogHelper.showAuthenticateWindow(getParent(),
					AccountClass.getInstance(getParent()).getEmail(),
					handlerAuthenticateForRenew, dialog_back_pressed, null,
					inter_error);
		} else {
			showDialogAutoRenew(Autorenew);

		}

	}

	public void showDialogAutoRenew(boolean auto) {
		autoRenew = auto;
		DialogHelper.ShowMessageWindowAutoRenew(getParent(), auto,
				AutorenewClick);
	}

	/**
	 * Selects 0 when is-auto-renewed is 1, otherwise 1, with change_spinner_state cleared around
	 * the setSelection calls.
	 */
	private void setAutoRenewState() {
		stopProgressDialog();
		change_spinner_state = false;

		Spinner spinner = (Spinner) findViewById(R.id.spinnerAutorenew);
		if (getState("is-auto-renewed")) {
			spinner.setSelection(0);
		} else {
			spinner.setSelection(1);
		}
		change_spinner_state = true;
	}

	/**
	 * Returns whole days from start to end plus one, or -1 when end is not later than start. End
	 * 36 hours after start gives 129600000 ms, which divides to 1, so 2 is returned; end 1 ms
	 * after start gives 1.
	 */
	private static int getDaysDistenition(Date avaliableStartDate,
			Date avaliableEndDate) {
		// in milliseconds
		long diff = -(avaliableStartDate.getTime() - avaliableEndDate.getTime());
		long diffDays = diff / (24 * 60 * 60 * 1000);

		return diff > 0 ? ((int) diffDays) + 1 : -1;
	}
}

/*
 * Runs an account screen inside the preference UI: the user logs in or creates an account, then
 * sees and edits billing and contact details. Button clicks first ask the target config whether
 * the network is reachable. The answer arrives on a Handler, which starts validation and then a
 * request. Each request listener parses the reply into JSON and sends it as a Message to a
 * matching Handler, which updates the views. A successful login stores the token in AccountClass
 * and then loads the contact info. That JSON is kept in AccountClass too, and the country and
 * state spinner adapters read their lists from it. A progress dialog is shown before each chain of
 * calls and is hidden by whichever handler ends that chain.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.catalog.CatalogContainer;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.OkhttpNetProccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail fragment with two views: a login/create form, and billing rows shown once a token exists.
 */
public class AccountFragment extends DetailsFragment {

	private View contentView;
	private EditText accountId;
	private EditText password;
	private EditText verifyPassword;
	private EditText creditCardNumberStr;
	private EditText expYearDataStr;
	private EditText expMonthDataStr;
	private EditText securityCodeStr;
	private EditText FNname;
	private EditText addres1Str;
	private EditText addres2Str;
	private EditText city;
	private EditText zippostalCodeStr;
	/**
	 * True means login mode and false means create-account mode. The ExistAccButton flips it, and
	 * log-out forces it back to true.
	 */
	private boolean existentAccount = true;
	/**
	 * Created in onCreateView. Each request chain shows it first and expects the last handler in
	 * that chain to hide or cancel it.
	 */
	private ProgressDialog dialogprogress = null;
	/**
	 * Set to true once a newly created account starts its automatic login. Set back to false
	 * whenever create-mode validation runs.
	 */
	public boolean firstLogin = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a parent container, no view is built. Every other method reads contentView, so
		// they all depend on this returning a layout.
		if (container == null) {
			return null;
		}

		contentView = inflater.inflate(R.layout.lancher_account_layout,
				container, false);
		// Focus goes to the root layout so that no text field holds focus when the screen opens.
		contentView.setFocusableInTouchMode(true);
		contentView.requestFocus();

		dialogprogress = new ProgressDialog(getActivity());
		// The user can dismiss the dialog with back while a request is still running.
		dialogprogress.setCancelable(true);
		dialogprogress.setMessage(getString(R.string.dialog_loading));

		accountId = (EditText) contentView.findViewById(R.id.AccountEdit);
		password = (EditText) contentView.findViewById(R.id.PasswordEdit);
		verifyPassword = (EditText) contentView.findViewById(R.id.VerifyEdit);

		creditCardNumberStr = (EditText) contentView
				.findViewById(R.id.CardNumberEdit);
		FNname = (EditText) contentView.findViewById(R.id.NameEdit);
		expMonthDataStr = (EditText) contentView.findViewById(R.id.ExpMonthEdit);
		expYearDataStr = (EditText) contentView.findViewById(R.id.ExpYearEdit);
		securityCodeStr = (EditText) contentView
				.findViewById(R.id.SecurityCodeEdit);
		addres1Str = (EditText) contentView.findViewById(R.id.AddresEdit);
		addres2Str = (EditText) contentView.findViewById(R.id.Addres2Edit);
		city = (EditText) contentView.findViewById(R.id.CityEdit);
		// The spinners are declared further down the class but are bound here together with the
		// other fields.
		sCountry = (Spinner) contentView.findViewById(R.id.spinnerCountry);
		sState = (Spinner) contentView.findViewById(R.id.spinnerState);
		zippostalCodeStr = (EditText) contentView
				.findViewById(R.id.ZipPostalEdit);

		Button existButton = (Button) contentView
				.findViewById(R.id.ExistAccButton);

		existButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Switches between login and create mode, then refreshes the labels and the
				// confirm-password row to match.
				existentAccount = !existentAccount;
				setButonState();

			}
		});

		contentView.findViewById(R.id.BillingButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is shown before validation runs. On empty fields,
						// UpdateAccountInfo hides it again itself.
						dialogprogress.show();
						UpdateAccountInfo();
					}
				});

		contentView.findViewById(R.id.ButtonLogOut).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Log-out restores the login form. It re-enables the account field, which
						// handlerGetAccountInfo disabled. It clears the token and email so that
						// onActivityCreated does not reload the billing view next time.
						existentAccount = true;
						accountId.setEnabled(true);
						accountId.setClickable(true);
						accountId.setFocusable(true);
						accountId.setFocusableInTouchMode(true);

						(((LinearLayout) contentView
								.findViewById(R.id.RelativeLayoutLogin)))
								.setVisibility(View.VISIBLE);
						(((LinearLayout) contentView
								.findViewById(R.id.CreditBillingRows)))
								.setVisibility(View.GONE);
						setButonState();
						AccountClass.getInstance(getActivity())
								.setAuthen_token("");
						AccountClass.getInstance(getActivity()).setEmail("");

					}
				});

		// Assigned after the listeners are set, so the screen first opens in create mode when
		// setButonState runs in onActivityCreated.
		existentAccount = false;

		return contentView;
	}

	/**
	 * Called from showError when the token is expired or the credentials are bad. It shows the
	 * login rows again (0 is View.VISIBLE, 8 is View.GONE) and leaves existentAccount as it is.
	 */
	public void setFirstLoadInfo() {
		accountId.setEnabled(true);
		accountId.setClickable(true);
		accountId.setFocusable(true);
		accountId.setFocusableInTouchMode(true);

		((LinearLayout) contentView.findViewById(R.id.RelativeLayoutLogin))
				.setVisibility(0);
		((LinearLayout) contentView.findViewById(R.id.CreditBillingRows))
				.setVisibility(8);
		setButonState();
	}

	/**
	 * Applies the current mode to the UI. Login mode hides the confirm row; create mode shows it.
	 * The confirm field is cleared on every call, so a typed confirmation never carries over into
	 * the other mode.
	 */
	private void setButonState() {
		Button existButton = (Button) contentView
				.findViewById(R.id.ExistAccButton);
		Button createButton = (Button) contentView
				.findViewById(R.id.CreateLogin);
		View vierifyRow = contentView.findViewById(R.id.VerifyRow);
		verifyPassword.setText("");
		if (existentAccount) {
			existButton.setText(getString(R.string.account_lable_I_Need_an_Account));
			createButton.setText(getString(R.string.account_lable_Login));
			((TextView) contentView.findViewById(R.id.AccountHeader))
					.setText(getString(R.string.account_layout_title));
			vierifyRow.setVisibility(View.GONE);

		} else {
			existButton.setText(getString(R.string.account_lable_I_Have_Account));
			createButton.setText(getString(R.string.account_lable_Create_Account));

			((TextView) contentView.findViewById(R.id.AccountHeader))
					.setText(getString(R.string.account_lable_Create_new_Account));
			vierifyRow.setVisibility(View.VISIBLE);

		}
		// Moves focus to the main action button after the labels change.
		createButton.setFocusableInTouchMode(true);
		createButton.requestFocus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must pass "keyEntry" and must be a FragmentActivityPreference; otherwise this
		// cast and lookup fail.
		String keyEntry = getArguments().getString("keyEntry");
		((FragmentActivityPreference) getActivity()).preferenceViewController
				.setFragmentTitle(this, keyEntry);

		setButonState();

		// A stored non-empty token means the user is already signed in. The login rows are skipped
		// and contact info is fetched, and handlerGetAccountInfo later hides the progress dialog.
		if (!AccountClass.getInstance(getActivity()).getAuthen_token()
				.equals("")) {
			EditText accountEdit = (EditText) contentView
					.findViewById(R.id.AccountEdit);
			accountEdit.setClickable(false);

			(((LinearLayout) contentView.findViewById(R.id.RelativeLayoutLogin)))
					.setVisibility(View.GONE);
			(((LinearLayout) contentView.findViewById(R.id.CreditBillingRows)))
					.setVisibility(View.VISIBLE);

			((TextView) contentView.findViewById(R.id.AccountHeader))
					.setText(getString(R.string.account_name));
			dialogprogress.show();
			GetContactInfo();
		}

		Button createButton = (Button) contentView
				.findViewById(R.id.CreateLogin);

		// The main button is wired here, not in onCreateView. Its click hides the keyboard and
		// then starts the connectivity check through LoginCreateClick.
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View buttonV) {

				FMSDevice.hideVirtualKeyboard(buttonV.getContext(), buttonV);

				LoginCreateClick(buttonV);

			}

		});
		createButton.requestFocus();
	}

	public void showErrorWindow(String erroMessage) {

		DialogHelper.showErrorWindow(getActivity(), erroMessage,
				getString(R.string.dialog_button_close));

	}

	/**
	 * Asks the server to reset the password for the given account id. Its UI work is posted
	 * through handlerAuthenticate so it runs on that Handler's thread instead of the listener's.
	 * The click in showError opens the progress dialog, and every branch here hides it.
	 */
	public void resetPasswwordAccount(String accountId) {

		OkhttpClientServerFactory requestFactory = new OkhttpClientServerFactory();
		requestFactory.sendRequest(OkhttpNetProccess.getInstance(getActivity())
				.resetPasswordAccount(accountId), new ResponseListener() {
			@Override
			public void onResponseReceivedSuccess(InputStream response) {

				// If reading the body fails, jsonText stays empty. The JSONObject constructor then
				// throws, and the catch below shows the generic bad-request error.
				String jsonText = "";
				try {
					jsonText = OkhttpClientServerFactory
							.getJsonFromInputStream(response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					final JSONObject json = new JSONObject(jsonText);

					Log.i(FMSApplication.APP_LOG_TAG, "resetPassword account: json:" + json);
					// On success a reset confirmation is shown. Otherwise showError reads the
					// error type and details from the reply.
					if (CatalogContainer.wasSuccessful(json)) {
						handlerAuthenticate.post(new Runnable() {

							@Override
							public void run() {
								DialogHelper.showConfirmReset(getActivity());
								dialogprogress.hide();
							}

						});

					}
					else {

						handlerAuthenticate.post(new Runnable() {

							@Override
							public void run() {
								showError(json);
								dialogprogress.hide();
							}

						});

					}

				}
				catch (JSONException e) {
					e.printStackTrace();
					handlerAuthenticate.post(new Runnable() {

						@Override
						public void run() {
							showError(null);
							dialogprogress.hide();
						}

					});

				}
			}

			@Override
			public void onResponseReceivedError(String erroMessage) {
				final String error = erroMessage;
				handlerAuthenticate.post(new Runnable() {

					@Override
					public void run() {
						DialogHelper.showErrorWindow(getActivity(), error,
								getActivity().getString(
										R.string.activation_button_Close));
						dialogprogress.hide();
					}

				});
			}

		});

	}

	/**
	 * Checks the form before any request is sent. Each failing check shakes the field at fault,
	 * hides the progress dialog and shows a matching message. Only input that passes every check
	 * reaches LogInWithAccount or CreateAccount.
	 */
	public void LoginToSystem() {

		dialogprogress.show();
		Animation shake = AnimationUtils.loadAnimation(getActivity(),
				R.anim.lancher_shake);

		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(accountId.getText().toString());
		boolean matchFound = matcher.matches();
		// Login mode needs an email and a non-empty password. Create mode also needs the confirm
		// field to equal the password.
		if (existentAccount) {

			if (matchFound) {
				if (!password.getText().toString().equals("")) {

					LogInWithAccount(accountId.getText().toString(), password
							.getText().toString());

				}
				else {
					((EditText) contentView.findViewById(R.id.PasswordEdit))
							.startAnimation(shake);

					dialogprogress.hide();
					showErrorWindow(getString(R.string.account_error_incorect_pas));
				}
			}
			else {
				((EditText) contentView.findViewById(R.id.AccountEdit))
						.startAnimation(shake);

				dialogprogress.hide();
				showErrorWindow(getString(R.string.account_error_incorect_mail));
			}
		}

		else {
			firstLogin = false;
			if (matchFound) {
				if (!password.getText().toString().equals("")) {
					// The comparison is exact: "Pass1" against "pass1" fails and shakes both
					// password fields.
					if (password.getText().toString()
							.equals(verifyPassword.getText().toString())) {

						CreateAccount(accountId.getText().toString(), password
								.getText().toString());

					}

					else {
						((EditText) contentView.findViewById(R.id.PasswordEdit))
								.startAnimation(shake);
						((EditText) contentView.findViewById(R.id.VerifyEdit))
								.startAnimation(shake);
						dialogprogress.hide();
						showErrorWindow(getString(R.string.account_error_conf_pas));
					}
				}
				else {
					((EditText) contentView.findViewById(R.id.PasswordEdit))
							.startAnimation(shake);

					dialogprogress.hide();
					showErrorWindow(getString(R.string.account_error_incorect_pas));
				}
			}
			else {
				((EditText) contentView.findViewById(R.id.AccountEdit))
						.startAnimation(shake);

				dialogprogress.hide();
				showErrorWindow(getString(R.string.account_error_incorect_mail));
			}

		}
	}

	/**
	 * Looks the three fields up again by the same ids used in onCreateView. It then hides the soft
	 * keyboard and asks the target config for connectivity, with internetCheckHandler receiving
	 * the reply.
	 */
	public void LoginCreateClick(View button) {
		accountId = (EditText) contentView.findViewById(R.id.AccountEdit);
		password = (EditText) contentView.findViewById(R.id.PasswordEdit);
		verifyPassword = (EditText) contentView.findViewById(R.id.VerifyEdit);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(button.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		dialogprogress.show();

		BaseTargetFactory.getInstance().getTargetConfig()
				.isEvalibleInterNetConnection(internetCheckHandler);

	}

	/**
	 * Shared by every request for transport failures. A message that carries the error string
	 * cancels the progress dialog and shows the generic connection error instead of that string.
	 */
	Handler handler_back_error = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.obj != null) {
				dialogprogress.cancel();
				DialogHelper.showErrorWindow(getActivity(),
						getString(R.string.error_connection),
						getString(R.string.dialog_button_close));

			}
		}
	};

	/**
	 * Connectivity answer for the billing update. arg1 equal to 1 sends the form. Any other value
	 * shows the text carried in obj.
	 */
	Handler internetCheckHandlerSetAccountInfo = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {

				setAcountInfo();

			}
			else {
				dialogprogress.hide();
				DialogHelper.showErrorWindow(getActivity(),
						msg.obj.toString(),
						getString(R.string.activation_button_Close));
			}
		}
	};

	/**
	 * Connectivity answer for login or create. The dialog is hidden here because LoginToSystem
	 * shows it again at its start.
	 */
	Handler internetCheckHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {

				dialogprogress.hide();
				LoginToSystem();
			}
			else {
				dialogprogress.hide();
				DialogHelper.showErrorWindow(getActivity(),
						msg.obj.toString(),
						getString(R.string.dialog_button_close));
			}
		}
	};

	/**
	 * Reply handler for account creation. On success it logs in with the credentials still in the
	 * fields, so the progress dialog stays up through the login and contact-info chain.
	 */
	public final Handler handlerCreateAccount = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.arg1 == 1) {
				LogInWithAccount(accountId.getText().toString(), password
						.getText().toString());
				firstLogin = true;
			}

			else {
				JSONObject json = (JSONObject) msg.obj;
				showError(json);
				dialogprogress.hide();
			}
		}
	};

	/**
	 * Sends the create request. The listener turns the body into JSON and reports arg1 1 on
	 * success. On failure it reports arg1 0 and passes the JSON along, so showError can read the
	 * error type.
	 */
	public void CreateAccount(final String accountID, final String pass) {

		OkhttpClientServerFactory requestFactory = new OkhttpClientServerFactory();
		requestFactory.sendRequest(OkhttpNetProccess.getInstance(getActivity())
				.CreateAccount(accountID, pass), new ResponseListener() {
			@Override
			public void onResponseReceivedSuccess(InputStream response) {

				String jsonText = "";
				try {
					jsonText = OkhttpClientServerFactory
							.getJsonFromInputStream(response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				JSONObject json = null;
				try {
					json = new JSONObject(jsonText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message externalMessage = new Message();
				if (CatalogContainer.wasSuccessful(json)) {

					externalMessage.arg1 = 1;
				}

				else {

					externalMessage.arg1 = 0;
					externalMessage.obj = json;

				}
				handlerCreateAccount.sendMessage(externalMessage);

			}

			@Override
			public void onResponseReceivedError(String erroMessage) {
				Message msg = new Message();
				msg.obj = erroMessage;

				handler_back_error.sendMessage(msg);
			}
		});
	}

	/**
	 * Fetches account details with the token stored in AccountClass. Both outcomes pass the JSON
	 * on, because the success handler needs its "info" and its code tables.
	 */
	public void GetContactInfo() {

		OkhttpClientServerFactory requestFactory = new OkhttpClientServerFactory();

		requestFactory.sendRequest(OkhttpNetProccess
				.getInstance(getActivity()).GetAccountInfo(
						AccountClass.getInstance(getActivity())
								.getAuthen_token()), new ResponseListener() {
			@Override
			public void onResponseReceivedSuccess(InputStream response) {

				String jsonText = "";
				try {
					jsonText = OkhttpClientServerFactory
							.getJsonFromInputStream(response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				JSONObject json = null;
				try {
					json = new JSONObject(jsonText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message externalMessage = new Message();
				if (CatalogContainer.wasSuccessful(json)) {

					externalMessage.arg1 = 1;
					externalMessage.obj = json;

				}

				else {

					externalMessage.arg1 = 0;
					externalMessage.obj = json;

				}
				handlerGetAccountInfo.sendMessage(externalMessage);

			}

			@Override
			public void onResponseReceivedError(String erroMessage) {
				Message msg = new Message();
				msg.obj = erroMessage;

				handler_back_error.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends the credentials. On success the Message carries only the "authen_token" string from
	 * the reply. On failure it carries the whole JSON for showError.
	 */
	public void LogInWithAccount(String accountID, String pass) {

		OkhttpClientServerFactory requestFactory = new OkhttpClientServerFactory();
		requestFactory.sendRequest(OkhttpNetProccess.getInstance(getActivity())
				.AuthenticateAccount(accountID, pass), new ResponseListener() {
			@Override
			public void onResponseReceivedSuccess(InputStream response) {

				String jsonText = "";
				try {
					jsonText = OkhttpClientServerFactory
							.getJsonFromInputStream(response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				JSONObject json = null;
				try {
					json = new JSONObject(jsonText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message externalMessage = new Message();
				if (CatalogContainer.wasSuccessful(json)) {

					externalMessage.arg1 = 1;
					try {
						externalMessage.obj = json.getString("authen_token");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				else {

					externalMessage.arg1 = 0;
					externalMessage.obj = json;

				}
				handlerAuthenticate.sendMessage(externalMessage);

			}

			@Override
			public void onResponseReceivedError(String erroMessage) {
				Message msg = new Message();
				msg.obj = erroMessage;

				handler_back_error.sendMessage(msg);
			}
		});
	}

	/**
	 * Reply handler for login. On success it switches to the billing view and stores the token
	 * before calling GetContactInfo. That order matters because GetContactInfo reads the token
	 * back from AccountClass.
	 */
	public final Handler handlerAuthenticate = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				EditText accountEdit = (EditText) contentView
						.findViewById(R.id.AccountEdit);
				accountEdit.setClickable(false);

				(((LinearLayout) contentView
						.findViewById(R.id.RelativeLayoutLogin)))
						.setVisibility(View.GONE);
				(((LinearLayout) contentView
						.findViewById(R.id.CreditBillingRows)))
						.setVisibility(View.VISIBLE);

				((TextView) contentView.findViewById(R.id.AccountHeader))
						.setText(getString(R.string.account_name));
				AccountClass.getInstance(getActivity()).setAuthen_token(
						msg.obj.toString());
				GetContactInfo();
			}

			else {
				JSONObject json = (JSONObject) msg.obj;
				showError(json);
				dialogprogress.hide();
			}
		}
	};

	/**
	 * Reply handler for contact info. The whole reply is stored in AccountClass first, because the
	 * spinner adapters read "country_codes", "country_names" and "state_names" from it. On failure
	 * the log-out click resets the screen to the login form.
	 */
	public Handler handlerGetAccountInfo = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				JSONObject json = (JSONObject) msg.obj;

				AccountClass.getInstance(getActivity())
						.setAccountObject(json);

				try {
					JSONObject infoAcc = json.getJSONObject("info");

					// Fields are cleared before filling so that values from an earlier load never
					// remain. The card fields are filled only when their keys are present, so
					// absent keys leave them blank.
					accountId.setText("");
					creditCardNumberStr.setText("");
					expYearDataStr.setText("");
					expMonthDataStr.setText("");
					FNname.setText("");
					addres1Str.setText("");
					addres2Str.setText("");
					city.setText("");
					zippostalCodeStr.setText("");

					accountId.setText(infoAcc.getString("account_id"));
					accountId.setEnabled(false);
					accountId.setClickable(false);
					accountId.setFocusable(false);

					if (infoAcc.has("card_number")) {

						creditCardNumberStr.append(infoAcc
								.getString("card_number"));
					}
					if (infoAcc.has("card_exp_year")) {

						expYearDataStr.append(infoAcc
								.getString("card_exp_year"));
					}
					if (infoAcc.has("card_exp_month")) {

						expMonthDataStr.append(infoAcc
								.getString("card_exp_month"));
					}
					// These keys are read without a presence check. If one is missing, getString
					// throws and the rest of the fill is skipped, but the progress dialog is still
					// hidden below.
					FNname.setText(infoAcc.getString("name"));
					addres1Str.setText(infoAcc.getString("address1"));
					addres2Str.setText(infoAcc.getString("address2"));
					city.setText(infoAcc.getString("city"));
					zippostalCodeStr.append(infoAcc.getString("zip_code"));

					SetCountrySpinnerAdapter(infoAcc
							.getString("country_code"));
					// SelectedState must be set before SetStateSpinnerAdapter runs, because that
					// method preselects from it.
					SelectedState = infoAcc.getString("state_code");
					SetStateSpinnerAdapter();

				}

				catch (JSONException e) {
					e.printStackTrace();
				}

				dialogprogress.hide();

			}

			else {
				JSONObject json = (JSONObject) msg.obj;

				dialogprogress.hide();
				showError(json);
				contentView.findViewById(R.id.ButtonLogOut).performClick();
			}
		}
	};

	/**
	 * Reply handler for the billing update. Success shows a toast; failure goes through showError.
	 */
	public final Handler handlerUpdateAcountInfo = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {

				dialogprogress.hide();
				Toast.makeText(getActivity(),
						getString(R.string.dialog_updating_succes),
						Toast.LENGTH_LONG).show();

			}

			else {
				JSONObject json = (JSONObject) msg.obj;
				showError(json);
				dialogprogress.hide();

			}
		}
	};

	/**
	 * The progress dialog is already shown by the BillingButton click. Only a failed field check
	 * hides it here.
	 */
	public void UpdateAccountInfo() {
		// Check is internet is accessible
		if (isRequaredFieldsNotEmpty()) {
			BaseTargetFactory.getInstance().getTargetConfig()
					.isEvalibleInterNetConnection(internetCheckHandlerSetAccountInfo);

		}
		else {

			dialogprogress.hide();
			DialogHelper.showErrorWindow(getActivity(),
					getString(R.string.account_error_empty_filds),
					getString(R.string.dialog_button_ok));
		}

	}

	protected Boolean isRequaredFieldsNotEmpty() {

		return !creditCardNumberStr.getText().toString().equals("")
				&& !expYearDataStr.getText().toString().equals("") &&

				!expMonthDataStr.getText().toString().equals("")
				&& !securityCodeStr.getText().toString().equals("")

				&& !FNname.getText().toString().equals("")

				&& !addres1Str.getText().toString().equals("")

				&& !city.getText().toString().equals("")

				&& !zippostalCodeStr.getText().toString().equals("");

	}

	/**
	 * Reads the country and state codes at the spinners' selected positions, so both adapters must
	 * already be set by a contact-info load.
	 */
	public void setAcountInfo() {

		String conrtyCode = ((CantryAdapter) sCountry.getAdapter())
				.getConrtyCode(sCountry.getSelectedItemPosition());
		String stateCode = ((StateAdapter) sState.getAdapter())
				.getConrtyCode(sState.getSelectedItemPosition());

		// A country without states gives a state adapter whose only entry is the placeholder text.
		// That text is swapped for an empty code so it is never sent as a state.
		if (stateCode.equals(getString(R.string.account_not_need_for_contr))) {
			stateCode = "";
		}

		OkhttpClientServerFactory requestFactory = new OkhttpClientServerFactory();
		requestFactory
				.sendRequest(
						OkhttpNetProccess.getInstance(getActivity())
								.UpdateAccountInfo(
										FNname.getText().toString(),
										addres1Str.getText().toString(),
										addres2Str.getText().toString(), city
												.getText().toString(),
										zippostalCodeStr.getText().toString(),
										creditCardNumberStr.getText()
												.toString(), expYearDataStr
												.getText().toString(),
										expMonthDataStr.getText().toString(),
										securityCodeStr.getText().toString(),
										conrtyCode, stateCode),
						new ResponseListener() {
							@Override
							public void onResponseReceivedSuccess(
									InputStream response) {

								String jsonText = "";
								try {
									jsonText = OkhttpClientServerFactory
											.getJsonFromInputStream(response);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								JSONObject json = null;
								try {
									json = new JSONObject(jsonText);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Message externalMessage = new Message();
								if (CatalogContainer.wasSuccessful(json)) {

									externalMessage.arg1 = 1;

								}

								else {

									externalMessage.arg1 = 0;
									externalMessage.obj = json;

								}

								handlerUpdateAcountInfo
										.sendMessage(externalMessage);

							}

							@Override
							public void onResponseReceivedError(
									String erroMessage) {
								Message msg = new Message();
								msg.obj = erroMessage;

								handler_back_error.sendMessage(msg);
							}
						});
	}

	/**
	 * Sorts a failed reply by "error"."type". A null reply shows a generic error. An expired token
	 * clears the token and returns to the login form. Bad credentials do the same and also offer a
	 * reset dialog. Any other type shows "details". If "error" or its keys are missing, the
	 * exception is only logged and no dialog appears.
	 */
	public void showError(JSONObject json) {
		try {
			if (json == null) {
				DialogHelper.showErrorWindow(getActivity(),
						getString(R.string.dialog_bad_request),
						getString(R.string.dialog_button_close));

			}
			else

				if (json.getJSONObject("error").getString("type")
						.equals("authen-token-expired")) {
					AccountClass.getInstance(getActivity()).setAuthen_token("");
					setFirstLoadInfo();

				}
				else if (json.getJSONObject("error").getString("type")
						.equals("bad-credentials")) {
					AccountClass.getInstance(getActivity()).setAuthen_token("");
					setFirstLoadInfo();
					View.OnClickListener onClickListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The reset uses whatever account id is in the field when the user
							// taps reset. The dialog shown next is hidden by the reset reply.
							resetPasswwordAccount(accountId.getText().toString());
							dialogprogress.show();

						}
					};
					DialogHelper.showErrorAuthenticateReset(getActivity(), onClickListener);
				}
				else {
					DialogHelper.showErrorWindow(getActivity(), json
							.getJSONObject("error").getString("details"),
							getString(R.string.dialog_button_close));
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private Spinner sCountry = null;
	private Spinner sState = null;
	/**
	 * State code to preselect, taken from the loaded info and used each time the state list is
	 * rebuilt.
	 */
	String SelectedState;

	/**
	 * Builds the country list from the stored account JSON and selects the given code when it is
	 * non-empty. The listener is attached after the selection, and each later selection rebuilds
	 * the state list for the new country.
	 */
	public void SetCountrySpinnerAdapter(String selectCountry) {
		CantryAdapter spinnerArrayAdapter = null;
		try {
			spinnerArrayAdapter = new CantryAdapter(getActivity(),
					AccountClass.getInstance(getActivity()).getAccountObject()
							.getJSONArray("country_codes"),
							AccountClass.getInstance(getActivity())
									.getAccountObject()
									.getJSONObject("country_names")
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sCountry.setAdapter(spinnerArrayAdapter);

		if (!selectCountry.equals("")) {

			sCountry.setSelection(spinnerArrayAdapter
					.getPositionByName(selectCountry));
		}

		sCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SetStateSpinnerAdapter();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Rebuilds the state spinner for the selected country. "state_names" maps a country code to an
	 * object of state code to state name. If the country has an entry, its codes become the list.
	 * If not, a single placeholder entry is shown and the spinner is made unclickable.
	 */
	public void SetStateSpinnerAdapter() {

		String conrtyCode = ((CantryAdapter) sCountry.getAdapter())
				.getConrtyCode(sCountry.getSelectedItemPosition());

		try {
			JSONObject jsonObj = AccountClass.getInstance(getActivity())
					.getAccountObject().getJSONObject("state_names");
			if (jsonObj.has(conrtyCode)) {
				sState.setClickable(true);
				jsonObj = jsonObj.getJSONObject(conrtyCode);
				JSONArray arrayState = jsonObj.names();

				StateAdapter spinnerArrayAdapter = new StateAdapter(
						getActivity(), arrayState, jsonObj);
				sState.setAdapter(spinnerArrayAdapter);

				if (!SelectedState.equals("")) {

					sState.setSelection(spinnerArrayAdapter
							.getPositionByName(SelectedState));

				}
			}
			else {

				StateAdapter spinnerArrayAdapter = new StateAdapter(
						getActivity(), new JSONArray(), null);
				sState.setAdapter(spinnerArrayAdapter);
				sState.setClickable(false);

			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Spinner adapter whose entries are codes, with display names looked up in the names object.
	 * getItem returns the position, not data, so callers map positions to codes through
	 * getConrtyCode.
	 */
	private static class StateAdapter extends BaseAdapter {
		private JSONArray arrayCantry;
		private JSONObject countresObj;

		public StateAdapter(Context contex, JSONArray cantry, JSONObject country) {

			// An empty code list is replaced by one placeholder string. The spinner therefore
			// always has at least one entry, and setAcountInfo can recognise that entry.
			if (cantry.length() == 0) {
				ArrayList<String> stingArray = new ArrayList<String>();
				stingArray.add(contex.getResources().getString(
						R.string.account_not_need_for_contr));
				cantry = new JSONArray(stingArray);
			}
			arrayCantry = cantry;
			countresObj = country;
			// Sorting happens in the constructor, so positions match the sorted order from the
			// first render.
			sort();
		}

		@Override
		public int getCount() {

			return arrayCantry.length();
		}

		@Override
		public Object getItem(int pos) {
			return pos;

		}

		@Override
		public long getItemId(int pos) {

			return pos;
		}

		/**
		 * Returns the code at the position, or an empty string when the position is out of range,
		 * after logging the exception.
		 */
		public String getConrtyCode(int position) {
			String contryCode = "";
			try {
				contryCode = arrayCantry.getString(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return contryCode;
		}

		/**
		 * Linear search for an exact code match. Returns -1 when the code is not in the list.
		 */
		public int getPositionByName(String nameElem) {

			for (int i = 0; i < arrayCantry.length(); i++) {
				try {
					if (nameElem.equals(arrayCantry.getString(i))) {
						return i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return -1;

		}

		@Override
		public View getView(int position, View view,
				android.view.ViewGroup parent) {

			if (view == null) {
				view = new TextView(parent.getContext());

			}
			String name = null;
			((TextView) view).setTextColor(Color.BLACK);
			((TextView) view).setTextSize(14.0f);

			// A null names object means placeholder mode, and the placeholder text is shown
			// whatever the position.
			if (countresObj != null) {
				try {
					name = countresObj.getString(arrayCantry.getString(position));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((TextView) view).setText(name);
			}
			else {
				((TextView) view).setText(parent.getContext().getString(
						R.string.account_not_need_for_contr));
			}

			return view;
		}

		/**
		 * Bubble sort of the codes, in place and case-insensitive. The array is reordered by code,
		 * not by displayed name. A pass with no swaps stops early. For example, ["b","A","c"]
		 * swaps to ["A","b","c"] in the first pass, and the second pass finds no swaps and ends.
		 */
		public void sort() {
			int count = arrayCantry.length() - 1;
			boolean noSwaps = true;
			String temp;

			for (int i = count; i > 0; i--) {
				noSwaps = true;
				for (int j = 0; j < i; j++) {
					try {
						temp = arrayCantry.getString(j);
						String nameNext = arrayCantry.getString(j + 1);
						if (temp.compareToIgnoreCase(nameNext) > 0) {

							arrayCantry.put(j, nameNext);
							arrayCantry.put((j + 1), temp);
							noSwaps = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (noSwaps) {
					break;
				}

			}
		}

	}

	/**
	 * Country spinner adapter that keeps the server's order, with no sorting. Each entry is a code
	 * mapped to a display name in the names object.
	 */
	private static class CantryAdapter extends BaseAdapter {
		private JSONArray arrayCantry;
		private JSONObject countresObj;

		public CantryAdapter(Context contex, JSONArray cantry, JSONObject country) {

			arrayCantry = cantry;
			countresObj = country;
		}

		@Override
		public int getCount() {
			return arrayCantry.length();
		}

		@Override
		public Object getItem(int pos) {
			return pos;

		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * The int position is autoboxed. If nothing is selected, the position is -1, the lookup
		 * throws, and an empty string is returned.
		 */
		public String getConrtyCode(Integer position) {
			String contryCode = "";
			try {
				contryCode = arrayCantry.getString(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return contryCode;
		}

		public int getPositionByName(String nameElem) {

			for (int i = 0; i < arrayCantry.length(); i++) {
				try {
					if (nameElem.equals(arrayCantry.getString(i))) {
						return i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return -1;

		}

		@Override
		public View getView(int position, View view,
				android.view.ViewGroup parent) {
			String name = "";
			if (view == null) {
				view = new TextView(parent.getContext());

			}
			try {
				String contryCode = arrayCantry.getString(position);
				// An entry whose string form is "null" is shown as the "select country" prompt
				// instead of being looked up.
				if (!contryCode.equals("null")) {
					name = countresObj.getString(contryCode);
				}
				else {
					name = parent.getContext().getString(
							R.string.account_select_contr);
				}
				((TextView) view).setTextSize(16.0f);
				((TextView) view).setTextColor(Color.BLACK);
				((TextView) view).setText(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

	}

	/**
	 * Builds a dialog listing state names from "state_names" under the literal key used here,
	 * through the unsorted CantryAdapter. No item click listener is passed, and nothing is shown
	 * if that key is absent.
	 */
	public void StateEDitOnClick(View view) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setTitle(getString(R.string.account_countries));
		try {
			JSONObject jsonObj = AccountClass.getInstance(getActivity())
					.getAccountObject().getJSONObject("state_names");
			if (jsonObj.has("")) {
				jsonObj = jsonObj.getJSONObject("");
				JSONArray arrayState = jsonObj.names();
				CantryAdapter spinnerArrayAdapter = new CantryAdapter(
						getActivity(), arrayState, jsonObj);
				dialogBuilder.setAdapter(spinnerArrayAdapter, null);
				AlertDialog alert = dialogBuilder.create();
				alert.show();

			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

}

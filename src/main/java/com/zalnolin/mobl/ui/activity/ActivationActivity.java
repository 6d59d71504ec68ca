/*
 * Collects a 16-character activation key from an on-screen keypad, shows it as two groups of eight
 * joined by a dash, and submits it through CatalogContainer.buyProductBySerial. The keypad and
 * delete listeners share the typing state in currentSymbol and isIncomplite, and setButonSendState
 * turns that state into the submit button's clickability and label. Submitting needs a stored
 * authentication token, or a target that does not allow accounts; otherwise the login dialog runs
 * first and its handler clicks submit again. Replies arrive in Handler fields that reset the
 * keypad, merge the returned product into the local catalog, or show errors.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.catalog.CatalogContainer;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.Work_Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends BaseChildActivity{
	
	/**
	 * Number of key characters typed so far, from 0 to 16; the dash is not counted.
	 */
	public int currentSymbol = 0;
	private TextView textViewKey;
	
	
	/**
	 * Runs after the token-expired dialog. Clearing the token first means the re-click of submit
	 * opens the login dialog instead of resending the key, when accounts are allowed.
	 */
	public Handler handlerOnShowErrorSubScript = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			AccountClass.getInstance(getParent()).setAuthen_token("");
			ActivationActivity.this.findViewById(R.id.ButtonIncompliteKey1).performClick();
		};
	};
	
	Handler handlerRunUpdates = new Handler(){
		public void handleMessage(Message message) {
			((LancherTabActivity)getParent().getParent()).startUpdateActivity(1);
			finish();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lancher_activation_layout);
		dialogprogress = new ProgressDialog(getParent());
		dialogprogress.setCancelable(true);
		dialogprogress.setMessage(getString(R.string.dialog_msg_load));
		
		isIncomplite = true;
		
		textViewKey = (TextView) findViewById(R.id.TextViewKey);
		Log.e(FMSApplication.APP_LOG_TAG, "activation activity: true");
		// A key passed in the intent is used only if it has exactly 16 characters once dashes are
		// removed; "ABCD-EFGH-IJKL-MNOP" becomes "ABCDEFGH-IJKLMNOP" and counts as complete. Any
		// other length leaves the view's text and the zero count untouched.
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("activationKey")){	
			String serial = getIntent().getExtras().getString("activationKey").replace("-", "");
			Log.e(FMSApplication.APP_LOG_TAG, "activation key received");
			if(serial.length() == 16){
				String serialTemp = serial.substring(0, 8) + "-";
				serialTemp += serial.substring(8);
				
				isIncomplite = false;
				
				currentSymbol = 16;
				textViewKey.setText(serialTemp);
			}
		}
		
		setButtonsListner();
		
	}
	
	public void setButtonsListner()
	{
		// Each child of ButtonsContainer is treated as a row, and each child of a row as a keypad
		// button, so both levels must hold those types or the casts fail.
		ViewGroup containerButtons = (ViewGroup)findViewById(R.id.ButtonsContainer);
		for (int i = 0; i < containerButtons.getChildCount(); i++) 
		{
			ViewGroup containerButtonsItem = (ViewGroup)containerButtons.getChildAt(i);
			for (int j = 0; j < containerButtonsItem.getChildCount(); j++) 
			{
				containerButtonsItem.getChildAt(j).setOnClickListener(oncliclButtons);
			}
		}
		
		findViewById(R.id.ButtonDelete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deleting at zero does nothing. Going down to 8 removes two characters,
						// the ninth symbol and the dash, so "12345678-9" becomes "12345678". Going
						// down to 0 restores the default key text instead of trimming.
						if(currentSymbol > 0){
							currentSymbol--;
							
							String serialKey = textViewKey.getText().toString();
							if(currentSymbol == 0){
								serialKey = getString(R.string.activation_default_key);
							} else if(currentSymbol == 8){
								serialKey = serialKey.substring(0, serialKey.length()-2);
							} else {
								serialKey = serialKey.substring(0, serialKey.length()-1);
							}
							
							textViewKey.setText(serialKey);
							
							if(currentSymbol == 16){
								isIncomplite = false;
							}
							else{
								isIncomplite = true;
							}
							
							setButonSendState();
						}
					}
				});
		findViewById(R.id.ButtonIncompliteKey1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The token may still be empty here; after a successful login the
						// authentication handler stores a token and clicks this button again,
						// which then takes the submit branch.
						if(AccountClass.getInstance(getParent()).getAuthen_token().length() > 0 || !BaseTargetFactory.getInstance().getTargetConfig().isAllowAccountInSystem()){
							dialogprogress.show();
							CatalogContainer.getInstance(getParent()).buyProductBySerial(textViewKey.getText().toString(), getResposeOnBuyBySerial);
						}else{
							DialogHelper.showAuthenticateWindow(getParent(), AccountClass.getInstance(getParent()).getEmail(), getResposeOnAuthenticate, null, null, null);
						}
						
					}
				});
		
	}
	
	Handler getResposeOnAuthenticate = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// When arg1 is 1, obj holds the new token; when arg1 is 0, obj is a JSON error whose
			// error.details text is shown. A null obj is ignored and leaves the progress dialog as
			// it was.
			if(msg.obj != null){
				if(msg.arg1 == 1){
					AccountClass.getInstance(getParent()).setAuthen_token(msg.obj.toString());					
					dialogprogress.show();
					findViewById(R.id.ButtonIncompliteKey1).performClick();
				}
				else if(msg.arg1 == 0){
					JSONObject error = (JSONObject)msg.obj;
					try 
					{
						DialogHelper.showErrorWindow(getParent(), error.getJSONObject("error").getString("details"),
								getString(R.string.dialog_button_close));
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
					dialogprogress.hide();
				}
			}
		};
	};
	
	
	Handler getResposeOnBuyBySerial = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			dialogprogress.hide();
			if(msg.obj != null){
				JSONObject result = (JSONObject)msg.obj;
				if ( CatalogContainer.wasSuccessful(result)) {
					
					textViewKey.setText(R.string.activation_default_key);
					currentSymbol = 0;
					isIncomplite = true;
					setButonSendState();
					
					try 
					{
						JSONObject updatedproduct = result.getJSONObject("product");
						
						// Every field of the returned product overwrites the same field of the
						// local product with the matching pdav-uniqueid. If no local product is
						// found, nothing is merged, but the success dialog still shows.
						JSONArray keys = updatedproduct.names();
					    if(CatalogContainer.getInstance(getParent()) != null){
					    	JSONObject product = Work_Json.getProductById(updatedproduct.getString("pdav-uniqueid"));
				    		if(product != null){
				    			for(int k = 0; k < keys.length(); k++){
				    				product.put(keys.getString(k), updatedproduct.get(keys.getString(k)));
				    			}
				    		}
				    	}
						
						DialogHelper.showSucesesBay(getParent(),handlerRunUpdates);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}else {
					try
					{
						Log.e(FMSApplication.APP_LOG_TAG, "Error on Authenticate: " + result);
						// An expired token leads to a dialog whose handler clears the token and
						// retries submit. Any other error type gets a generic purchase error, and
						// a reply without error.type throws here and shows no dialog.
						if(result.getJSONObject("error").getString("type").equals("authen-token-expired")){
							DialogHelper.showErrorAuthenTokenExpired(getString(R.string.catalog_title_Authentication_Expired), 
									getString(R.string.catalog_msg_Please_login_again), getParent(), handlerOnShowErrorSubScript);
						}
						else
						{
							DialogHelper.showErrorWindow(getParent(), getString(R.string.dialog_msg_problem_Purchase), getString(R.string.dialog_button_close));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	@Override
	protected void onStart()
	{
		super.onStart();
		setButonSendState();
	}
	
	
	private ProgressDialog dialogprogress = null;
	
	@Override
	public void onBackPressed() {
		dialogprogress.dismiss();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		dialogprogress.dismiss();
		super.onDestroy();
	}
	
	private boolean isIncomplite = true;
	private void setButonSendState(){
		Button b = (Button) findViewById(R.id.ButtonIncompliteKey1);
		if(b != null){
			if(isIncomplite){
				b.setClickable(false);
				b.setText(R.string.activation_button_Incomplete_Key);
			}
			else{
				b.setClickable(true);
				b.setText(R.string.activation_button_Submit_Subscription_Key);
			}
		}
	}
	
	/**
	 * Appends the trimmed label of the pressed button. The first symbol replaces the default text
	 * and the ninth is preceded by a dash, so 16 presses give eight symbols, a dash and eight
	 * more. Presses past 16 are ignored.
	 */
	public View.OnClickListener oncliclButtons = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(currentSymbol>=16){
				return;
			}
			String symbol = ((Button)v).getText().toString().trim();
			currentSymbol++;
			
			String serialKey = textViewKey.getText().toString();
			if(currentSymbol == 1){
				serialKey = "";
			}
			textViewKey.setText((currentSymbol==9?serialKey+"-":serialKey)  +symbol);
			
			if(currentSymbol == 16){
				isIncomplite = false;
			}
			else{
				isIncomplite = true;
			}
			
			setButonSendState();
		}
	};

}

/*
 * Builds and shows the app's modal prompts: purchase, exit, update and server-change
 * confirmations, a login box, error and retry windows, and an HTML viewer. Some methods inflate an
 * Android Dialog from layouts that share the ids dialog_error_msg, dialog_Button_yes,
 * dialog_Button_no and dialog_Button_close. Others build an FMSAlertController, add actions and
 * show it. Results go back to the caller as Handler messages whose what value encodes the choice,
 * as listener calls, or as the returned dialog or controller. Every method is static, and the only
 * shared state is the flag that stops the update prompt from being shown twice.
 */
package com.zalnolin.mobl.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.DialogActivity;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import org.jetbrains.annotations.NotNull;

public class DialogHelper {

	/**
	 * Set true by the update prompt's show listener and false by its dismiss listener. While it is
	 * true, showPromptAvalibleUpdatesFromService builds its dialog but skips show(). Being static,
	 * it is shared by every caller and context.
	 */
	private static boolean			isShowPromptAvalibleUpdatesDialog	= false;

	/**
	 * Show Message after purchase complite in store.
	 * 
	 * @param mContext
	 * @param PurcaseComplite
	 */
	public static void ShowMessagePurcaseComplite(final Context mContext, final Handler PurcaseComplite)
	{
		// Uses the two-button layout and relabels only the yes button to OK, so the no button
		// keeps whatever text the layout gives it.
		final Dialog dialog_purchase_complite = new Dialog(mContext, R.style.DialogStyle);
		dialog_purchase_complite.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_purchase_complite.setContentView(R.layout.lancher_yes_no_dialog);
		final TextView title = (TextView) dialog_purchase_complite.findViewById(R.id.dialog_error_msg);
		title.setText(R.string.product_msg_purchase_complite);
		final Button buttonClose = (Button) dialog_purchase_complite.findViewById(R.id.dialog_Button_yes);
		buttonClose.setText(R.string.dialog_button_ok);
		final Button buttonClose1 = (Button) dialog_purchase_complite.findViewById(R.id.dialog_Button_no);

		// OK asks the parent tab activity to start the update activity with argument 1, then sends
		// message 0 to PurcaseComplite and dismisses. mContext must be an Activity whose parent is
		// a LancherTabActivity, or the casts or the call fail.
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				((LancherTabActivity) ((Activity) mContext).getParent()).startUpdateActivity(1);
				PurcaseComplite.sendEmptyMessage(0);
				dialog_purchase_complite.dismiss();
			}
		});
		// Declining only closes the dialog, so PurcaseComplite receives nothing on this path.
		buttonClose1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog_purchase_complite.dismiss();
			}

		});

		dialog_purchase_complite.show();
	}

	/**
	 * Shows an untitled alert (null title). Yes ends the whole process through System.exit(0); No
	 * is a cancel-style action with no handler.
	 */
	public static void ShowMessageWindowExit(final Context mContext, String Message)
	{
		FMSAlertController iasd = new FMSAlertController(mContext, null , Message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		iasd.addAction(new FMSAlertAction(R.string.dialog_button_yes, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
			@Override
			public void handler(@NotNull FMSAlertAction action) {
				System.exit(0);
			}
		}));
		iasd.addAction(new FMSAlertAction(R.string.dialog_button_no, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
		iasd.show();
	}

	/**
	 * Reports the choice through handlerYesNo.what: 1 for Yes, and 0 for No or for a cancel such
	 * as the back key. Each path dismisses before sending, so the dialog is gone when the handler
	 * runs.
	 */
	public static void showDialogCancelUpdates(final Context context, final Handler handlerYesNo) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.lancher_exit_dialog);
		TextView text  = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		text.setText(context.getString(R.string.dialog_msg_cancel_updates));

		final Button buttonYes = (Button) dialog.findViewById(R.id.dialog_Button_yes);
		final Button buttonNo  = (Button) dialog.findViewById(R.id.dialog_Button_no);

		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				handlerYesNo.sendEmptyMessage(1);
			}
		});

		buttonNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				handlerYesNo.sendEmptyMessage(0);
			}
		});
		// A cancel is reported the same way as No. The parameter here shadows the outer dialog but
		// refers to the same window.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				handlerYesNo.sendEmptyMessage(0);

			}
		});
		// Consumes only the first press of the search key, so it neither closes the dialog nor
		// reaches default handling. Repeats and all other keys return false and are handled
		// normally.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode ==  KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}


	/**
	 * Message About Auto_Renew Status
	 * 
	 * @param mContext
	 * @param type
	 * @param AutorenewClick
	 */
	public static void ShowMessageWindowAutoRenew(final Context mContext, boolean type, final Handler AutorenewClick)
	{
		final Dialog dialog_sh = new Dialog(mContext, R.style.DialogStyle);
		dialog_sh.setContentView(R.layout.lancher_yes_no_dialog);
		dialog_sh.setTitle(R.string.dialog_renew);
		final TextView title = (TextView) dialog_sh.findViewById(R.id.dialog_error_msg);
		// Joins the question from three strings. For example, with type true it reads "<auto renew
		// message> <on text>?", and with false the on text is replaced by the off text.
		title.setText(mContext.getString(R.string.dialog_msg_auto_renew) + " " + ((type) ? mContext.getString(R.string.dialog_text_on) : mContext.getString(R.string.dialog_text_off)) + "?");
		final Button buttonClose = (Button) dialog_sh.findViewById(R.id.dialog_Button_yes);
		final Button buttonClose1 = (Button) dialog_sh.findViewById(R.id.dialog_Button_no);
		// Yes reports through AutorenewClick with message 0. No closes the dialog without sending
		// anything.
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				AutorenewClick.sendEmptyMessage(0);
			}
		});
		buttonClose1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog_sh.dismiss();
			}

		});

		dialog_sh.show();
	}

	/**
	 * Builds the dialog but does not show it; the caller must call show(). A null or empty title
	 * removes the title bar, and a null button text hides that button with GONE, so passing null
	 * for both gives a message-only dialog. Neither button dismisses the dialog; the supplied
	 * listener receives the dialog and the clicked view's id as its second argument.
	 */
	public static Dialog createDialog(final Context context, final String title, final String message, final String leftText, final String rightText,
			final DialogInterface.OnClickListener leftButton, final DialogInterface.OnClickListener rightButton) {
		final Dialog dialog_sh = new Dialog(context, R.style.DialogStyle);
		boolean isTittle = true;
		if (title == null || title.length() <= 0) {
			isTittle = false;
		}
		// The no-title feature must be requested before setContentView, because Android rejects
		// window feature requests once content has been added. That is why the title check is
		// split around the layout call.
		if(!isTittle)
		{
			dialog_sh.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog_sh.setContentView(R.layout.lancher_yes_no_dialog);		
		final TextView textView = (TextView) dialog_sh.findViewById(R.id.dialog_error_msg);
		final Button buttonLeftText = (Button) dialog_sh.findViewById(R.id.dialog_Button_yes);
		final Button buttonRightText = (Button) dialog_sh.findViewById(R.id.dialog_Button_no);
		if(isTittle)
		{
			dialog_sh.setTitle(title);
		}
		textView.setText(message);
		// Centers the message text so that short prompts line up under the buttons.
		textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		if (leftText == null)
		{
			buttonLeftText.setVisibility(View.GONE);
		}
		else
		{
			buttonLeftText.setText(leftText);
			buttonLeftText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// leftButton must be non-null whenever leftText is non-null, since it is
					// called without a check. The same holds for rightButton and rightText.
					leftButton.onClick(dialog_sh, v.getId());
				}
			});
		}
		if (rightText == null)
		{
			buttonRightText.setVisibility(View.GONE);
		}
		else
		{
			buttonRightText.setText(rightText);
			buttonRightText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rightButton.onClick(dialog_sh, v.getId());
				}

			});

		}
		return dialog_sh;
	}

	/**
	 * Only a null title removes the title bar. An empty string is passed to setTitle, unlike
	 * createDialog, which treats empty as no title. The single close button just dismisses.
	 */
	public static void ShowMessageWindow(Context context, String Tittle, String Text_Error)
	{
		final Dialog dialog_sh = new Dialog(context, R.style.DialogStyle);
		if(Tittle == null)
			dialog_sh.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			dialog_sh.setTitle(Tittle);
		dialog_sh.setContentView(R.layout.lancher_one_btn_dialog);
		final TextView title = (TextView) dialog_sh.findViewById(R.id.dialog_error_msg);
		title.setText(Text_Error);
		final Button buttonClose = (Button) dialog_sh.findViewById(R.id.dialog_Button_close);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog_sh.dismiss();
			}
		});
		dialog_sh.show();
	}

	/**
	 * The dialog is made non-cancelable, so back and outside touches cannot close it. Its only
	 * button dismisses the dialog and then ends the process with System.exit(0).
	 */
	public static void showMessageNoSDCard(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setContentView(R.layout.lancher_one_btn_dialog);
		dialog.setTitle(R.string.error_no_sdcard_title);
		final TextView messageTextView = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		messageTextView.setText(R.string.error_no_sdcard_msg);
		final Button button = (Button) dialog.findViewById(R.id.dialog_Button_close);
		button.setText(context.getString(R.string.dialog_button_Force_restart));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				System.exit(0);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * The OK button calls cancel(), which also triggers dismissal. No callback is taken, so the
	 * caller learns nothing about when it closes.
	 */
	public static void showMessageError(Context context, String title, String message) {
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setContentView(R.layout.lancher_one_btn_dialog);
		dialog.setTitle(title);
		final TextView messageTextView = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		messageTextView.setText(message);
		final Button button = (Button) dialog.findViewById(R.id.dialog_Button_close);
		button.setText(context.getString(R.string.dialog_button_ok));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Picks the wording by comparing the two server names. currentServer must be non-null because
	 * equals is called on it. Yes gets the caller's listener directly, and that listener receives
	 * only the button view. No cancels the dialog.
	 */
	public static void showPromptChangeServer(final Context context,final String currentServer,final String newServer, final View.OnClickListener listener) {
		final Dialog dialog_sh = new Dialog(context, R.style.DialogStyle);
		dialog_sh.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_sh.setContentView(R.layout.lancher_server_change_dialog);

		final Button buttonYes = (Button) dialog_sh.findViewById(R.id.dialog_Button_yes);
		final Button buttonNo  = (Button) dialog_sh.findViewById(R.id.dialog_Button_no);
		final TextView buttonTitle = (TextView) dialog_sh.findViewById(R.id.dialog_error_msg);

		String appName = BaseTargetFactory.getInstance().getTargetConfig().getApplicationName();
		// Message if curent server equals new.
		if (currentServer.equals(newServer)) {
			String message = String.format("This will reset %s to it's default settings. All existing %s data will be erresed. Do you wish to continue?", 
					appName, appName);
			buttonTitle.setText(message);
			
			buttonYes.setText(context.getString(R.string.dialog_button_yes) + ", Reset");
			buttonNo.setText(context.getString(R.string.dialog_button_no) + ", Don't Reset");
		// Message if curent server not equals new.
		}
		else {
			// Different servers: the message names the current server first and the new one
			// second, and the buttons use Switch instead of Reset.
			String message = String.format("This will reset %s to it's default settings, and it will switch from using the \"%s\" servers" +
					" to using the \"%s\" servers. All existing %s data will be erresed. Do you wish to continue?", appName, currentServer, newServer, appName);
			buttonTitle.setText(message);
			
			buttonYes.setText(context.getString(R.string.dialog_button_yes) + ", Switch");
			buttonNo.setText(context.getString(R.string.dialog_button_no) + ", Don't Switch");
		}
		
		buttonYes.setOnClickListener(listener);
		
		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog_sh.cancel();
			} 
		});

		dialog_sh.show();
	}

	/**
	 * mContext must be a DialogActivity, because both buttons cast it to hand back the result. The
	 * activity is finished when the dialog is dismissed, so it exists only to host this prompt.
	 * Install returns true and starts NetUpdateService with extra "event" set to INSTALL_UPDATES.
	 * Later returns false.
	 */
	public static void showPromptAvalibleUpdatesFromService(final Context mContext) {
		// Dialog
		final Dialog dialog = new Dialog(mContext, R.style.DialogStyle);
		dialog.setContentView(R.layout.lancher_yes_no_dialog);
		dialog.setTitle(R.string.update_available_title);
		// Buttons
		final Button buttonInstall = (Button) dialog.findViewById(R.id.dialog_Button_yes);
		final Button buttonLater   = (Button) dialog.findViewById(R.id.dialog_Button_no);
		// TextView
		final TextView title = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		title.setText(R.string.update_available_msg);

		buttonInstall.setText(R.string.update_available_button_install);
		buttonLater.setText(R.string.update_available_button_later);
		buttonInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				((DialogActivity)mContext).returnResult(true);
				// Returns the result before starting the service and dismissing. Dismissing last
				// matters because the dismiss listener finishes the host activity.
				Intent intentServiceLoadManager = new Intent(mContext, NetUpdateService.class);
				intentServiceLoadManager.putExtra("event", NetUpdateService.ServiceEvent.INSTALL_UPDATES);
				mContext.startService(intentServiceLoadManager);
				dialog.dismiss();
			}
		});

		buttonLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DialogActivity)mContext).returnResult(false);
				dialog.dismiss();
			}
		});

		// The flag is raised only once the window actually appears, not when this method is
		// called.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				isShowPromptAvalibleUpdatesDialog = true;
			}
		});
		// Runs for every way the dialog closes, including a back-key cancel, because a cancel also
		// dismisses. It clears the flag and finishes the host activity, so a later call can show
		// the prompt again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isShowPromptAvalibleUpdatesDialog = false;
				((Activity) mContext).finish();
			}
		});
		// If a prompt is already open, the new dialog is never shown. Its listeners never run, and
		// its host activity is not finished by this code.
		if(!isShowPromptAvalibleUpdatesDialog) {
			dialog.show();
		}
	}

	/**
	 * mContext must be an Activity or the cast fails. HIDE_NOT_ALWAYS hides the keyboard only if
	 * the user did not explicitly force it open. The view's application window token identifies
	 * the window to hide it from.
	 */
	public static void hideVirtualKayBord(final View v, Context mContext)
	{
		InputMethodManager imm = (InputMethodManager) ((Activity)mContext).getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * userEmail must be non-null, since its length is read. Results travel on four handlers:
	 * handlergetResponse and inter_error go to AccountClass with the credentials, backpresed
	 * reports cancel or search, and need_account reports the sign-up button. Only the last two are
	 * checked for null here.
	 */
	public static void showAuthenticateWindow(final Context mContext,final String userEmail,
			final Handler handlergetResponse, final Handler backpresed,
			final Handler need_account,final Handler inter_error)
	{
		final Dialog dialogBox = new Dialog(mContext);
		dialogBox.setContentView(R.layout.lancher_account_login_view);
		dialogBox.setTitle(R.string.account_dialog_Title);
		final Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.lancher_shake); 
		final EditText login = (EditText) dialogBox.findViewById(R.id.loginView_EditText_Login);
		final EditText password = (EditText) dialogBox.findViewById(R.id.loginView_EditText_Password);
		login.setHint(R.string.account_lable_E_Mail);
		login.setText((userEmail.length() > 0) ? userEmail : "");
		password.setHint(R.string.account_hint_Password);
		// Pressing down, left or right from the password field moves focus to the login button
		// instead of leaving the field's neighbours to the layout.
		password.setNextFocusDownId(R.id.loginView_Buttonlogin); 
		password.setNextFocusLeftId(R.id.loginView_Buttonlogin); 
		password.setNextFocusRightId(R.id.loginView_Buttonlogin);
		final Button loginButton = (Button) dialogBox.findViewById(R.id.loginView_Buttonlogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideVirtualKayBord(v, mContext);
				String login_st = login.getText().toString();
				String password_st = password.getText().toString();
				// Authenticates and dismisses only when both fields are non-empty. Otherwise only
				// the first empty field shakes, so with both empty only the login field moves.
				// Fields are not trimmed, so a single space counts as filled.
				if((login_st.length() != 0) && (password_st.length() != 0)) {
					AccountClass.getInstance(mContext).getAuthentication(login_st, password_st, handlergetResponse, inter_error);
					dialogBox.dismiss();
				}
				else {
					if(login_st.length() == 0) {
						login.startAnimation(shake);
					}
					else if(password_st.length() == 0) {
						password.startAnimation(shake);
					}
				}
			}
		});
		Button ButtonNeedAccount = (Button) dialogBox.findViewById(R.id.loginView_ButtonNeedAccount);

		// Uses dismiss rather than cancel, so the cancel listener does not run and backpresed is
		// not notified when the user asks for an account.
		ButtonNeedAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(need_account != null)
				{
					need_account.sendEmptyMessage(0);
				}
				dialogBox.dismiss();
			}
		});
		// A cancel from the back key or an outside touch sends message 0 to backpresed before
		// dismissing.
		dialogBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(backpresed != null)
				{
					backpresed.sendEmptyMessage(0);
				}
				if(dialog != null)
				{
					dialog.dismiss();
				}
			}
		});
		dialogBox.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
			{
				// The search key (first press only) closes the login box and notifies backpresed
				// the same way back does, and the event is consumed.
				if ((keyCode ==  KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					// Dismisses rather than cancels, so onCancel is skipped and backpresed
					// receives exactly one message for a search press.
					dialogInterface.dismiss();
					if(backpresed != null)
					{
						backpresed.sendEmptyMessage(0);
					}
					return true;
				}
				return false;
			}
		});
		dialogBox.show();
	}

	/**
	 * OK cancels the dialog with no callback. Reset dismisses first and then calls resetHandler
	 * with the Reset button as the view, so the handler runs with the dialog already closed.
	 */
	public static void showErrorAuthenticateReset(final Context mContext, final View.OnClickListener resetHandler)
	{
		final Dialog dialogBox = new Dialog(mContext, R.style.DialogStyle);
		dialogBox.setContentView(R.layout.lancher_yes_no_dialog);
		dialogBox.setTitle(R.string.account_dialog_Login_failed_title);
		final TextView title = (TextView) dialogBox.findViewById(R.id.dialog_error_msg);
		title.setText(mContext.getString(R.string.account_dialog_Login_failed_msg));

		final Button buttonClose = (Button) dialogBox.findViewById(R.id.dialog_Button_yes);
		buttonClose.setText(R.string.dialog_button_ok);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialogBox.cancel();
			}
		});

		final Button buttonReset = (Button) dialogBox.findViewById(R.id.dialog_Button_no);
		buttonReset.setText(R.string.account_dialog_Login_failed_button_reset);
		// Reset go
		buttonReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialogBox.dismiss();
				resetHandler.onClick(v);
			}

		});
		dialogBox.show();
	}

	public static void showConfirmReset(final Context mContext)
	{
		// Delegates to the five-argument showErrorWindow with no callback, so the close action
		// only closes the alert.
		showErrorWindow(mContext, mContext.getString(R.string.account_dialog_Reset_confirm_title),
				mContext.getString(R.string.account_dialog_Reset_confirm_msg), mContext.getString(R.string.dialog_button_close), null);
	}

	/**
	 * 
	 * @param mContext
	 * @param Text_Error
	 * @param callBackHandler
	 */
	public static void showErrorWithRetryWindow(Context mContext, String Text_Error,
			final Handler callBackHandler) {
		// callBackHandler.what is 0 for Retry and -1 for Close. A null handler is allowed, and a
		// back-key cancel sends nothing, so the caller hears nothing in that case.
		final Dialog dialog_sh = new Dialog(mContext, R.style.DialogStyle);
		dialog_sh.setContentView(R.layout.lancher_yes_no_dialog);
		dialog_sh.setTitle(R.string.dialog_title_error);
		final Button buttonOK = (Button) dialog_sh.findViewById(R.id.dialog_Button_yes);
		final Button buttonClose = (Button) dialog_sh.findViewById(R.id.dialog_Button_no);
		final TextView text = (TextView) dialog_sh.findViewById(R.id.dialog_error_msg);
		text.setText(Text_Error);
		buttonOK.setText(R.string.dialog_button_retry);
		buttonClose.setText(R.string.dialog_button_close);
		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(callBackHandler != null)	{
					callBackHandler.sendEmptyMessage(0);
				}
				dialog_sh.dismiss();
			}
		});

		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(callBackHandler != null)	{
					callBackHandler.sendEmptyMessage(-1); 
				}
				dialog_sh.dismiss();
			}
		});
		dialog_sh.show();
	}

	/**
	 * The empty title falls back to the generic error title inside the full overload, and the null
	 * callback means the button only closes the alert.
	 */
	public static FMSAlertController showErrorWindow(Context mContext, String message, String button) {
		return showErrorWindow(mContext, "", message, button, null);
	}


	/**
	 * Takes the title first and the context third. The null button resolves to the default close
	 * label.
	 */
	public static FMSAlertController showErrorWindow(String title, String TextError, Context mContext,
			final Handler callBackHandler) {
		return showErrorWindow(mContext, title, TextError, null, callBackHandler);
	}

	/**
	 * Fills defaults before building the alert: a null or empty title becomes dialog_title_error,
	 * a null or empty button label becomes dialog_button_close, and a null message becomes a fixed
	 * English text. An empty message is kept as is. The single action sends message 0 when a
	 * handler is given, and the shown controller is returned so the caller can keep a reference to
	 * it.
	 */
	public static FMSAlertController showErrorWindow(Context mContext, String title,
													 String TextError, String button,
													 final Handler callbackHandler) {
		String theTitle = title;
		if (theTitle == null || theTitle.length() == 0) {
			theTitle = mContext.getString(R.string.dialog_title_error);
		}

		String theButton = button;
		if (theButton == null || theButton.length() == 0) {
			theButton = mContext.getString(R.string.dialog_button_close);
		}

		String theError = TextError;
		if (theError == null) {
			theError = "An unknown error occurred";
		}

		FMSAlertController iasd = new FMSAlertController(mContext, theTitle, theError, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		iasd.addAction(new FMSAlertAction(theButton, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
			@Override
			public void handler(@NotNull FMSAlertAction action) {
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(0);
				}
			}
		}));
		iasd.show();
		return iasd;
	}

	/**
	 * Same as showErrorWindow, except the button label is fixed to OK; the callback still receives
	 * message 0.
	 */
	public static void showErrorAuthenTokenExpired(String title, String Text_Error,
												   Context mContext, final Handler callBackHandler) {
		// Show error window.
		showErrorWindow(mContext, title, Text_Error, mContext.getString(R.string.dialog_button_ok), callBackHandler);
	}

	public static void showSucesesBay(final Context mContext,final Handler callbackHandler) {
		// Yes carries no handler. Only No sends message 0, so the callback signals that the user
		// does not want to enter another key.
		FMSAlertController iasd = new FMSAlertController(mContext, R.string.dialog_title_activation_succsess, R.string.dialog_msg_enter_another_key, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		iasd.addAction(new FMSAlertAction(R.string.dialog_button_yes, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
		iasd.addAction(new FMSAlertAction(R.string.dialog_button_no, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
			@Override
			public void handler(@NotNull FMSAlertAction action) {
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(0);
				}
			}
		}));
		iasd.show();
	}

	public static void ShowContentInDialogBox(String html, String title, Context mContext) {
		final Dialog dialogBox = new Dialog(mContext, R.style.DialogStyle);
		dialogBox.setContentView(R.layout.lancher_web_view_custom_dialog);
		dialogBox.setTitle(title);
		dialogBox.setCancelable(true);
		FMSWebView webView = (FMSWebView) dialogBox.findViewById(R.id.webViewCustomDealog);
		// A null base URL and a null history URL load the markup as standalone UTF-8 HTML. The OK
		// button in this layout is hidden, leaving Close as the only button.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		final Button buttonOk = (Button) dialogBox.findViewById(R.id.ButtonCustomDialogOk);
		buttonOk.setVisibility(View.GONE);
		final Button buttonClose = (Button) dialogBox.findViewById(R.id.customCloseButton);
		buttonClose.setText(R.string.dialog_button_close);
		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialogBox.dismiss();
			}
		});
		dialogBox.show();
	}


	/**
	 * Show message with OK and Cancel buttons.
	 * 
	 * @param mContext
	 * @param title
	 * @param details
	 * @param handler
	 */
	public static void showMessageWindow(Context mContext, String title,
			final String details,final Handler handler) {
		// OK sends message 0 when a handler is given. Cancel has no handler, so the caller only
		// ever hears about OK.
		FMSAlertController iasd = new FMSAlertController(mContext, title, details, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		iasd.addAction(new FMSAlertAction(R.string.dialog_button_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
			@Override
			public void handler(@NotNull FMSAlertAction action) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
		}));
		iasd.addAction(new FMSAlertAction(R.string.button_Cansel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
		iasd.show();
	}
}

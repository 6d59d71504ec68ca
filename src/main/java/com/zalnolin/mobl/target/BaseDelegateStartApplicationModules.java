/*
 * Opens the app's screens and dialogs. Each start method builds an explicit Intent for a fixed
 * activity class, or for one picked by the launcher config's isRainierUI flag, copies in an
 * optional Bundle, sets flags and calls startActivity on the given Context. The dialog methods
 * pass their text and listeners on to DialogHelper. Some methods cast the Context to Activity or
 * BaseTabActivity, so callers must pass such an instance.
 */
package com.zalnolin.mobl.target;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.ui.activity.ActivityStackSearch;
import com.zalnolin.mobl.ui.activity.BaseTabActivity;
import com.zalnolin.mobl.ui.activity.BookmarkRainierActivity;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.activity.LauncherRainierActivity;
import com.zalnolin.mobl.ui.activity.SearchScreenActivity;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;

import org.zalvatec.absmodel.target.AbsDelegateStartApplicationModules;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

public class BaseDelegateStartApplicationModules extends AbsDelegateStartApplicationModules {

	public BaseDelegateStartApplicationModules() {}

	/**
	 * The reader screen gets its data from the "url" and "title" extras. FLAG_ACTIVITY_CLEAR_TOP
	 * closes any activities above an existing JReaderSimpleListActivity in the task rather than
	 * stacking a second one.
	 */
	public  void startJreaderActivity(Context activity , String alis  , String xmlUrl){
		Intent intent = new Intent(activity, JReaderSimpleListActivity.class);
		intent.putExtra("url",xmlUrl);
		intent.putExtra("title", alis);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * url2 must not be null, because toString is called on it. setFlags replaces all earlier flags
	 * with CLEAR_TOP. The Context must be an Activity for the cast, and overridePendingTransition
	 * has to come right after startActivity to change that transition.
	 */
	public  void startWebInternalWidget(Context activity, String url2){
		Intent browserIntent = new Intent(activity, WebComponentActivity.class);
		browserIntent.putExtra("urlToShow",url2.toString());
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(browserIntent);
		((Activity) activity).overridePendingTransition(R.anim.bottom_to_top, R.anim.hold);
	}

	/**
	 * This is the same as startWebInternalWidget except that no CLEAR_TOP flag is set, so a new
	 * WebComponentActivity is stacked on top of any existing one.
	 */
	public  void startWebInternalWidgetBaseAnimation(Context activity, String url) {
		Intent browserIntent = new Intent(activity, WebComponentActivity.class);
		browserIntent.putExtra("urlToShow",url);
		activity.startActivity(browserIntent);
		((Activity) activity).overridePendingTransition(R.anim.bottom_to_top, R.anim.hold);
	}

	/**
	 * The Context must be a BaseTabActivity, or the cast throws ClassCastException.
	 */
	public  void hideTitleBar(Context baseActivity) {
		((BaseTabActivity) baseActivity).hideTitleBar();
	}

	/**
	 * addFlags keeps any flags the launcher intent already has. CLEAR_TOP then returns to an
	 * existing launcher instance by closing the screens above it.
	 */
	public  void startLauncherActivityClearTop(Context activty , Bundle bund){
		Intent intent = getLauncherIntent(activty,bund);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activty.startActivity(intent);
	}

	/**
	 * NEW_TASK is needed when the Context is not an Activity. ACTION_MAIN plus CATEGORY_LAUNCHER
	 * make the intent look like a home-screen launch, and REORDER_TO_FRONT brings an existing
	 * launcher instance forward instead of creating another.
	 */
	public  void startLauncherActivityInNewTask(Context activty , Bundle bund){
        Intent intent = getLauncherIntent(activty, bund);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activty.startActivity(intent);
	}

	/**
	 * With isRainierUI true the launcher is LauncherRainierActivity, otherwise LancherTabActivity.
	 * A null bundle adds no extras.
	 */
	private Intent getLauncherIntent(Context activty , Bundle bund){
		Intent intent;
		if(BaseTargetFactory.getInstance().getDelegatLauncherConfig().isRainierUI()){
			intent = new Intent(activty, LauncherRainierActivity.class);
		}else{
			intent = new Intent(activty, LancherTabActivity.class);
		}
		if(bund != null){
			intent.putExtras(bund);
		}
		return intent;
	}

	/**
	 * This follows the same isRainierUI rule as getLauncherIntent, giving SearchScreenActivity or
	 * ActivityStackSearch, so search and launcher always match the same UI style.
	 */
	private Intent getSearchIntent(Context activity , Bundle bundle) {
		Intent searchIntent;
		if(BaseTargetFactory.getInstance().getDelegatLauncherConfig().isRainierUI()){
			searchIntent = new Intent(activity , SearchScreenActivity.class);
		}else{
			searchIntent = new Intent(activity, ActivityStackSearch.class);
		}
		if(bundle != null){
			searchIntent.putExtras(bundle);
		}
		return searchIntent;
	}

	public  void startSearchActivity(Context activity, Bundle bundle) {
		Intent searchIntent = getSearchIntent(activity , bundle);
		activity.startActivity(searchIntent);
	}

	public  void startBookmarkActivity(Context activty , Bundle bund){
		Intent bookmarkIntent= new Intent(activty , BookmarkRainierActivity.class);
		activty.startActivity(bookmarkIntent);
	}

	public  void startSettingsActivity(Context activity, Bundle bundle) {
		Intent newIntent=new Intent(activity , FragmentActivityPreference.class);
		activity.startActivity(newIntent);
	}

	public  void startUpdateActivity(Context activty, Bundle bund) {
		// The target class comes from the launcher config at each call, so different targets can
		// swap in their own update screen.
		Class cls = BaseTargetFactory.getInstance().getDelegatLauncherConfig().getUpdateActivityClass();
		Intent intent= new Intent(activty, cls);
		if(bund != null){
			intent.putExtras(bund);
		}
		activty.startActivity(intent);
	}
	
	public  void startNewsActivity(Context activty, Bundle bund) {
	}
	 
	/**
	 * Only the title and message reach DialogHelper. The button labels are not passed on.
	 */
	public  void startDialog (Context context, String aTitle, String aMessage, String aPositiveButton, String aNegativeButton) {
		DialogHelper.ShowMessageWindow(context, aTitle, aMessage);

	}

	/**
	 * The listeners are handed through unchanged. The caller gets the Dialog back and decides when
	 * to show it.
	 */
	public  Dialog createDialog (Context context, String aTitle , String aMessage, String aPositiveButton, String aNegativeButton, 
			final DialogInterface.OnClickListener positiveAction, final DialogInterface.OnClickListener negativeAction) {
		return DialogHelper.createDialog(context, aTitle, aMessage, aPositiveButton, aNegativeButton, positiveAction, negativeAction);
	}

	public  void startPritDialog(Context activty,String filePath,Uri pdf , String msg){
	}

	public  void startPritDialog(Context activty,String filePath,Uri pdf , String msg,Bundle params, int limitNumCopy){
	}

	/**
	 * Only the two error texts are passed to DialogHelper. aTitle is not used.
	 */
	public Dialog startErrorDialog(Context context, String aTitle,
			String bascicText, String moreAboutErrorText) {		
		return DialogHelper.showErrorWindow(context, bascicText, moreAboutErrorText);
	}

	public  void startErrorDialog (Context context, String aTitle, String message) {
		DialogHelper.showMessageError(context, aTitle, message);
	}

	/**
	 * DialogHelper receives the handler along with the two texts.
	 */
	public void startErrorDialog(final Context context, final String errorMessage,
			final String messageDetail , final Handler handler) {
		 DialogHelper.showErrorWindow(errorMessage, messageDetail, context, handler);
		
	}
}

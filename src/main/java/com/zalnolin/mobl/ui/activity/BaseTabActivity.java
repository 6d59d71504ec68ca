/*
 * Hosts launcher tabs whose indicators are inflated one per tab, while the visible content is
 * swapped by replacing the children of the tab content container instead of through the TabHost's
 * own content factories. Navigation inside the tabs is handed to the launcher config through push
 * and pop. The public stack of ActivityStackItem records is what configuration changes consult to
 * find the child activity on top. A broadcast receiver, registered in onResume and removed in
 * onPause, feeds update counts into a mark on the last tab, which a Timer re-animates every three
 * seconds until the count falls to zero or the activity is destroyed.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.MOBLApplication;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/*******************************************************************************
 * Base tab activity hosting the launcher tabs.
 ******************************************************************************/
public class BaseTabActivity extends TabActivity {

    private ViewGroup contentView;
    private boolean customTitleSupported;
    protected MOBLApplication nMyApplication;
    private View paretTitleView;
    private TextView titleTextView;

    /**
     * Starts at -1 and goes up by one on each addTab call, so after n tabs it holds n - 1, the
     * index of the tab added last.
     */
    int indexUpdates = -1;
    Handler handler = new Handler();

    /*
     * (non-Javadoc)
     *
     * @see android.app.TabActivity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nMyApplication = ((MOBLApplication) getApplication());
        // The stack is only created when absent, so a stack already assigned before onCreate is
        // kept rather than replaced.
        if (stack == null) {
            stack = new Stack<ActivityStackItem>();
        }
    }



    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {

        super.onResume();
        // A new receiver is created on each resume and stored in the field so that onPause hands
        // the same instance to unregisterReceiver.
        final IntentFilter filter = new IntentFilter("UPDATE_COUNT_CHENGED");
        updateCountChengeResiver = new UpdateCountChengeResiver();
        FMSApplication.registerAppReceiver(this, updateCountChengeResiver, filter);
        this.nMyApplication.onActivityResumed(this);

    }

    @Override
    protected void onPause() {
        // The application is told about the pause before the receiver is removed and before the
        // framework pause runs, the reverse of onResume, where notification comes last.
        this.nMyApplication.onActivityPaused(this);
        unregisterReceiver(updateCountChengeResiver);
        super.onPause();
    }

    private UpdateCountChengeResiver updateCountChengeResiver;

    /*
     * (non-Javadoc)
     *
     * @see android.app.TabActivity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        LocalActivityManager activityManager = getLocalActivityManager();
        // Only the top item of the stack receives the change; its id is the key the
        // LocalActivityManager holds the child under, and a null result skips forwarding.
        if (stack.size() > 0) {
            Activity localActivity = activityManager.getActivity(stack.peek().id);
            if (localActivity != null) {
                localActivity.onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The external link check runs only for targets that are not single-instance book targets;
        // its returned value is not read here.
        if (!ConfigFactory.getInstance(this).isSingleInstanceBookTarget()) {
            ConfigFactory.getInstance(this).isExternalLinkLaunchedComponent();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the jump timer here stops its task from posting animation work to the views
        // of a destroyed activity, before ApplicationPDB is torn down.
        stack.clear();
        stopAnimation();
        ApplicationPDB.destroy();

    }

    public void setTabColorFace(int currentTabIndex) {
        View view;
        // Every indicator is recoloured on each call, so only the child at currentTabIndex gets
        // the selected colour and the rest get the deselected icon and text colours; an
        // out-of-range index leaves every tab deselected. Each filter is cleared before the new
        // one is set.
        for (int i = 0; i < getTabHost().getTabWidget().getChildCount(); i++) {
            view = (View) getTabHost().getTabWidget().getChildAt(i);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView title = (TextView) view.findViewById(R.id.title);
            if (currentTabIndex == i) {
                icon.getDrawable().clearColorFilter();
                icon.getDrawable().setColorFilter(
                        getResources().getColor(R.color.launcherTabSelectedColor), PorterDuff.Mode.SRC_IN);
                title.setTextColor(getResources().getColor(R.color.launcherTabSelectedColor));
            } else {
                icon.getDrawable().clearColorFilter();
                icon.getDrawable().setColorFilter(
                        getResources().getColor(R.color.launcherTabDeselectedIconColor), PorterDuff.Mode.SRC_IN);
                title.setTextColor(getResources().getColor(R.color.launcherTabDeselectedTextColor));
            }
        }
    }

    @Override
    public void setContentView(int resId) {

        // The tabcontent container is cached here, so this overload has to run before
        // setContentView(View), which dereferences it.
        super.setContentView(resId);
        ApplicationPDB.configActivity(this);

        contentView = (ViewGroup) findViewById(android.R.id.tabcontent);
    }

    @Override
    public void setContentView(View view) {
        // Old content is removed and the view is detached from any former parent first, because
        // ViewGroup.addView throws when the child already has a parent.
        contentView.removeAllViews();
        if (view.getParent() != null) {

            ((ViewGroup) view.getParent()).removeView(view);
        }

        contentView.addView(view);
    }

    @Override
    public void setTitle(CharSequence textToDisplay) {
    }

    public void showTitleBar() {
    }

    public void hideTitleBar() {
    }

    public void setTtitleOnTabChenged(Activity activity) {
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
    }

    @SuppressWarnings("deprecation")
    public void push(final String activityName, final Intent intent) {
        // Passes this activity with the name and intent to the launcher config obtained from
        // BaseTargetFactory.
        BaseTargetFactory.getInstance().getDelegatLauncherConfig().push(this, activityName, intent);
    }

    @SuppressWarnings("deprecation")
    public void pop() {
        BaseTargetFactory.getInstance().getDelegatLauncherConfig().pop(this);
    }

    /**
     * Records of the child activities shown in the tabs; the top item receives configuration
     * changes, and the stack is emptied on destroy and on exit.
     */
    public Stack<ActivityStackItem> stack;

    public void addTab(int linearID, int title, int icon) {
        // A count of zero makes setBadgeCountToButton hide the badge, so this overload adds a tab
        // with no badge.
        this.addTab(linearID, title, icon, 0);
    }

    public void addTab(int linearID, int title, int icon, int countUpdates) {
        TabHost tabHost = getTabHost();
        // The tag is the decimal string of linearID, and the same value becomes the indicator's
        // view id and tag; linearID 7 gives tag "7".
        TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(linearID));
        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(R.layout.lancher_tab_indicator, getTabWidget(), false);
        view.setId(linearID);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        if (titleText != null)
            titleText.setText(title);
        ImageView updateIcon = (ImageView) view.findViewById(R.id.icon);
        updateIcon.setImageResource(icon);
        Button countUpdatesButton = (Button) view.findViewById(R.id.icon_badge);
        setBadgeCountToButton(countUpdates, countUpdatesButton);
        spec.setIndicator(view);
        // The factory returns an empty placeholder View; the content that is really shown goes
        // into the tab content container through setContentView(View).
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return new View(BaseTabActivity.this);
            }
        });
        view.setTag(linearID);
        tabHost.addTab(spec);
        indexUpdates++; // increase
    }

    private void setBadgeCountToButton(int countUpdates, Button countUpdatesButton) {
        if (countUpdates > 0) { // update count visible.
            // Counts above 99 are capped so the badge shows at most two digits: 150 is shown as
            // "99" and 42 as "42", while zero or negative counts hide the badge with GONE so it
            // takes no space.
            countUpdates =  countUpdates > 99 ? 99 : countUpdates;
            countUpdatesButton.setText(String.format(Locale.getDefault(),"%d", countUpdates));
            countUpdatesButton.setVisibility(View.VISIBLE);
        } else {
            countUpdatesButton.setVisibility(View.GONE);
        }
    }


    public void refreshTab(int tabID, int title, int icon) {
        refreshTab(tabID,title,icon,0);
    }

    public void refreshTab(int tabID, int title, int icon, int countUpdates) {
        // tabID is used as the child index in the tab widget, not as the linearID given to addTab;
        // the title is replaced and the badge is recomputed under the same rules as in addTab.
        TextView t = (TextView) getTabHost().getTabWidget().getChildAt(tabID).findViewById(R.id.title);
        t.setText(title);
        Button countUpdatesButton = (Button) getTabHost().getTabWidget().getChildAt(tabID).findViewById(R.id.icon_badge);
        setBadgeCountToButton(countUpdates,countUpdatesButton);
    }



    public void showMarkOnUpdate(int showCount) {
        // Acts only when the config enables the update tab, and takes that tab to be the last
        // child of the tab widget.
        if (ConfigFactory.getInstance(this).isShowUpdateTab()) {
            View viewStatePanel = getTabHost().getTabWidget().getChildAt(
                    getTabWidget().getChildCount() - 1);

            // A positive count shows the mark with its number and restarts the jump animation;
            // zero or less stops the timer and hides the mark with INVISIBLE, which keeps its
            // space.
            if (showCount > 0) {
                viewStatePanel.findViewById(R.id.LinearLayoutMark).setVisibility(
                        View.VISIBLE);
                ((TextView) viewStatePanel.findViewById(R.id.TextViewMark)).setText(showCount
                        + "");
                startJampAnimation();

            } else {
                stopAnimation();
                viewStatePanel.findViewById(R.id.LinearLayoutMark).setVisibility(
                        View.INVISIBLE);
            }
        }

    }

    TimerTask timerTaskAnimateJamp;
    Timer timerJamp;

    private void startJampAnimation() {
        // The old task and timer are cancelled first, so repeated counts do not leave two timers
        // animating the mark.
        if (timerTaskAnimateJamp != null)
            timerTaskAnimateJamp.cancel();
        timerTaskAnimateJamp = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the timer's own background thread, so the animation is posted
                // to the UI thread, where views have to be changed.
                BaseTabActivity.this.runOnUiThread(new Runnable() {

                    public void run() {

                        getTabHost()
                                .getTabWidget()
                                .getChildAt(getTabWidget().getChildCount() - 1)
                                .findViewById(R.id.LinearLayoutMark)
                                .startAnimation(
                                        AnimationUtils
                                                .loadAnimation(
                                                        BaseTabActivity.this,
                                                        R.anim.lancher_jamp));

                    }
                });

            }
        };
        if (timerJamp != null)
            timerJamp.cancel();
        timerJamp = new Timer();
        // No initial delay, then one jump every 3000 milliseconds until stopAnimation cancels it.
        timerJamp.scheduleAtFixedRate(timerTaskAnimateJamp, 0, 3000);

    }

    private void stopAnimation() {
        // Both fields are cancelled only if set and are then nulled, so the method also works when
        // no animation was ever started, as in onDestroy or a zero count.
        if (timerTaskAnimateJamp != null) {
            timerTaskAnimateJamp.cancel();
        }
        timerTaskAnimateJamp = null;
        if (timerJamp != null) {
            timerJamp.cancel();
        }
        timerJamp = null;

    }

    /**
     * Show message window exit.
     *
     * @param list
     *            click listener (not used)
     */
    public void exitApplication(DialogInterface.OnClickListener list) {
        DialogHelper.ShowMessageWindowExit(this,
                getString(R.string.splash_screen_Do_you_exit));
    }

    public void exitApplication() {

        stack.clear();
        System.exit(0);
        finish();

    }

    public class UpdateCountChengeResiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the key is present, its int value goes to showMarkOnUpdate, with 0 used if the
            // extra holds no int, which hides the mark.
            if (intent.getExtras().containsKey("countUpadtetes")) {
                int count = intent.getIntExtra("countUpadtetes", 0);
                showMarkOnUpdate(count);
            } else if (intent.getExtras().containsKey("updateComponentsList")) {

            }
        }
    }

    public static class ActivityStackItem {

        /**
         * The key under which LocalActivityManager.getActivity finds the child activity.
         */
        public String id;
        public Intent intent;
    }

    public ImageView getFavoriteButton(int linearID) {
        // Returns a new ImageView that is not attached to any layout; linearID is not consulted.
        ImageView mImg = new ImageView(this);
        return mImg;
    }

}

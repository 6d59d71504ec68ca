/*
 * Sets up the launcher tabs for this target and gates them on the login session. A flag set when
 * the launcher stops makes the next start check AuthSession. An invalid session replaces the
 * launcher with LoginActivity after 200 ms; a valid one may show the expiry reminder. Tab 0 maps
 * to the component with kDynaMedComponentId, tab 1 to preferences, and tab 2 to updates only when
 * the config enables it. addLauncherTabs, refreshTabStrings and getIntentForTabId must keep these
 * tab ids consistent.
 */
package org.zalnorix.dynamed.bll.target;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.activity.BaseTabActivity;
import com.zalnolin.mobl.ui.activity.UpdateActivity;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;

import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthSession;
import org.zalnorix.dynamed.lancher.activity.LoginActivity;

import zalnorix.dynamed.activity.R;

public class DynaMedDelegateLauncherConfig extends DelegatLauncherConfig {
    private String kDynaMedComponentId = "44796e61-FE10-4532-BF7C-9B896E3E5590";
    /**
     * False on construction, so the first start skips the session check;
     * onStopLauncherConfigTarget sets it to true.
     */
    boolean showReminderIfNeed = false;

    @Override
    public void onStartLauncherConfigTarget(final BaseTabActivity activity) {
        if (showReminderIfNeed) {
            // A non-null activity ensures getInstance returns an instance.
            AuthSession authSession  = AuthSession.getInstance(activity);
            if(!authSession.isValid(activity)){
                // Delayed by 200 ms on the calling thread's Looper before the launcher is
                // replaced.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLoginActivity(activity);
                    }
                }, 200);
            }else
                authSession.checkExpirationReminder(activity, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                    }
                });
            // Reset so the check runs once per stop and start cycle.
            showReminderIfNeed = false;
        }
    }

    @Override
    public void onStopLauncherConfigTarget(BaseTabActivity activity) {
        showReminderIfNeed = true;
    }

    private void startLoginActivity(BaseTabActivity activity) {
        Intent i = new Intent(activity, LoginActivity.class);
        // Finishing the launcher keeps the back key in LoginActivity from returning to it.
        activity.startActivity(i);
        activity.finish();
    }



    @Override
    public Intent getIntentForTabId(Context context, int tabId) {
        Intent intent = null;

        // Tab 0 and any unknown id return null, which push handles for tab 0 by launching the
        // component. Tab 2 also returns null when the update tab is hidden.
        switch (tabId) {
            case 1:
                intent = new Intent(context, FragmentActivityPreference.class);
                break;
            case 2:
                if (ConfigFactory.getInstance(context).isShowUpdateTab()) {
                    intent = new Intent(context, UpdateActivity.class);
                }
                break;

        }
        return intent;
    }

    @Override
    public void addLauncherTabs(BaseTabActivity activity) {
        activity.addTab(0, R.string.lancher_tab_dynamed, org.zalvatec.component.vreader.R.drawable.lancher_tab_home);
        activity.addTab(1, org.zalvatec.component.vreader.R.string.lancher_tab_Account, R.drawable.lancher_tab_info);
        if (ConfigFactory.getInstance(activity).isShowUpdateTab()) {
            activity.addTab(2, org.zalvatec.component.vreader.R.string.lancher_tab_Update, org.zalvatec.component.vreader.R.drawable.lancher_tab_update);
        }

        // Tapping Account while tab "1" is already on top of the stack launches the component;
        // otherwise the tap just switches to tab 1.
        activity.getTabWidget().getChildAt(1).setOnClickListener(view -> {
            if(activity.stack.peek().id.equals("1")) {
                MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(kDynaMedComponentId);
                BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component,new MOBLComponentLaunchMethodNormal(), activity);
            }else{
                activity.getTabHost().setCurrentTab(1);
            }
        });
    }

    @Override
    public void push(BaseTabActivity activity, String tabId, Intent intent) {
        // Tab "0" with no intent launches the component in component mode instead of pushing an
        // activity. Any other push uses the default, and tab 0 also hides the title bar.
        if (tabId.equals("0") && intent == null) {
            MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(kDynaMedComponentId);
            component.setMoblMode(MOBL.MOBLMode.MOBLModeComponent);
            BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), activity);
        }else {
            super.push(activity, tabId, intent);
            if (tabId.equals("0")) {
                activity.hideTitleBar();
            }
        }
    }

    @Override
    public int getTabIdForComponentId(String componentId) {
        int tabId = -1;

        // Only this component maps to a tab (0); every other id gives -1.
        if (componentId.equals(kDynaMedComponentId)) {
            tabId = 0;
        }

        return tabId;
    }

    @Override
    public void refreshTabStrings(BaseTabActivity activity) {
        activity.refreshTab(0, R.string.lancher_tab_dynamed, org.zalvatec.component.vreader.R.drawable.lancher_tab_home);
        activity.refreshTab(1, org.zalvatec.component.vreader.R.string.lancher_tab_Account, R.drawable.lancher_tab_info);
        if (ConfigFactory.getInstance(activity).isShowUpdateTab()) {
            activity.refreshTab(2, org.zalvatec.component.vreader.R.string.lancher_tab_Update, org.zalvatec.component.vreader.R.drawable.lancher_tab_update);
        }
    }

    @Override
    public boolean isTargetLauncherImplementVreader() {
        return true;
    }
}

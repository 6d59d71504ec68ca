/*
 * Hosts the settings screens as support fragments and picks one of two layouts from the target
 * config's isPohone check. The menu fragment always starts in FrameLayoutMenu. With two panes,
 * details go into FrameLayoutContent beside it. With one pane, details replace the menu in that
 * same frame and go on the back stack. mDualPane is set once in onCreate and decides how
 * showDetails, onBackPressed, setTitle and onConfigurationChanged behave. A launching intent with
 * a "redirectTo" class opens that detail on start, and a locale change rebuilds the menu.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.BaseActionBarActivity;
import com.zalnolin.mobl.ui.activity.BaseTabActivity;

public class FragmentActivityPreference extends BaseActionBarActivity {


    /**
     * False when isPohone is true and true otherwise; set only in onCreate before any fragment is
     * created.
     */
    boolean mDualPane;
    /**
     * Id of the view last passed to showDetails; starts at 0.
     */
    int      mCurCheckPosition    = 0;
    /**
     * Intent action that LocaleSwitchFragment broadcasts after a locale change when this activity
     * has no parent.
     */
    public static String UPDATE_CONFIGURATION = "UPDATE_CONFIGURATION";
    /**
     * Shared with the fragments, which reach it through getActivity() to set titles and style
     * buttons.
     */
    MOBLPreferenceViewController preferenceViewController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before showMenuFragment, because the menu fragment reads this field
        // from the activity when it builds its view.
        preferenceViewController = BaseTargetFactory.getInstance().getDelegatLauncherConfig().getPreferenceViewController();
        if(BaseTargetFactory.getInstance().getTargetConfig().isPohone()){
            setContentView(R.layout.launcher_preferences_layout);
            mDualPane = false;
        }else{
            setContentView(R.layout.launcher_preferences_tab_layout);
            mDualPane = true;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        preferenceViewController.setTitle(this, mDualPane);
        // The commit runs later, so the menu's views and buttonList do not exist yet when onCreate
        // returns.
        showMenuFragment();

        // Only single-pane mode refreshes the title after each back stack change, using whatever
        // DetailsFragment sits in FrameLayoutMenu. Nothing happens when that frame holds no details.
        if (!mDualPane) {
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.FrameLayoutMenu);
                    if (shown instanceof DetailsFragment) {
                        DetailsFragment detailsFragment = (DetailsFragment) shown;
                        preferenceViewController.setFragmentTitle(detailsFragment, detailsFragment.getFragmentTitle());
                    }
                }
            });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start with the intent from getIntent(), so a redirectTo extra is acted on
        // again each time the activity starts while that intent holds it.
        startFragmentOnDemand(getIntent());
    }

    /**
     * Opens the detail whose menu button tag equals the "redirectTo" class; if several match, the
     * last one wins. With no match, a fresh untagged View is passed, so getDetailFragment returns
     * null and nothing opens. When FrameLayoutMenu does not hold the menu fragment, nothing matches.
     */
    public void startFragmentOnDemand(final Intent data) {
        if (data.getExtras() != null && data.getExtras().containsKey("redirectTo")) {
            // The extra is cast to Class, so a value of any other type throws ClassCastException
            // here.
            final Class redireactTo = (Class) data.getExtras().get("redirectTo");
            View redirectTo = new View(this);
            Fragment menu = getSupportFragmentManager().findFragmentById(R.id.FrameLayoutMenu);
            if (menu instanceof FragmentPreference) {
                FragmentPreference fragment = (FragmentPreference) menu;
                for (View tmp : fragment.buttonList) {
                    Class objectEvinch = (Class) tmp.getTag();
                    if (objectEvinch != null && objectEvinch.equals(redireactTo)) {
                        redirectTo = tmp;
                    }
                }
            }
            // The whole extras bundle becomes the detail's arguments, and passing true clears the
            // detail history in dual-pane mode.
            showDetails(redirectTo, data.getExtras(), true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a real locale change rebuilds anything. LocaleSwitchFragment calls this before it
        // stores the new locale, so the stored value is still the old one at this point.
        if (!newConfig.locale.equals(BaseTargetFactory.getInstance().localeManager.getLocale())) {
            if (mDualPane) {
                // popBackStack only queues a pop, so the count does not drop inside the loop and
                // one pop is queued per entry; for example, 2 entries queue 2 pops.
                for (int tmp = 0; tmp < getSupportFragmentManager().getBackStackEntryCount(); tmp++) {
                    getSupportFragmentManager().popBackStack();
                }
                // In dual pane the menu frame is never replaced by details, so it still holds the
                // FragmentPreference; -1 records that no button was selected.
                FragmentPreference fragment = (FragmentPreference) getSupportFragmentManager().findFragmentById(R.id.FrameLayoutMenu);
                final int selectedView = fragment.selectedView != null ? fragment.selectedView.getId() : -1;
                showMenuFragment();
                // Runs the queued pops and the replace now, so the new menu's buttons exist before
                // findViewById looks up the old selection. Account HTML row buttons get fresh
                // random ids, so an old id from those rows generally finds no view.
                getSupportFragmentManager().executePendingTransactions();

                View selectedView1 = findViewById(selectedView);
                if (selectedView1 != null) {
                    selectedView1.setEnabled(false);
                }

            } else {
                for (int tmp = 0; tmp < getSupportFragmentManager().getBackStackEntryCount(); tmp++) {
                    getSupportFragmentManager().popBackStack();
                }
                // The pops restore the old menu in this frame, so it is replaced by a new menu
                // fragment after the pops.
                FragmentPreference fragment = new FragmentPreference();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.FrameLayoutMenu, fragment);
                ft.commit();
            }

        }
        // The superclass runs after the fragments are rebuilt.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Uses replace, not add, and no back stack entry, so calling it again swaps the menu without
     * adding to the history.
     */
    private void showMenuFragment() {
        FragmentPreference fragment = new FragmentPreference();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.FrameLayoutMenu, fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if (mDualPane) {
            // Dual pane: pops detail history first; when it is empty, back goes to the parent
            // activity, or finishes this one when there is none.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            } else if (getParent() != null) {
                getParent().onBackPressed();
            } else {
                finish();
            }
        } else {
            // Single pane: only pops, so with an empty back stack the press does nothing and the
            // activity stays open.
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * When backStackIsAdd is true (menu taps and redirects), the detail is not recorded; the menu
     * button is marked pressed and earlier history is cleared. When it is false, the replace goes
     * on the back stack.
     */
    public void showDetails(
        View v,
        Bundle bundle,
        boolean backStackIsAdd) {
        mCurCheckPosition = v.getId();

        if (mDualPane) {
            DetailsFragment details = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.FrameLayoutContent);

            // Skips work when the same detail is already shown; for example, tapping the locale
            // button twice in dual pane keeps the existing fragment.
            if (details == null || details.getShownIndex() != v.getId()) {
                details = getDetailFragment(v, bundle);
                if (details != null) {
                    FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                    ft2.replace(R.id.FrameLayoutContent, details);
                    if (!backStackIsAdd) {
                        ft2.addToBackStack(null);
                    } else {
                        FragmentPreference fragment = (FragmentPreference) getSupportFragmentManager().findFragmentById(
                                R.id.FrameLayoutMenu);
                        fragment.setStatePress(v);
                        // These pops are queued before ft2 is committed, so they run first and the
                        // new detail ends up on an empty back stack.
                        for (int tmp = 0; tmp < getSupportFragmentManager().getBackStackEntryCount(); tmp++) {
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                    ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft2.commit();
                }
            }
        } else {
            // Single pane always creates a new detail, even for the same view, and stacks it over
            // the menu so that back returns to the menu.
            DetailsFragment details = getDetailFragment(v, bundle);
            if (details != null) {
                FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                ft2.replace(R.id.FrameLayoutMenu, details);
                ft2.addToBackStack(null);
                ft2.commit();
            }
        }

    }

    /**
     * Dual pane shows the title in the in-layout details header, gives that header's parent the
     * gradient background and hides the tab parent's title bar. Single pane passes the title to
     * the parent activity, which must exist.
     */
    @Override
    public void setTitle(final CharSequence title) {

        if (mDualPane) {
            super.setTitle("");
            TextView detailsTitle = (TextView) findViewById(R.id.TextViewdDetailsTitle);
            detailsTitle.setText(title);
            View button = (ViewGroup) detailsTitle.getParent();
            button.setBackgroundResource(R.drawable.lancher_title_gradient_bg);
            ((BaseTabActivity) getParent()).hideTitleBar();
        } else {
            super.setTitle(title);
            getParent().setTitle(title);
        }

    }

    /**
     * The view's tag is the detail Fragment class to create. Untagged views give null, such as a
     * plain View, the feedback, logout and forced update buttons, or ButtonServers outside debug
     * mode. Non-null extras become the arguments bundle, taking the place of any bundle that
     * newInstance set.
     */
    public DetailsFragment getDetailFragment(
        final View v,
        final Bundle extras) {
        DetailsFragment details;
        final Class klass = (Class) v.getTag();
        if (klass != null) {
            details = DetailsFragment.newInstance(klass, v.getId());
            if (extras != null) {
                details.setArguments(extras);
            }
        } else {
            details = null;
        }
        return details;
    }

    @Override
    public boolean onSearchRequested() {
        // Search is handled by the parent activity, which must be non-null here.
        return getParent().onSearchRequested();
    }

}

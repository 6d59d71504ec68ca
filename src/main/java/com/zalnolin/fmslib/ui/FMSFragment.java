package com.zalnolin.fmslib.ui;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnolin.fmslib.R;

import java.util.List;

/**
 * A Fragment with support for navigation controllers and modal
 * presentation.
 */
public class FMSFragment extends Fragment {
    /**
     * The controller this fragment was pushed to, or null while it is not on a navigation stack.
     */
    @Nullable
    private FMSNavigationController navigationController;

    @Nullable
    private FMSNavigationItem navigationItem = null;

    @Nullable
    private FMSFragment presentedFragment;

    @Nullable
    private FMSFragment presentingFragment;

    @Nullable
    private FMSFragment rootFragment; // restored when the presented fragment is dismissed

    @Nullable
    private Runnable presentCompletion; // run when this fragment is displayed after a presentation

    @Nullable
    private Runnable dismissCompletion; // run when this fragment is removed after a dismissal

    @Nullable
    private FMSFragmentActivity fragmentActivity;

    private String title;

    public FMSFragment () {
        // Retained across activity recreation, so the presentation links and pending completions
        // survive a configuration change.
        setRetainInstance(true);
    }

    public FMSFragmentActivity getFragmentActivity () {
        return fragmentActivity;
    }

    void setFragmentActivity (final FMSFragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    /**
     * FMSFragment-specific stuff when the fragment is pushed on a navigation
     * controller
     *
     * @param navigationController the controller the fragment was pushed to
     */
    public final void wasPushedTo (FMSNavigationController navigationController) {
        this.navigationController = navigationController;
    }

    /**
     * FMSFragment-specific stuff when the fragment is popped off the navigation
     * stack
     *
     * @param navigationController the controller the fragment was popped from
     */
    public final void wasPoppedFrom (FMSNavigationController navigationController) {
        this.navigationController = null;
    }

    /**
     * Gets the FMSNavigationController for this fragment: the controller it
     * was pushed to, otherwise the one of its parent FMSFragment, or null.
     * This enables the ability to add FMSFragments as sub-fragments, and
     * still support navigation.
     *
     * @return the FMSNavigationController for this fragment.
     */
    public FMSNavigationController getNavigationController () {
        // The fragment's own controller wins. Otherwise the lookup walks up through FMSFragment
        // parents, so nested fragments share the outer one's stack.
        if (navigationController != null) return navigationController;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof FMSFragment)
            return ((FMSFragment) parentFragment).getNavigationController();

        return null; // failure
    }

    public FMSNavigationItem getNavigationItem () {
        // A navigation item exists only while this fragment is pushed. The stored title is
        // reapplied on every call.
        if (navigationController == null) return null;
        if (navigationItem == null) navigationItem = new FMSNavigationItem();
        if (title != null) navigationItem.setTitle(title);
        return navigationItem;
    }

    /**
     * Call this method when the title of the fragment changes. The title is
     * applied to the navigation item.
     *
     * @param title the new title
     */
    public void setTitle (String title) {
        this.title = title;
        // If the fragment is not pushed yet, the title stays in the field and is applied on a
        // later getNavigationItem call.
        getNavigationItem(); // precreate
    }

    /**
     * Call this method to present the specified fragment modally. The
     * transition to the passed fragment performs a slide up animation if
     * animated is true. A completion block can be specified to perform some
     * additional work after the presentation is complete.
     *
     * @param fragment   the fragment to present
     * @param animated   whether to slide the fragment up
     * @param completion run once the presented fragment is resumed
     */
    protected void present (final FMSFragment fragment, final boolean animated, @Nullable Runnable completion) {
        // Retain current fragment and start the new fragment
        presentedFragment = fragment;
        // fragmentActivity must already be set, through setRootFragment or an earlier present, or
        // the calls below fail.
        presentedFragment.setFragmentActivity(fragmentActivity);
        presentedFragment.presentingFragment = this;
        presentedFragment.presentCompletion = completion;

        // First retrieve the real root fragment from the FMSFragmentActivity
        rootFragment = fragmentActivity.getRootFragment();

        // Next replace the fragment and slide the new fragment up from the
        // bottom

        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        // The exit animation is 0, so the outgoing fragment vanishes without animating while the
        // new one slides up.
        if (animated) transaction.setCustomAnimations(R.anim.fms_fragment_slide_up_enter, 0);
        transaction.replace(R.id.rootFragment, fragment);
        transaction.commit();
    }

    /**
     * Dismisses the fragment, reverting to the original presentingFragment. If
     * animated is true, the dismissed fragment will slide down out of the
     * screen.
     *
     * @param animated   whether to slide the fragment down
     * @param completion - a completion block can be specified
     */
    protected void dismiss (final boolean animated, @Nullable Runnable completion) {
        // When called on the presented fragment itself, which has presented nothing, the call
        // forwards to its presenter, which owns the transaction.
        if (presentedFragment == null) {
            if (presentingFragment != null) presentingFragment.dismiss(animated, completion);

            return;
        }

        // This runs from the presented fragment's onPause, as the replace removes it.
        presentedFragment.dismissCompletion = completion;

        // Slide the topmost fragment down off the screen and restore
        // the root fragment
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        if (animated) transaction.setCustomAnimations(0, R.anim.fms_fragment_slide_down_exit);
        transaction.replace(R.id.rootFragment, rootFragment);
        transaction.commit();

        // Cleared so that a repeated dismiss forwards upward or does nothing.
        presentedFragment = null;
    }

    @Override
    public void onPause () {
        super.onPause();

        // Run once, then cleared, so a later pause does not run it again.
        if (dismissCompletion != null) {
            dismissCompletion.run();
            dismissCompletion = null;
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        // Runs on the first resume after being presented, then is cleared so later resumes skip
        // it.
        if (presentCompletion != null) {
            presentCompletion.run();
            presentCompletion = null;
        }
    }

    /**
     * Returns a list of views to display in the navigation bar.
     *
     * @return the toolbar views, or null by default
     */
    @Nullable
    public List<View> getToolbarItems () {
        return null;
    }
}

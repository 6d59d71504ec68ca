/*
 * Keeps a stack of FMSFragment children and shows the top one in the fragmentHost container
 * through the child fragment manager. push, popFragment and popTo change the list, notify the
 * affected fragment, refresh the bars from the new top fragment's navigation item and toolbar
 * items, and then commit a replace transaction. The bar and toolbar fields are taken from the
 * inflated layout in onCreateView, and updateBars reads the toolbar, so setFragments refreshes the
 * bars only once a toolbar exists. onViewCreated and onResume both put the current top fragment
 * back into the host.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class FMSNavigationController extends FMSFragment
{

    private FMSNavigationBar navigationBar = null;
    private FMSToolbar toolbar = null;
    /**
     * Index 0 holds the root fragment and the last index holds the top; popFragment never removes
     * the root.
     */
    private ArrayList<FMSFragment> fragments = new ArrayList<>();

    /**
     * Lazily builds a bar from the fragment activity when none has been set; onCreateView later
     * overwrites this field with the bar from the layout.
     */
    public FMSNavigationBar getNavigationBar() {
        if (navigationBar == null) {
            navigationBar = new FMSNavigationBar(getFragmentActivity());
        }
        return navigationBar;
    }

    public void setNavigationBar(@Nullable FMSNavigationBar navigationBar) {
        this.navigationBar = navigationBar;
    }

    /**
     * Updates the top items in the navigation and tool bars.
     */
    private void updateBars() {

        // This call is made for its side effect: it guarantees the navigationBar field is non-null
        // before the field is used directly below.
        getNavigationBar();
        FMSFragment fragment = getTopFragment();
        FMSNavigationItem navItem = fragment.getNavigationItem();
        navigationBar.setTitle(navItem.getTitle());
        ArrayList<View> items = navItem.getLeftItems();
        // A back arrow is shown only above the root, and tapping it pops with animation. The list
        // is copied before the insert so the navigation item's own list is unchanged: with left
        // items [A] and two fragments on the stack, the bar shows [arrow, A] while the item still
        // holds [A]. A new arrow view is made on each refresh.
        if (fragments.size() > 1) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.fms_back_arrow));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popFragment(true);
                }
            });
            items = new ArrayList<>(items);
            items.add(0, imageView);
        }
        navigationBar.setLeftItems(items);
        navigationBar.setRightItems(navItem.getRightItems());

        toolbar.setItems(fragment.getToolbarItems());
    }

    /**
     * Appends the fragment, gives it the activity, notifies it, and refreshes the bars for it
     * before replacing the hosted fragment. When animated is true, the slide-left enter and exit
     * animations are used.
     */
    public void push(FMSFragment fragment, boolean animated) {
        fragments.add(fragment);
        fragment.setFragmentActivity(getFragmentActivity());
        fragment.wasPushedTo(this);
        updateBars();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.fms_fragment_slide_left_enter, R.anim.fms_fragment_slide_left_exit);
        }
        transaction.replace(R.id.fragmentHost, fragment);
        transaction.commit();
    }

    /**
     * Pops a fragment from the fragment stack.
     *
     * @param animated  If the transition to the fragment below the topmost one should be animated.
     * @return The popped fragment, or null if only the root fragment is on the stack.
     */
    @Nullable
    public FMSFragment popFragment(boolean animated) {
        FMSFragment popped = null;
        // With one fragment on the stack the top index is 0, so nothing is popped and null is
        // returned; the stack must not be empty.
        int top = getTopFragmentIndex();
        if (top != 0) {
            popped = fragments.remove(top);
            popped.wasPoppedFrom(this);
            // The bars are refreshed after the removal so they describe the new top, which the
            // transaction then shows, using the slide-right animations when animated.
            updateBars();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(R.anim.fms_fragment_slide_right_enter, R.anim.fms_fragment_slide_right_exit);
            }
            transaction.replace(R.id.fragmentHost, getTopFragment());
            transaction.commit();
        }
        return popped;
    }

    /**
     * Pops fragments from the fragment stack until the popToFragment is shown.
     *
     * @param popToFragment The fragment to pop to.
     * @param animated  If the transition is animated.
     * @return The fragments remaining on the stack.
     */
    @Nullable
    public ArrayList<FMSFragment> popTo(FMSFragment popToFragment, boolean animated) {

        // Each loop step pops one fragment with its own transaction, so three fragments above the
        // target mean three commits. A target that is not in the stack leaves the stack untouched.
        // The returned list is the live stack itself.
        if (fragments.contains(popToFragment)) {
            while (getTopFragment() != popToFragment) {
                popFragment(animated);
            }
        }

        return fragments;
    }

    @NotNull
    public ArrayList<FMSFragment> popToRootFragment(boolean animated) {
        // Requires a non-empty stack, because index 0 is read directly.
        return popTo(fragments.get(0), animated);
    }

    private int getTopFragmentIndex() {
        return fragments.size() - 1;
    }

    @NotNull
    public FMSFragment getTopFragment() {
        // On an empty stack the index is -1, so get throws IndexOutOfBoundsException.
        FMSFragment fragment = fragments.get(getTopFragmentIndex());
        return fragment;
    }

    @NotNull
    public FMSFragment getVisibleFragment() {

        return null;
    }

    @NotNull
    public ArrayList<FMSFragment> getFragments() {
        // Returns the live list; changes made through it skip the bar refresh and the fragment
        // notifications.
        return fragments;
    }

    /**
     * Sets the fragments stack and notifies each fragment that it was pushed to this controller.
     *
     * @param fragments The new fragment stack.
     */
    public void setFragments(@NotNull ArrayList<FMSFragment> fragments, boolean animated) {
        // Keeps the caller's list itself, so later changes to that list change this stack. No
        // transaction is committed here; the host shows the new top on the next push, pop,
        // onViewCreated or onResume.
        this.fragments = fragments;
        for (FMSFragment f : fragments) {
            f.wasPushedTo(this);
        }
        if (toolbar != null) {
            updateBars();
        }
    }

    /**
     * These fields are static, so each animation is loaded once with the first caller's activity
     * and then shared by every controller.
     */
    private static Animation hideNavigationBarAnimation = null;
    private static Animation showNavigationBarAnimation = null;

    public void setNavigationBarHidden(boolean isHidden, boolean animated) {
        // Animates only when asked to and when the hidden state actually changes; the visibility
        // is set either way.
        if (animated && isHidden != isNavigationBarHidden()) {
            if (isHidden) {
                if (hideNavigationBarAnimation == null) {
                    hideNavigationBarAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fms_fragment_slide_up_exit);
                }
                navigationBar.startAnimation(hideNavigationBarAnimation);
            } else {
                if (showNavigationBarAnimation == null) {
                    showNavigationBarAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fms_fragment_slide_down_enter);
                }
                navigationBar.startAnimation(showNavigationBarAnimation);
            }
        }
        navigationBar.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    public void setNavigationBarHidden(boolean isHidden) {
        setNavigationBarHidden(isHidden, false);
    }

    public boolean isNavigationBarHidden() {
        // Hidden means GONE only, so an INVISIBLE bar counts as shown.
        return navigationBar.getVisibility() == View.GONE;
    }

    private static Animation hideToolbarAnimation = null;
    private static Animation showToolbarAnimation = null;

    /**
     * Follows the same rules as setNavigationBarHidden for the toolbar, using the slide-down exit
     * and slide-up enter animations.
     */
    public void setToolbarHidden(boolean isHidden, boolean animated) {
        if (animated && isHidden != isToolbarHidden()) {
            if (isHidden) {
                if (hideToolbarAnimation == null) {
                    hideToolbarAnimation = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.fms_fragment_slide_down_exit);
                }
                toolbar.startAnimation(hideToolbarAnimation);
            } else {
                if (showToolbarAnimation == null) {
                    showToolbarAnimation = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.fms_fragment_slide_up_enter);
                }
                toolbar.startAnimation(showToolbarAnimation);
            }
        }
        toolbar.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    public void setToolbarHidden(boolean isHidden) {
        setToolbarHidden(isHidden, false);
    }

    public boolean isToolbarHidden() {
        return toolbar.getVisibility() == View.GONE;
    }

    public FMSToolbar getToolbar() {
        return toolbar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Binds both bars from the layout, replacing any bar made by getNavigationBar or passed to
        // setNavigationBar.
        View view = inflater.inflate(R.layout.fms_navigation_controller, container, false);
        navigationBar = (FMSNavigationBar)view.findViewById(R.id.navigationBar);
        toolbar = (FMSToolbar) view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Fragments set before the view existed are shown here, after the bars are refreshed for
        // the top one.
        if (!fragments.isEmpty()) {
            updateBars();
            FMSFragment fragment = getTopFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentHost, fragment);
            transaction.show(fragment);
            transaction.commit();
        }
    }

    @Override
    public void onResume()
    {
        // Repeats the onViewCreated work on each resume, putting the current top fragment back
        // into the host before the superclass resumes.
        if (!fragments.isEmpty()) {
            updateBars();
            FMSFragment fragment = getTopFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentHost, fragment);
            transaction.show(fragment);
            transaction.commit();
        }
        super.onResume();
    }
}

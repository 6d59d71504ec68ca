package com.zalnolin.jreader.controls;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.zalnolin.jreader.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controlling of PDF reader menu tool bar
 * shows and hide menu
 *
 */
public class MenuController
{
    private View layoutMenu;
    private Timer menuDisappearanceTimer;
    private boolean isVisible;

    private Handler getViewHandler;
    iOnNextPrevListener listener;
    /**
     * This interface need for processing menu buttons clicks
     */
    public interface iOnNextPrevListener
    {
        /**
         * Callback on previous button click
         */
        void onPrevClick();

        /**
         * Callback on next button click
         */
        void onNextClick();

        /**
         * Callback on thumbnail button click
         */
        void onThumbMenuClick();
    }

    /**
     * Set up menu controller
     * @param mContext context
     * @param parentlayout main pdf render view layout
     * @param listener clicks listener
     */
    public MenuController(Context mContext,View parentlayout,iOnNextPrevListener listener)
    {
        // mContext must be an Activity. The Handler is created on the UI thread so timer callbacks
        // run there. Off the UI thread, getViewHandler stays null until that runnable has run.
        this.listener = listener;

        ((Activity) mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                getViewHandler = new Handler();

            }
        });

        layoutMenu = parentlayout.findViewById(R.id.TableLayout01_PDFVIewSection);

        // Consumes every touch on the menu so it does not reach the page view beneath.
        layoutMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        // The menu starts visible, and the auto-toggle timer starts at once.
        isVisible = true;


        menuDisappearanceTimerRun();

        //set listeners
        View view = layoutMenu.findViewById(R.id.ImageButton01_Lib);
        if (view != null) {//If checking control not null - set listener
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The library button only hides the menu and does not notify the listener.
                    cancelMenuTimer();
                    disableButton();
                    hideMenu();
                }
            });
        }

        view = layoutMenu.findViewById(R.id.ImageButton01_previus);
        if (view != null) {//If checking control not null - set listener
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    MenuController.this.listener.onPrevClick();
                    // Prev and next restart the timer, so the menu stays up 5 seconds after the
                    // last press. The thumbnail button does not restart it.
                    menuDisappearanceTimerRun();
                }
            });
        }

        view = layoutMenu.findViewById(R.id.ImageButton01_next);
        if (view != null) {//If checking control not null - set listener
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    MenuController.this.listener.onNextClick();
                    menuDisappearanceTimerRun();
                }
            });
        }

        view = layoutMenu.findViewById(R.id.ImageButton01_thumbnails);
        if (view != null) {//If checking control not null - set listener
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    MenuController.this.listener.onThumbMenuClick();

                }
            });
        }
    }

    /**
     * Timer that toggles the menu after 5 seconds
     */
    public void menuDisappearanceTimerRun() {
        // Cancelling first keeps at most one pending toggle.
        if (menuDisappearanceTimer != null) //If the previous timer exists,then we cancel it
        {
            menuDisappearanceTimer.cancel();
        }

        // The timer runs only when the resource string is exactly "1".
        if (layoutMenu.getContext().getResources().getString(R.string.pdf_timers_enable).equals("1")) { //If in the configs the timer is enabled,then we launch it
            menuDisappearanceTimer = new Timer();
            menuDisappearanceTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // The task runs on the timer's thread, so the toggle is posted to the UI
                    // thread before it touches views.
                    getViewHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This toggles rather than hides, so a hidden menu is shown again when
                            // the timer fires.
                            MenuController.this.showHideMenu();
                        }
                    });
                }
            }, 5000);    //time before disappearance of menu

        }
    }

    /**
     * Stopping the timer
     */
    public void cancelMenuTimer()
    {
        if(menuDisappearanceTimer!=null)
        {
            menuDisappearanceTimer.cancel();
        }
    }

    /**
     * Show or hide menu
     */
    public void showHideMenu()
    {
        if(isVisible)
        {
            // Alpha animation leaves the buttons in place and clickable, so they are disabled
            // while the menu is hidden.
            disableButton();
            hideMenu();
        }
        else
        {
            enableButtons();
            showMenu();
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Show menu
     */
    public void showMenu() {
        if (isVisible == false) {
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setDuration(200);
            // Fill-after keeps the final alpha once the animation ends; without it the menu would
            // snap back.
            alpha.setFillAfter(true);
            if (layoutMenu != null)
                layoutMenu.startAnimation(alpha);
            menuDisappearanceTimerRun();

            // The flag flips as soon as the animation starts, not when it finishes.
            isVisible = !isVisible;
        }
    }

    /**
     * Hide menu
     */
    public void hideMenu()
    {
        if(isVisible)
        {
            AlphaAnimation alpha=new AlphaAnimation(1.0f,0.0f);
            alpha.setDuration(200);
            alpha.setFillAfter(true);
            if(layoutMenu!=null)
                layoutMenu.startAnimation(alpha);
            isVisible=!isVisible;
        }
    }

    private void disableButton()
    {
        setButtonState(false);
    }
    private void enableButtons()
    {
        setButtonState(true);
    }
    /**
     * Any of the buttons may be absent from the layout, so each is null-checked.
     */
    private void setButtonState(boolean enable)
    {
        if (layoutMenu != null)
        {

            if (layoutMenu.findViewById(R.id.ImageButton01_Lib) != null)
                layoutMenu.findViewById(R.id.ImageButton01_Lib).setEnabled(enable);

            if (layoutMenu.findViewById(R.id.ImageButton01_thumbnails) != null)
                layoutMenu.findViewById(R.id.ImageButton01_thumbnails).setEnabled(enable);

            if (layoutMenu.findViewById(R.id.ImageButton01_previus) != null)
                layoutMenu.findViewById(R.id.ImageButton01_previus).setEnabled(enable);

            if (layoutMenu.findViewById(R.id.ImageButton01_next) != null)
                layoutMenu.findViewById(R.id.ImageButton01_next).setEnabled(enable);
        }
    }

    /**
     * Return menu view
     */
    public View getView(){
        return layoutMenu;
    }
}

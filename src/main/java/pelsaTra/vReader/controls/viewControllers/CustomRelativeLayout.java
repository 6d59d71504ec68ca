/*
 * Turns touches passing through a RelativeLayout into tap, horizontal-swipe and scroll callbacks
 * on an optional iOnMoveSidesListener, without taking the touches from its children.
 * onInterceptTouchEvent feeds each event to a GestureDetector driven by the inner
 * MyGestureDetector, which reads and writes the layout's mLastClickTime. That timestamp is a
 * shared 1600 ms debounce: taps and scrolls inside the window are dropped, and an accepted tap,
 * scroll or swipe restarts it, so a swipe also silences the tap or scroll that follows.
 */
package pelsaTra.vReader.controls.viewControllers;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import pelsaTra.vReader.controls.iOnMoveSidesListener;

public class CustomRelativeLayout extends RelativeLayout
{
    private Context mContext;
    private iOnMoveSidesListener listener;
    private GestureDetector gestureDetector;
    /**
     * Elapsed-realtime milliseconds of the last reported gesture; 0 means none yet, so the first
     * tap or scroll passes once the device has been up longer than 1600 ms.
     */
    private long mLastClickTime = 0;

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * A fling must exceed both this distance in pixels and the velocity below in pixels per
         * second to count as a swipe.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Dropped taps leave the timestamp untouched, so the window runs from the last
            // accepted gesture: after a swipe at 9000 ms, a tap at 10000 ms (1000 ms later) is
            // ignored and one at 10700 ms is reported.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1600)
            {
                return super.onSingleTapConfirmed(e);
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            if (listener != null)
                listener.onSingleTap();

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            float DistanceX = (e2.getX() - e1.getX());
            float DistanceY = (e2.getY() - e1.getY());
            
            // Only flings that move farther sideways than up or down are handled; vertical flings
            // return false.
            if (Math.abs(DistanceX) > Math.abs(DistanceY)) // swipe sidemoves
            {
                // Both limits must pass, so a 150 px fling at 80 px/s is rejected.
                if (Math.abs(DistanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (DistanceX > 0) // right swipe
                    {
                        if (listener != null)
                        	listener.onRightMovement();
                    }
                    else // left swipe
                    {
                        if (listener != null)
                        	listener.onLeftMovement();
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
                else
                {
                    return false;
                }

                return true;
            }
            
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // onScroll fires repeatedly during one drag, so this check reports at most one scroll
            // per 1600 ms.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1600)
            {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            if (CustomRelativeLayout.this.listener != null)
            	CustomRelativeLayout.this.listener.onScroll();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public CustomRelativeLayout(Context context)
    {
        super(context);
        mContext = context;
        gestureDetector = new GestureDetector(mContext, new MyGestureDetector());        
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        gestureDetector = new GestureDetector(mContext, new MyGestureDetector());        
    }

    public void setOnMoveSidesListener(iOnMoveSidesListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public boolean  onInterceptTouchEvent(MotionEvent event) 
    {
        // The detector's result is ignored and the superclass decides interception, so children
        // still receive every event while the detector only observes.
        gestureDetector.onTouchEvent(event);
        
        return super.onInterceptTouchEvent(event);
    }
    
    /**
     * Lets other code apply the same debounce window.
     */
    public long getLastClickTime()
    {
    	return mLastClickTime;
    }
}

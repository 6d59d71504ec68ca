/*
 * Opens a PDF named by a VIEW intent and shows it in a page reader with an overlay of bottom
 * buttons, a thumbnail strip and a page-number label. onCreate only obtains the render core (or
 * finishes); createUI then builds the view tree around that core and returns it for the caller to
 * install, so it must run after onCreate succeeds and before any configuration change or menu
 * callback. Page changes in the reader flow through handlerShowLable to the label and through
 * setCurrentlyViewedPreview to the thumbnails. Label and thumbnail hiding is driven by
 * java.util.Timer tasks that reach the UI thread through a Handler or runOnUiThread. The timers,
 * visibility flags and core are shared by all of these paths and released in onDestroy.
 */
package com.zalnolin.jreader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.MenuController;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFPreviewPagerAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.views.DocumentReaderView;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.jreader.views.TwoWayView;

import java.util.Timer;
import java.util.TimerTask;

public class BasePdfReaderActivity extends Activity
                                   implements MenuController.iOnNextPrevListener,
                                              TwoWayView.iSetRunTimers,
                                              PDFRenderManager.iCatchOutOfMemory
{														
	/**
	 * Log tag used by openFile.
	 */
	private final static String TAG = "BasePdfReaderActivity";
			
	private PDFPageAdapter mDocViewAdapter;	
	
    /**
     * Tracks whether the thumbnail strip is shown; it starts true when the bottom buttons are
     * disabled, because the strip then stays on screen.
     */
    private boolean isThumbMenuVisible = false;    

    private View buttonsView;
    
    private RelativeLayout parentLayout;
    
    private TwoWayView mPreview;
    private PDFRenderManager core;
    private ReaderView docView;
    private MenuController bottomMenu;
    private FrameLayout mPreviewBarHolder;
    private TextView labelPageNum;
      
    private LinearLayout LayoutPageLable;
    /**
     * Each timer is replaced rather than rescheduled, since a cancelled java.util.Timer cannot
     * accept new tasks.
     */
    private Timer menuDisappearanceTimer,previewDisappearanceTimer;
    private boolean isLableVisible=false;
    /**
     * Runs on the thread that created the activity, so the label timer's background task can fade
     * the label out safely through it; it also cancels the label timer before hiding.
     */
    public Handler handlerHideLable=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (menuDisappearanceTimer!=null) {
				menuDisappearanceTimer.cancel();				
			}			
			hideLableView();
			return false;
		}
	});    
  
    /**
     * msg.obj carries the 1-based reader position as a string. In two-page mode a position maps to
     * a spread: position 3 gives "005/006", or only "005" when position + 1 is not below
     * countPages().
     */
    public Handler handlerShowLable=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		// Messages without a payload are ignored and leave the hide timer running.
    		if (msg.obj != null ) {
				//Cancel the pending hide of the label.
				if (menuDisappearanceTimer!=null) {
					menuDisappearanceTimer.cancel();				
				}
				
				int pageNo=Integer.valueOf(msg.obj.toString());
				
				if (core.getDisplayPages() == 1) {
					showLableView(castTotextLabel(pageNo));
				}else {				
					if (pageNo+1 < core.countPages()) {
						 showLableView(castTotextLabel(2*pageNo-1)+"/"+castTotextLabel(2*pageNo));
					}else {
						showLableView(castTotextLabel(2*pageNo-1));
					}
				}	
			}
    	}
    };
    
    /**
     * Set from the "isLandscapeTwoPage" intent extra; only then are zoom corrections applied on
     * rotation.
     */
    private boolean isLandscapeTwoPage=false;
    /**
     * Ratio between the expected and the actual page height; the landscape branch recomputes it
     * only while it is still 1.0.
     */
    private float scaleFactor=1.0f;
    private int height;
    private int width;
    private int mOrientation;
    private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    /**
     * Window-metrics height captured in createUI, compared against the current height after
     * rotation.
     */
    private int initialHeight=0;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Devices whose screen layout is neither large nor xlarge are locked to portrait.
		if (isApplicatioRunOnPhoneDevice()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		core = getPdfCore(savedInstanceState);
			
		// Without a core (no VIEW intent, open failure or password needed) the activity closes
		// before any UI is built.
		if (core == null)
		{
			finish();
			return;
		}
		
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle!=null)
			if(bundle.containsKey("isLandscapeTwoPage"))
				isLandscapeTwoPage=bundle.getBoolean("isLandscapeTwoPage");				
	       					
		
		final Configuration configuration = getResources().getConfiguration();
		mOrientation = configuration.orientation;					

	}
	
	private boolean isApplicatioRunOnPhoneDevice(){
		// Masks the size bits of screenLayout; any size other than large or xlarge counts as a
		// phone.
		boolean isTabletXLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isTabletLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE; 
		return !isTabletXLarge && !isTabletLarge;
	}
		
	/**
	 * Returns null when no core exists; otherwise the reader sits under the overlay, because
	 * buttonsView is added second and is drawn on top.
	 */
	protected RelativeLayout createUI(Bundle savedInstanceState)
	{
		if (core == null)
			return null;
		
		docView = new DocumentReaderView(this)
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{			
				// The resource string "1" means auto-hide timers are on. With timers off, a double
				// tap toggles only the thumbnails; with timers on it toggles the bottom menu and
				// closes the thumbnails.
				if(!getString(R.string.pdf_timers_enable).equals("1")) //if timer is TURN OFF					
				{
					if (isThumbMenuVisible) {
						hideThumbMenu();
					} else {
						showThumbMenu();
					}
				}
				else  //if timer is TURN ON 
				{
					bottomMenu.showHideMenu();
					hideThumbMenu();	
				}
					
				return true;
			}
			// Keeps the thumbnail highlight in step and posts index + 1 so the label shows a
			// 1-based number.
			@Override
			public void onMoveToChild(View view, int i)
			{
				if (core == null)
					return;
				super.onMoveToChild(view, i);	
				setCurrentlyViewedPreview();
				Message msg = new Message();
				msg.obj = String.valueOf(i+1);
				handlerShowLable.sendMessage(msg);												
			}									
		};
				
		mDocViewAdapter = new PDFPageAdapter(this, core);	
		docView.setAdapter(mDocViewAdapter);
		
		// Must precede the addView of buttonsView, since it inflates that view.
		makeAdditionalOverlayView();
		
		docView.setDisplayedViewIndex(0);
		
		parentLayout=new RelativeLayout(this);				
		parentLayout.addView(docView);	
		parentLayout.addView(buttonsView);

		
		// Full display size, later used as the short and long screen sides when rotation rescales
		// pages.
		Point screenSize = getDisplaySize(this);
		height = screenSize.y;
		width = screenSize.x;
		
		//these line are for getting high of screen for getting return actual height of screen when its orientation change
		//in short these line is for keep the track of initial height of screen
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		initialHeight=metrics.heightPixels;		
					
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle!=null)
			if(bundle.containsKey("name"))
				setTitle(bundle.getString("name"));						
	
		return parentLayout;
	}
	/**
	 * Hides the label, rescales pages only in two-page mode, lets the reader relayout, then closes
	 * the bottom menu if open; runOnUiThread runs the close at once here, since this callback is
	 * already on the UI thread.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		hideLableView();
		
		if (isLandscapeTwoPage) {
			makeAccordingChangesInPage(newConfig);			
		}		
		
		docView.onConfigurationChanged();					
		
		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (bottomMenu.isVisible()) {
					bottomMenu.showHideMenu();					
				}				
			}
		});		
	}
	
	/**
	 * Converts the current zoom across a rotation so a zoomed page keeps a similar size; the
	 * result is never below 1.0 and scrolling is horizontal only in landscape.
	 */
	private void makeAccordingChangesInPage(Configuration newConfig) {
		float scale=docView.getScaleValue();
		Log.v("get scale", " scale="+scale);
		boolean isHorizontalScroll=false;
		if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
							
				if (scaleFactor==1) {
					PointF sizeNormal=mDocViewAdapter.getmPageSizesVertical();				
					// Height a single page would take at the short side's width, e.g. 1080 × 800 /
					// 600 = 1440 on a 1080×1920 screen.
					float sizeShouldbe=Math.min(height, width)*sizeNormal.y/sizeNormal.x;
					float sizeIs;
					// available height of the view, corrected by the screen decorations
					if (Build.VERSION.SDK_INT >= 17) {
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int currentHeight = metrics.heightPixels;
						// Short side minus the decoration gap: 1080 − (1920 − 1800) = 960, giving
						// scaleFactor 1440 / 960 = 1.5, so zoom 2.0 becomes 3.0.
						sizeIs = Math.min(initialHeight, currentHeight) - (Math.max(initialHeight, currentHeight) - docView.getHeight());
					} else {
						sizeIs = Math.min(height, width) - (Math.max(height, width) - docView.getHeight());
					}
					scaleFactor=sizeShouldbe/sizeIs;					
				}			
							
				if (scale>1.0) {
					scale*=scaleFactor;
				}				
				isHorizontalScroll=true;			
		}
		else
		{
			PointF size=mDocViewAdapter.mPageSizesHorisontal();
			// The horizontal size holds two pages side by side, so the width is halved: 1080 × 800
			// / (1200 / 2) = 1440; with a view height of 960 the factor is 1.5 and zoom 3.0
			// becomes 2.0.
			float sizeShouldbe=Math.min(height, width)*size.y/(size.x/2.0f);
			scaleFactor=sizeShouldbe/docView.getHeight();
			if (scale>1.0) {
				scale/=scaleFactor;
			}
		}
		
		// Zoom below fit-to-screen is not allowed.
		if (scale<1.0f) {
			scale=1.0f;
		}
		
		 Log.v("get scale", " scale="+scale);
		 mDocViewAdapter.setCore(core);
		 docView.updateAdapterConfigChanged(true,scale, isHorizontalScroll);					

	}
	
	/**
	 * Inflates the overlay and wires the thumbnail strip into its holder; a thumbnail tap jumps
	 * the reader to that item id and then toggles the strip, which only has an effect when timers
	 * are on.
	 */
	void makeAdditionalOverlayView()
	{		
		buttonsView  = getLayoutInflater().inflate(R.layout.jreader_buttons, null);
		bottomMenu = new MenuController(this, buttonsView, this);			
		
 		mPreviewBarHolder = (FrameLayout) buttonsView.findViewById(R.id.PreviewBarHolder);		
 		labelPageNum=(TextView)buttonsView.findViewById(R.id.TextViewMessage);
 		LayoutPageLable=(LinearLayout)buttonsView.findViewById(R.id.LayoutPageLable);
		
		mPreview=new TwoWayView(this);
		mPreview.setOrientation(TwoWayView.Orientation.HORIZONTAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPreview.setLayoutParams(params);
		pdfPreviewPagerAdapter=new PDFPreviewPagerAdapter(this, core);		
		mPreview.setAdapter(pdfPreviewPagerAdapter);

		mPreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				docView.setDisplayedViewIndex((int)id);
				onThumbMenuClick();	
			}
		});	
		
		mPreviewBarHolder.addView(mPreview);
								
		// The resource string "1" keeps the bottom buttons; otherwise the button table is removed
		// and the strip stays permanently visible, else the strip starts hidden.
		if(!getString(R.string.pdf_bottom_buttons_present).equals("1"))
			 {
				buttonsView.findViewById(R.id.TableLayout01_PDFVIewSection).setVisibility(View.GONE);
				isThumbMenuVisible = true;
			 } 
		else
			mPreviewBarHolder.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * The hardware menu key toggles the bottom menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		bottomMenu.showHideMenu();
		return super.onPrepareOptionsMenu(menu);		
	}
		
	/**
	 * Only VIEW intents yield a core. A media-store file URI is resolved to its file path through
	 * the DATA column; other URIs use their decoded path directly.
	 */
	private PDFRenderManager getPdfCore(Bundle savedInstanceState)
	{		
		PDFRenderManager tCore = null;
		Intent intent = getIntent();
		
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			Uri uri = intent.getData();

			if (uri.toString().startsWith("content://media/external/file"))
			{
				// Resolve the media store entry to its file path
				Cursor cursor = this.getContentResolver().query(uri,
						new String[] { MediaStore.Images.ImageColumns.DATA }, null,
						null, null);
				// An empty or null cursor leaves the URI unchanged.
				if (cursor != null && cursor.moveToFirst())
				{
					uri = Uri.parse(cursor.getString(0));
				}

				if (cursor != null)
					cursor.close();
			}
			
			tCore = openFile(Uri.decode(uri.getEncodedPath()));
			
		}
				
		// Password-protected documents are released and rejected, which makes onCreate finish.
		if (tCore != null && tCore.needsPassword())
		{
			tCore.onDestroy();
			return null;
		}
		
		if (tCore == null)
		{
			return null;
		}

		return tCore;
	}	
	
	/**
	 * Also stores the new instance in the core field; a constructor exception is logged and yields
	 * null.
	 */
	private PDFRenderManager openFile(String path)
	{		
		Log.d(TAG,"Trying to open " + path);
		try
		{
			core = new PDFRenderManager(path,this);
		}
		catch (Exception e)
		{
			Log.e(TAG, "get core failed", e);			
			return null;
		}
		
		return core;
	}	
	
	/**
	 * In two-page mode reader index i maps to thumbnail 2i − 1: index 3 gives 5, and index 0 gives
	 * −1, which is clamped to 0.
	 */
	private void setCurrentlyViewedPreview() {
		int selected = docView.getDisplayedViewIndex();
		
		//Inorder to display 2 images per page when we want to be in LandScape mode
		if (core.getDisplayPages() == 2 ) {
			selected = 2*selected-1;
		}
		
		if(selected == -1) selected = 0;		
		pdfPreviewPagerAdapter.setCurrentlyViewing(selected);		
    }	
	//this method is just for making LabelPageNum text like: 001 or 011 OR 111 
	private String castTotextLabel(int value){
		// Pads to three digits: 7 gives "007", 42 gives "042", 1234 stays "1234".
		if (value < 10) {
			return "00"+value;
		}else if (value < 100) {
			return "0"+value;
		}else {
			return value + "";
		}			
	}
	/**
	 * Fades in over 200 ms and keeps the final opacity through fillAfter, then restarts the 3 s
	 * hide timer.
	 */
	public void showLableView(String text){
		labelPageNum.setText(text);
		
		AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);		
		animation.setDuration(200);			
		animation.setFillAfter(true);			
		LayoutPageLable.startAnimation(animation);
		menuDisappearanceTimerRun();
		isLableVisible=true;
	}
	public void hideLableView(){
		// The flag prevents repeating the fade-out when the label is already hidden.
		if (isLableVisible) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0f);		
			animation.setDuration(500);			
			animation.setFillAfter(true);			
			LayoutPageLable.startAnimation(animation);
			isLableVisible=false;
		}		
	}
	
	private void previewDisappearanceTimerRun(){
		if (previewDisappearanceTimer != null) {
			previewDisappearanceTimer.cancel();
		}
						
		// With timers on, after 3 s the thumbnails are hidden and the bottom menu is toggled on
		// the UI thread; with timers off only the old timer is cancelled.
		if(getString(R.string.pdf_timers_enable).equals("1")) //if timer is TURN ON
		{		
			previewDisappearanceTimer=new Timer();
			
			previewDisappearanceTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {			
					
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							hideThumbMenu();
							bottomMenu.showHideMenu();
						}
					});						
				}
			}, 3000);
		}
	}
	private void menuDisappearanceTimerRun(){
		if (menuDisappearanceTimer != null) {
			menuDisappearanceTimer.cancel();
		}				

		menuDisappearanceTimer=new Timer();

		menuDisappearanceTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The task runs on the timer thread, so it hands the hide to the handler instead
				// of touching views.
				handlerHideLable.sendEmptyMessage(0);
			}
		}, 3000);		
	}
	
    /**
     * Refreshes the thumbnails, restarts the auto-hide timer, highlights the current page, then
     * slides the strip up from its own height, making it visible as the animation starts.
     */
    void showThumbMenu()
    {
    	if (core == null)
			return;
    	if (pdfPreviewPagerAdapter != null)
    	{
    		pdfPreviewPagerAdapter.notifyDataSetChanged();
    	}    	
        isThumbMenuVisible = true;
        previewDisappearanceTimerRun();

           setCurrentlyViewedPreview();        
           TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mPreviewBarHolder.getHeight(), 0);		
           translateAnimation.setDuration(200);
           translateAnimation.setAnimationListener(new Animation.AnimationListener() {

        	@Override	public void onAnimationStart(Animation animation) {
        		mPreviewBarHolder.setVisibility(View.VISIBLE);
        	}
        	@Override	public void onAnimationRepeat(Animation animation) {}
        	@Override	public void onAnimationEnd(Animation animation) {}			
           });
           mPreviewBarHolder.startAnimation(translateAnimation);
    }
    void hideThumbMenu(){
    	// Does nothing when already hidden; otherwise the holder is set GONE as the slide-down
    	// starts and the flag is cleared.
    	if (isThumbMenuVisible) {
    		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, mPreviewBarHolder.getHeight());		
            translateAnimation.setDuration(200);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

  			@Override
  			public void onAnimationStart(Animation animation) {
  				mPreviewBarHolder.setVisibility(View.GONE);
  			}			
  			@Override	public void onAnimationRepeat(Animation animation) {}			
  			@Override	public void onAnimationEnd(Animation animation) {}			
  			});
            
  			mPreviewBarHolder.startAnimation(translateAnimation);
  			isThumbMenuVisible = false;
    	}
    }
   
	@Override
	public void onNextClick() 
	{
	   docView.moveToNext();
		
	}
	@Override
	public void onPrevClick()
	{	
		 docView.moveToPrevious();
	}

	@Override
	public void onThumbMenuClick()
	{
		// Acts only with timers on; opening the strip also cancels the bottom menu's timer.
		if(getString(R.string.pdf_timers_enable).equals("1")) //if timer is TURN ON
		{
			if (!isThumbMenuVisible )
			{
				showThumbMenu();
				bottomMenu.cancelMenuTimer();
			}
			else
			{
				hideThumbMenu();
			}
		}
		
	}

	/**
	 * Called through TwoWayView.iSetRunTimers; true restarts the strip and bottom menu timers,
	 * false cancels them.
	 */
	@Override
	public void setTimerState(boolean state)
	{
		if(getString(R.string.pdf_timers_enable).equals("1")) //if timer is TURN ON
		{
			if (state)
			{		
				previewDisappearanceTimerRun();			
				bottomMenu.menuDisappearanceTimerRun(); // this is for hiding the bottom buttons menu after some delay
			}
			else
			{
			  previewDisappearanceTimer.cancel();
			  bottomMenu.cancelMenuTimer();
			}
		}	
	}
		
	/**
	 * Picks the size source by API level: real metrics including system decorations on 17+,
	 * getSize on 13+, and the deprecated getWidth/getHeight below that.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private Point getDisplaySize(final Context context) {
	    
		if(Build.VERSION.SDK_INT >= 17)
	      return  getDisplaySizeMinSdk17(context);	   		
	    else		
		if (Build.VERSION.SDK_INT >= 13) 
	       return  getDisplaySizeMinSdk13(context);	    
	    else
	       return  getDisplaySizeMinSdk1(context);	
	}
	
	@TargetApi(17)
	private Point getDisplaySizeMinSdk17(final Context context){
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();			
		display.getRealMetrics(metrics);
		Point size=new Point();			 
		size.x=metrics.widthPixels;
		size.y=metrics.heightPixels;
		return size;	
	}
	
	@TargetApi(13)
	private Point getDisplaySizeMinSdk13(final Context context){
		
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		return size;
	}
	private Point getDisplaySizeMinSdk1(final Context context){
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size=new Point();
		size.x=display.getWidth();
		size.y=display.getHeight();
		return size;
	}
	
	/**
	 * Cancels every timer so no task fires after destruction, releases the render core and drops
	 * the adapters before the superclass call.
	 */
	@Override
	public void onDestroy ()
	{
		if (menuDisappearanceTimer != null)
			menuDisappearanceTimer.cancel();
		if (previewDisappearanceTimer != null)
			previewDisappearanceTimer.cancel();
		if (bottomMenu != null)
			bottomMenu.cancelMenuTimer();
		if ( core != null)
			core.onDestroy();		
		core=null;
		pdfPreviewPagerAdapter =null;
		mDocViewAdapter=null;
		super.onDestroy();
		System.gc();
	}

	/**
	 * Posts an empty runnable to the UI thread and ignores the page, so a render out-of-memory
	 * report has no visible effect here.
	 */
	@Override
	public void catchOutOfMemoryException(int page) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
		
	}
	
}

/*
 * Drives the annotation tool strip of a reader screen: it wires the tool, undo, redo and close
 * buttons found in the Activity's layout and forwards each action to an OnCloseEditMode listener.
 * Tapping a tool selects it and opens a popup, built once on first use, that holds color boxes and
 * a size slider; tapping the same tool again toggles the popup. Two parallel palettes exist, plain
 * and highlight colors, and the one used depends on whether tool 2 is selected. currentColor is an
 * index into both palettes, so the resolved color changes with the tool. onConfigChanged stores
 * the selection in CommandManagersHistory.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;

import java.util.ArrayList;

public class EditToolBarController{

	private Context mContext;
	private PopupWindow popupWindow;
	private View toolLayout ,popupView;
	private LinearLayout toolsbar ,dlgEditSizeView;
	/**
	 * Tag of the last tapped tool button, -1 before any tap; used to tell a repeat tap from a
	 * switch to another tool.
	 */
	protected int lastClicked=-1;
	OnCloseEditMode listener;
	/**
	 * Slider progress is offset by this value, so progress 0 reports size 10.
	 */
	private int seekBarMinValue=10;
	
	/**
	 * initialColor is the box index shown as selected when the popup is built; initialSize is the
	 * starting slider progress.
	 */
	private int initialColor=3, initialSize=6;
	private int currentColor=3;
	/**
	 * Despite its name this holds the currently selected tool, updated by SetSelection; the value
	 * 2 switches color lookups to the highlight palette.
	 */
	private int initialSelectedTool=1;
	private int currentSize=16;
	
	/**
	 * Both palettes need an entry for every color box, because box positions and parsed box tags
	 * index into them.
	 */
	private ArrayList<Integer> colors=new ArrayList<Integer>();
	private ArrayList<Integer> colorHightlighting=new ArrayList<Integer>();
	public interface OnCloseEditMode{
		public void onRedoBtnClick();
		public void onUndoBtnClick();
		public void onRefreshBtnState();
		public void onSaveAnotation();
		public void onDrawingChange(int type, boolean draw);
		public void onSizeChanged(int size);
		public void onChangeColor(int color);
	}
	
	public EditToolBarController(Context mContext,OnCloseEditMode listener) {
		super();
		this.mContext = mContext;
		this.listener=listener;
		colorHightlighting.add(Color.rgb(253, 247, 162));
		colorHightlighting.add(Color.rgb(102, 230, 230));
		colorHightlighting.add(Color.rgb(102, 230, 102));
		colorHightlighting.add(Color.rgb(230, 158, 206));
		
		colors.add(Color.BLACK);
		colors.add(Color.BLUE);
		colors.add(Color.RED);
		colors.add(Color.GREEN);
		
		// mContext must be an Activity whose layout contains these views; a missing pdfEditingView
		// would fail at the first findViewById below.
		toolLayout = ((Activity) mContext).findViewById(R.id.pdfEditingView);
		toolsbar=(LinearLayout)((Activity) mContext).findViewById(R.id.toolsbar);
		if(toolsbar!=null){
			// Consuming every touch keeps taps on the strip's empty space from reaching the views
			// underneath.
			toolsbar.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		toolLayout.findViewById(R.id.arrow).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.brush).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.rectangle).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.text).setOnClickListener(onClick);
		// Undo and redo start disabled until setUndoEnable or setRedoEnable turns them on.
		toolLayout.findViewById(R.id.redo).setEnabled(false);
		toolLayout.findViewById(R.id.undo).setEnabled(false);
		toolLayout.findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditToolBarController.this.listener.onUndoBtnClick();
			}
		});
		toolLayout.findViewById(R.id.redo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditToolBarController.this.listener.onRedoBtnClick();
			}
		});
		
		toolLayout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// at first turn off edit panel
				EditToolBarManager.getInstanse(v.getContext()).changeEditingMode();
				// then save drawings to file
				if(EditToolBarController.this.listener!=null){
					EditToolBarController.this.listener.onSaveAnotation();
				}
				
			}
		});
		
		// Returns false so the touch is not consumed after the popup is closed.
		toolLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// on touch any area of pdf_edit_panel except button would hide popup 
				if(EditToolBarController.this.popupWindow != null && EditToolBarController.this.popupWindow.isShowing()){
					EditToolBarController.this.popupWindow.dismiss();
				}
			
				return false;
			}

		});
		

	}
		
	View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Each tool button's tag must be its tool number as text; the tool is selected before
			// the popup logic runs, so an opened popup is recolored for the new tool.
			final int position=Integer.valueOf(v.getTag().toString());
			changeDrawing(position,false);
			// Repeat tap on the same tool: close the popup if it is open, otherwise open it.
			if(lastClicked==position){
				if(popupWindow != null && popupWindow.isShowing()){
					
					popupWindow.dismiss();
				}else{
					if(popupWindow == null){
						createPopup();
					}
					if(!popupWindow.isShowing()){
						openPopUp(v,position);
					}else{
						popupWindow.dismiss();
					}
				}
		    }else{
			
				// Switch to another tool: close any open popup and reopen it anchored at the new
				// button.
				if(popupWindow != null && popupWindow.isShowing()){
					popupWindow.dismiss();
				}
				
				if(popupWindow == null){
					createPopup();
				}
				if(!popupWindow.isShowing()){
				openPopUp(v,position);
				}
		       
		    }
			lastClicked=position;
		}
	};
	
	private void createPopup(){
			
			Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
			// Popup width is a share of the shorter screen side: half on tablets and 65%
			// otherwise, e.g. 1080 pixels gives 540 or 702.
			int mShorterDimensionPixels = Math.min(display.getWidth(), display.getHeight());
			boolean isTablet=CommandManagersHistory.getInstanse(mContext).isTablet();
			if(isTablet){				
				mShorterDimensionPixels=(int)(mShorterDimensionPixels*.5f);
			}else{
				mShorterDimensionPixels=(int)(mShorterDimensionPixels*.65f);
			}
			LayoutInflater layoutInflater 
	        = (LayoutInflater)((Activity) mContext).getBaseContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView= layoutInflater.inflate(R.layout.jreader_edit_popup_dlg, null);
			popupWindow=new PopupWindow(popupView ,mShorterDimensionPixels,ViewGroup.LayoutParams.WRAP_CONTENT);
			initCtrls(popupView);
	}
	
	private void initCtrls(View popup){
		LinearLayout boxes = (LinearLayout)popup.findViewById(R.id.boxes);
		dlgEditSizeView=(LinearLayout) popup.findViewById(R.id.edit_size);
		// Tints box i with plain color i, so the popup starts with the plain palette whichever
		// tool opened it; openPopUp recolors it afterwards.
		for(int i=0; i<boxes.getChildCount(); i++){
			ImageView iv=(ImageView) boxes.getChildAt(i).findViewById(R.id.box);
			iv.setColorFilter(colors.get(i));
			
		}
		SeekBar sb=(SeekBar) popup.findViewById(R.id.figure_size);
		// Progress 6 here maps to a reported size of 16, the drawing's initial size. It is set
		// before the listener is attached, so this initial value is not sent.
		sb.setProgress(initialSize);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reports the size as progress plus the minimum, e.g. progress 20 gives 30, and
				// keeps the same value for onConfigChanged.
				EditToolBarController.this.listener.onSizeChanged(seekBarMinValue+progress);
				currentSize=progress+seekBarMinValue;
			}
		});
		
		View.OnClickListener onClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides every box's marker and then shows only the tapped one, so exactly one box
				// appears selected.
				for(int i=0; i<boxes.getChildCount(); i++){
					View pointer=(View) boxes.getChildAt(i).findViewById(R.id.pointer);
					pointer.setVisibility(View.INVISIBLE);
				}
				
				v.findViewById(R.id.pointer).setVisibility(View.VISIBLE);
				
				// The box tag is its palette index. The color sent to the listener comes from the
				// highlight palette for tool 2 and from the plain palette otherwise, and picking a
				// color closes the popup.
				currentColor=Integer.parseInt(v.getTag().toString());
				Integer color;
				if (initialSelectedTool==2) {
					color=colorHightlighting.get(currentColor);
				}else{
					color = colors.get(currentColor);
				}
				
				EditToolBarController.this.listener.onChangeColor(color);
				if(popupWindow != null && popupWindow.isShowing()){
					popupWindow.dismiss();
				}
			}
		};
		for(int i=0; i<boxes.getChildCount(); i++){
			
			boxes.getChildAt(i).setOnClickListener(onClickListener);
			// Only the box matching initialColor gets its marker at build time; later picks move
			// the marker through onClickListener.
			if (i==initialColor) {
				View pointer=(View) boxes.getChildAt(i).findViewById(R.id.pointer);
				pointer.setVisibility(View.VISIBLE);
			}
		}
	}
	

	/**
	 * Tools 0 to 3 are reported to the listener with the last flag unchanged; any other number
	 * only changes the selection state.
	 */
	protected void changeDrawing(int name,boolean last) {
		switch(name){
		case 0:{
			listener.onDrawingChange(0,last);
			break;
		}
		case 1:{
			listener.onDrawingChange(1,last);
			break;
		}
		case 2:{
			listener.onDrawingChange(2,last);
			break;
		}case 3:{
			listener.onDrawingChange(3,last);
			break;
		}}
		SetSelection(name);
	}

	protected void openPopUp(View v,int name){
		// tool 2 uses highlight colors and has no size setting
		if (name==2) {
			dlgEditSizeView.setVisibility(View.GONE);
		}else{
			dlgEditSizeView.setVisibility(View.VISIBLE);
		}
		int location_of_icon[]=new int[2];
		
		try{
			v.getLocationOnScreen(location_of_icon);
			}catch(NullPointerException e){
			e.printStackTrace();
			}

		Rect p = new Rect();
		p.left = location_of_icon[0] ;
		p.top = location_of_icon[1] ;
		p.right = p.left+ v.getWidth();
		p.bottom = p.top+ v.getHeight();
		// The popup is pinned to the right edge, offset by the strip width minus 2 pixels, and
		// placed vertically relative to the button's top. E.g. a button at y 400 that is 80 tall
		// puts it at 360 for tool 2 and 320 otherwise.
		if (name==2) {
			reColoreBoxes(name);
			popupWindow.showAtLocation(toolLayout, Gravity.RIGHT| Gravity.TOP, toolsbar.getWidth() - 2,(p.top-v.getHeight()/2));
		}else{
			reColoreBoxes(name);
			popupWindow.showAtLocation(toolLayout, Gravity.RIGHT| Gravity.TOP, toolsbar.getWidth() - 2,(p.top-v.getHeight()));
		}
	}
	/**
	 * Repaints the boxes with the given tool's palette and immediately sends the listener the
	 * color at currentColor for the selected tool, so switching tools also switches the active
	 * color. This relies on SetSelection having run first, as it does in the click handler.
	 */
	private void reColoreBoxes(int name){
		LinearLayout boxes = (LinearLayout)popupView.findViewById(R.id.boxes);
		if (name==2) {
			for(int i=0; i<boxes.getChildCount(); i++){
				ImageView iv=(ImageView) boxes.getChildAt(i).findViewById(R.id.box);
				iv.setColorFilter(colorHightlighting.get(i));
			}
		}else{
			for(int i=0; i<boxes.getChildCount(); i++){
				ImageView iv=(ImageView) boxes.getChildAt(i).findViewById(R.id.box);
				iv.setColorFilter(colors.get(i));
			}
		}
		
		Integer color;
		if (initialSelectedTool==2) {
			color=colorHightlighting.get(currentColor);
		}else{
			color = colors.get(currentColor);
		}
		listener.onChangeColor(color);
	}

	/**
	 * Marks the toolsbar child whose index equals the tool number, so tool numbers must match the
	 * child order.
	 */
	private void SetSelection(int name){
		initialSelectedTool=name;
		for(int i=0; i<toolsbar.getChildCount(); i++){
			if(i==name){
				toolsbar.getChildAt(i).setSelected(true);
			}else{
				toolsbar.getChildAt(i).setSelected(false);
			}
		}
	}

	/**
	 * Reselects tool 1 and refreshes the undo and redo state each time the strip is shown, before
	 * sliding it in from the right.
	 */
	public void setVisibleEditingTools(){
		changeDrawing(1,false);		
		listener.onRefreshBtnState();
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		toolLayout.startAnimation(inFromRightAnimation());
		toolLayout.setVisibility(View.VISIBLE);
		// bring the toolbar to front so it stays visible on top of the drawings
		toolLayout.bringToFront();
	}

	public void hideVisibleEditingTools(){		
		toolLayout.startAnimation(outToRightAnimation());
		toolLayout.setVisibility(View.GONE);
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}

	public int getInitialSelectedTool() {
		return initialSelectedTool;
	}
	
	/**
	 * Both animations move only along x, by a full parent width over 500 ms with acceleration: out
	 * goes from 0 to +1 and in goes from +1 to 0.
	 */
	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	private Animation inFromRightAnimation() {
		Animation infromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		infromRight.setDuration(500);
		infromRight.setInterpolator(new AccelerateInterpolator());
		return infromRight;
	}
	public void setUndoEnable(boolean action){
		toolLayout.findViewById(R.id.undo).setEnabled(action);
	}

	public void setRedoEnable(boolean action){
		toolLayout.findViewById(R.id.redo).setEnabled(action);
	}
	public void updateUndoRedoBtns(){
		this.listener.onRefreshBtnState();
	}

	/**
	 * Closes the popup and stores the selected tool, the resolved color value (not the box index)
	 * and the current size, so CommandManagersHistory then reports a saved state.
	 */
	public void onConfigChanged() {
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		
		Integer color;
		if (initialSelectedTool==2) {
			color=colorHightlighting.get(currentColor);
		}else{
			color = colors.get(currentColor);
		}
		
		CommandManagersHistory.getInstanse(mContext).saveDrawingState(initialSelectedTool, color, (currentSize));
	}


}

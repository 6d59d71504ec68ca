/*
 * Keeps the editing state that must outlive a view rebuild for a drawing editor: a static list of
 * CommandManager objects indexed by page, the canvas size, the last tool, color and size, the text
 * input mode, and the drawing being edited. Callers reach it through the static createInstance and
 * getInstanse accessors. Every constructor call replaces the static list, so building a second
 * instance drops all page managers. onConfigChange asks each page's manager to rescale to the new
 * size, applies the current page's factors to the edited and input drawings, then records the new
 * canvas size.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.zalnolin.jreader.editingTools.figures.DrawingObject;

import java.util.ArrayList;
import java.util.List;

/**
 *	this class implements access to a undo/redo history for a drawings.<br><br>
 * All drawings changes are kept at one instance of this class. All drawings 
 * would be restored to previous/next state after user would push Undo/Redo buttons <br><br>
 * 
 *
 */
public class CommandManagersHistory {

	/**
	 * Set by saveDrawingState and cleared by clearDrawingState; callers check it through
	 * hasSavedDrawingState before using the saved tool, color and size.
	 */
	private boolean hasSavedState = false;
	private int savedTool = 1;
	private Integer savedColor = -1;
	private int savedSize;
	/**
	 * Canvas size stays -1 until setWidthHeight runs, and getSurfaceFirstSize treats -1 in either
	 * dimension as no known size; volatile makes writes from one thread visible to readers on
	 * another.
	 */
	private volatile int canvasW = -1;
	private volatile int canvasH = -1;

	private Context mContext;
	// holds one command manager per pdf page
	private static List<CommandManager> commandManagers;
	private String inputedTExt = "";
	private boolean inputModeOn = false;
	private DrawingObject lastEditingDrawing, inputDrawing;
	
	private boolean modeEditingFigure=false;

	// shared instance, created lazily or by createInstance
	private static CommandManagersHistory instanse;

	/**
	 * Replaces any existing instance and fills the list with one manager per page, numbered from
	 * 0; with countOfPages 0 the list stays empty.
	 */
	public static CommandManagersHistory createInstance(Context context, int countOfPages) {

		instanse = new CommandManagersHistory(context);

		for (int i = 0; i < countOfPages; i++) {
			commandManagers.add(new CommandManager(i));
		}
		return instanse;
	}

	/**
	 * A lazily built instance starts with an empty page list, so getCommandManager returns null
	 * until managers are added.
	 */
	public static CommandManagersHistory getInstanse(Context context) {
		if (instanse == null) {
			instanse = new CommandManagersHistory(context);
		}
		return instanse;
	}

	/**
	 * Clears the page list before dropping the instance; does nothing when no instance exists.
	 */
	public static void destroy() {
		if (instanse != null) {
			commandManagers.clear();
			Log.v("CommandManagersHistory","instance destrouyed");
			instanse = null;
		}
	}

	public CommandManagersHistory(Context ctx) {
		mContext = ctx;
		commandManagers = new ArrayList<CommandManager>();
	}

	public void setWidthHeight(int w, int h) {
		Log.v("CommandManagersHistory setWidthHeight",w+","+h);
		this.canvasH = h;
		this.canvasW = w;
	}

	public int getWidth() {
		return canvasW;
	}

	public int getHeight() {
		return canvasH;
	}

	/**
	 * Returns 1 once both dimensions are known and 0 otherwise, e.g. after setWidthHeight(800, -1)
	 * it still returns 0.
	 */
	public int getSurfaceFirstSize() {
		if (canvasH == -1 || canvasW == -1) {
			return 0;
		} else {
			return 1;
		}

	}

	/**
	 * Pads the list with fresh managers so index becomes a valid slot, then replaces or appends.
	 * E.g. with size 2 and index 5, managers 2, 3 and 4 are added, then cm is appended at 5; index
	 * 1 would simply replace slot 1.
	 */
	public void addCommandManager(CommandManager cm, int index) {
		while (commandManagers.size() < index) {
			commandManagers.add(new CommandManager(commandManagers.size()));
		}
		if (index < commandManagers.size()) {
			commandManagers.set(index, cm);
		} else {
			commandManagers.add(cm);
		}
	}

	/**
	 * Returns null for any index past the end; a negative index is not checked and would throw
	 * from the list.
	 */
	public CommandManager getCommandManager(int index) {
		if (index < commandManagers.size()) {
			return commandManagers.get(index);
		} else {
			return null;
		}
	}

	public void saveDrawingState(int savedTool, Integer savedColor,
			int savedSize) {
		hasSavedState = true;
		this.savedTool = savedTool;
		this.savedColor = savedColor;
		this.savedSize = savedSize;
	}

	public void clearHistory() {
	}

	/**
	 * Resets to tool -1, color -1 and size 16, which differ from the field initializers (tool 1,
	 * size 0).
	 */
	public void clearDrawingState() {
		hasSavedState = false;
		this.savedTool = -1;
		this.savedColor = -1;
		this.savedSize = 16;
	}

	public boolean hasSavedDrawingState() {
		return hasSavedState;
	}

	public int getSavedColor() {
		return savedColor;
	}

	public int getSavedDrawingsObject() {
		return savedTool;
	}

	public int getSavedSize() {
		return savedSize;
	}

	public String getInputed() {
		return inputedTExt;
	}

	public void setInputed(String mytext) {
		this.inputedTExt = mytext;
	}

	public void setInputModeOn(boolean onOffInput, DrawingObject obj) {
		this.inputModeOn = onOffInput;
		this.inputDrawing = obj;
	}

	public DrawingObject getInputDrawing() {
		return this.inputDrawing;
	}

	public boolean isInputModeOn() {
		return this.inputModeOn;
	}

	public void saveEditingDrawing(DrawingObject lastEditingDrawing, boolean modeAddOrEditingFigure) {
		this.lastEditingDrawing = lastEditingDrawing;
		this.modeEditingFigure = modeAddOrEditingFigure;
	}

	/**
	 * Returns the stored drawing only while the mode flag passed to saveEditingDrawing is true.
	 */
	public DrawingObject getLastEditingDrawing() {
	
		if(modeEditingFigure){
			return this.lastEditingDrawing;
		}else{
			return null;
		}
	}
	
	/**
	 * Counts the device as a tablet only if both tests pass: the shorter display side is at least
	 * 600 pixels, and the diagonal (pixel size divided by dpi) exceeds 6 inches. E.g. 1200x1920 at
	 * 240 dpi gives 5 by 8 inches, a diagonal near 9.4, so it is a tablet. The context must be an
	 * Activity or the cast fails.
	 */
	public boolean isTablet(){
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		
		int mShorterDimensionPixels = Math.min(display.getWidth(), display.getHeight());
		// Determine device type based on shortest dimension.
		boolean mIsTablet;
		boolean isTabletByResources;
		if (mShorterDimensionPixels >= 600) {
			isTabletByResources = true;
		} else {
			isTabletByResources = false;
		}
		boolean isTabletByScreenDPI=false;

		double x = 0, y = 0;
		// If reading the metrics throws, the DPI test stays false and the method reports no
		// tablet.
		try {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			
			x = Math.pow(dm.widthPixels / dm.xdpi, 2);
			y = Math.pow(dm.heightPixels / dm.ydpi, 2);
			double screenInches = Math.sqrt(x + y);
			if (screenInches > 6.0) {
				isTabletByScreenDPI=true;
			}
		} catch (Throwable t) {

		}
		
		mIsTablet = isTabletByScreenDPI && isTabletByResources;
		return mIsTablet;
				
	}

	/**
	 * pageCount is used as the index of the page whose scale factors are kept; other pages are
	 * rescaled but their factors are discarded. The factors stay (1, 1) when the list is empty or
	 * no index matches.
	 */
	public void onConfigChange(int w, int h, int pageCount) {

		PointF koef = new PointF(1, 1);
		if (commandManagers.size() > 0) {

			for (int i = 0; i < commandManagers.size(); i++) {
				if (i == pageCount) {
					koef = commandManagers.get(i)
							.checkNeedToREcalculateCoordinates(mContext, w, h);
				} else {
					commandManagers.get(i)
							.checkNeedToREcalculateCoordinates(mContext, w, h);
				}

			}
		}

		// The two open drawings are scaled only when both factors differ from 1.
		if (koef.x != 1 && koef.y != 1) {
			if (CommandManagersHistory.getInstanse(mContext)
					.getLastEditingDrawing() != null) {
				CommandManagersHistory.getInstanse(mContext)
						.getLastEditingDrawing().transform(koef.x, koef.y);
			}
			if (CommandManagersHistory.getInstanse(mContext)
					.getInputDrawing() != null) {
				CommandManagersHistory.getInstanse(mContext).getInputDrawing()
						.transform(koef.x, koef.y);
			}
		}

		CommandManagersHistory.getInstanse(mContext).setWidthHeight(w, h);
	}


}

/*
 * Draws annotations over one document page (arrows, freehand paths, highlight rectangles and typed
 * text) and lets the user select, move, resize and delete existing figures. onTouch converts each
 * touch to page units by dividing by the zoom factor, then either builds a new figure in
 * currentDrawing or edits a figure found by the page's CommandManager. onDraw scales the canvas
 * and replays the committed figures, then the one in progress. Text is typed into an overlay
 * FMSEditText placed in a parent RelativeLayout, and its contents are mirrored into the
 * CommandManagersHistory singleton so typing or editing can be restored after a configuration
 * change. loadHistory must run before drawing or touch handling, because it supplies the
 * commandManager and annotations that most methods use.
 */
package com.zalnolin.jreader.editingTools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.controls.CommandManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.ToolsImageView;
import com.zalnolin.jreader.editingTools.figures.DrawingArrow;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingPath;
import com.zalnolin.jreader.editingTools.figures.DrawingRect;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import java.util.Timer;
import java.util.TimerTask;

public class DrawingSurface extends View implements View.OnTouchListener {

	/**
	 * WHITE means no color has been chosen: when a figure is created, white is replaced by
	 * initialGeneralToolColor or initialColorHightlightiong, and setCurrentdrawingObject resets
	 * the field to WHITE.
	 */
	private int currentColor = Color.WHITE;
	/**
	 * Used in two ways: a path's stroke width is this divided by the zoom, and a text figure's
	 * size is this times scaledDensity.
	 */
	private int currentSize = 16;
	/**
	 * Selects the figure a new touch creates: 0 arrow, 1 path, 2 rectangle, and any other value
	 * text; restoration after a configuration change checks for 3.
	 */
	private int modeOfDrawingFigure = 1;
	/**
	 * When this is 3 and text mode is tapped again, passTextDrawings toggles, so successive taps
	 * alternate between opening and closing a text field.
	 */
	private int lastDrawingFigure = -1;
	private DrawingObject currentDrawing;
	private float mScaleFactor = 1.f;
	private FMSEditText editText;
	private boolean isKeyboardHidden = true;
	/**
	 * While true, a tap in text mode only closes the current text and opens no new field, and
	 * ACTION_UP and ACTION_MOVE ignore drawing.
	 */
	private boolean passTextDrawings = false;
	private boolean isConfigChanged = false;
	private CommandManager commandManager;
	private AnnotationMaster annotations;
	private Context mContext;
	private int pageNumber = -1;
	/**
	 * Interaction state: modeDrawing while a new figure is built, modeEditingFigure when an
	 * existing figure was touched, modeResizingFigure while one of its handles is dragged.
	 */
	private boolean modeDrawing = false;
	private boolean modePinching = false;
	private boolean modeEditingFigure = false;
	private boolean modeResizingFigure = false;
	/**
	 * Handle id returned by getIdOfREsizableCircle; -1 means no handle was hit.
	 */
	private int idOfResizingPointer = -1;
	private DrawingObject editableFigure = null;
	/**
	 * Page-unit point the edited figure was last shifted to; ACTION_MOVE shifts by the distance
	 * from here.
	 */
	private float editableTouchedX;
	private float editableTouchedY;
	/**
	 * Set once a move goes more than 20 page units from the down point; it separates a tap from a
	 * drag on ACTION_UP.
	 */
	private boolean movingFinger = false;
	private float lastX;
	private float lastY;
	private ToolsImageView deletePopup;
	private RelativeLayout rlForEdittextDrawing;
    /**
     * Static, so shared by every surface; loadHistory sets both before any figure is created.
     */
    private static int initialColorHightlightiong;
    private static int initialGeneralToolColor;
    private PointF originalPageSize;


	/**
	 * Registers itself as its own touch listener and creates the text field in
	 * pRlForEdittextDrawing at once, so that layout must not be null.
	 */
	public DrawingSurface(Context pContext, int page, Point pMax, PointF orig_max, RelativeLayout pRlForEdittextDrawing) {
		super(pContext);
		mContext = pContext;
		pageNumber =  page;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		rlForEdittextDrawing = pRlForEdittextDrawing;
		originalPageSize = orig_max;
		createEdittextForDrawTexxtElement();

	}

	/**
	 * Builds the hidden text field. The Done action and losing focus close the keyboard, and
	 * losing focus also records the current drawing for restoration.
	 */
	private void createEdittextForDrawTexxtElement() {
		editText = new FMSEditText(mContext);
		editText.setHint("Enter Text", false);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		editText.setBackgroundColor(0);
		editText.setGravity(Gravity.BOTTOM);
		editText.setIncludeFontPadding(false);
		editText.setPadding(0, 0, 0, 0);
		editText.setVisibility(View.INVISIBLE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					closeVirtualKeyboard();
				    return true;
				}
				return false;
			}
		});
		
		editText.setOnFocusChangeListener(new FMSEditText.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Saves currentDrawing and whether it was an edit of an existing figure, so onDraw
				// can reopen it after a configuration change.
				if(!hasFocus){
					CommandManagersHistory.getInstanse(mContext).saveEditingDrawing(currentDrawing, modeEditingFigure);
					closeVirtualKeyboard();
					
				}
				
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			
		
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Mirrors the typed text into the history singleton only while a text figure is
				// active; setToTextDrawingFromEditText later reads the text back from there.
				if(currentDrawing instanceof DrawingText){
				if(editText.getText().toString().length()> 0){
				
					CommandManagersHistory.getInstanse(mContext).setInputed(editText.getText().toString());
				}else{
					CommandManagersHistory.getInstanse(mContext).setInputed("");	
				}
				}
			}
			
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			
			public void afterTextChanged(Editable s) {
				
			}
		});
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		// The field lives in the parent layout, not in this view, so its margins are unscaled
		// pixels and must be multiplied by the zoom.
		rlForEdittextDrawing.addView(editText, lp);
		
	}

	/**
	 * Stores the zoom and, if a text field is open, resizes and moves it to match. Example: text
	 * size 48 px, zoom 1.5 and scaledDensity 2 give 36 for setTextSize, which takes sp units.
	 */
	public void setScaleDetector(float scaleFactor) {
		mScaleFactor = scaleFactor;
		invalidate();
		if(currentDrawing instanceof DrawingText){
			
			if (CommandManagersHistory.getInstanse(mContext).isInputModeOn()) {
				float density = mContext.getResources().getDisplayMetrics().scaledDensity;
				float newSize = (float) (((DrawingText) currentDrawing).getCurrentSize() * mScaleFactor/ density);
				editText.setTextSize(newSize);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				lp.topMargin = (int) (((DrawingText) currentDrawing).getEditTexxtYTop()* mScaleFactor);
				lp.leftMargin = (int) (((DrawingText) currentDrawing).getStartX()* mScaleFactor);
				editText.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Only sets a flag; the next onDraw uses it to restore the saved state.
	 */
	public void onConfigChanged() {
		commandManager.setOnCongifChanged(true);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Clearing the flag first makes the restoration run once. Saved color, mode and size come
		// back; then either text being typed into an existing figure is reopened, or, in text mode
		// with input on, the new text is reopened.
		if (commandManager.getOnCongifChanged()) {
			commandManager.setOnCongifChanged(false);
			if (CommandManagersHistory.getInstanse(mContext).hasSavedDrawingState()) {
			
				Log.v("OnCOnfig hasSavedDrawingState", "true");
				currentColor = CommandManagersHistory.getInstanse(mContext).getSavedColor();
				modeOfDrawingFigure = CommandManagersHistory.getInstanse(mContext).getSavedDrawingsObject();
				currentSize = CommandManagersHistory.getInstanse(mContext).getSavedSize();
				if (CommandManagersHistory.getInstanse(mContext).getInputed().length() > 0 && CommandManagersHistory.getInstanse(mContext).getLastEditingDrawing() != null ) {
					currentDrawing = CommandManagersHistory.getInstanse(mContext).getLastEditingDrawing();
					moveStateOfDrawingToEdittext(CommandManagersHistory.getInstanse(mContext).getLastEditingDrawing(), 
							CommandManagersHistory.getInstanse(mContext).getInputed());
					editText.setSelection(editText.getText().length());
				} else {
					if (modeOfDrawingFigure == 3) {
						lastDrawingFigure = 3;
						if (CommandManagersHistory.getInstanse(mContext).isInputModeOn()) {
							currentDrawing = CommandManagersHistory.getInstanse(mContext).getInputDrawing();
							Log.v("isInputModeOn",currentDrawing.toString());
							Log.v("", CommandManagersHistory.getInstanse(mContext).getInputed());
							editText.setText(CommandManagersHistory.getInstanse(mContext).getInputed());
							editText.setSelection(editText.getText().length());
							editText.setTextColor(currentColor);
							float newSize = (float) (((DrawingText) currentDrawing).getTextSize()
									* mScaleFactor / mContext.getResources().getDisplayMetrics().scaledDensity);
							editText.setTextSize(newSize);
							LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
							lp.topMargin = (int) (((DrawingText) currentDrawing).getEditTexxtYTop()* mScaleFactor);
							lp.leftMargin = (int) (((DrawingText) currentDrawing).getStartX()* mScaleFactor);
							editText.setLayoutParams(lp);
							editText.setVisibility(View.VISIBLE);
							editText.requestFocus();
							showVirtualKeyboard(500, editText);
							((DrawingText) currentDrawing).setValue("");
	
						}
					}
				}
				// The single popup is shown for each figure still in edit mode, so with several it
				// ends up on the last one; with none, any leftover edit mode is cleared.
				hideDeletePopup();
				boolean findEditable = false;
				for (int i = 0; i < commandManager.getCurrentStack().size(); i++) {
					if (commandManager.getCurrentStack().get(i).isEditableModeOn()) {
						findEditable = true;
						showDeletePopup(commandManager.getCurrentStack().get(i));
					}
				}
				if(!findEditable){
					commandManager.clearEditModeFromFigureIfOn();
				}
				CommandManagersHistory.getInstanse(mContext).clearDrawingState();
				
			}
			invalidate();
		}
			
		// Figures are stored in page units, so scaling the canvas draws them at the current zoom;
		// committed figures come first and the figure in progress lies on top.
		canvas.save();
		canvas.scale(mScaleFactor, mScaleFactor);
		commandManager.executeAll(canvas, mScaleFactor);
		if(currentDrawing !=null){
		currentDrawing.draw(canvas, mScaleFactor);
		}
		canvas.restore();
		// While PDF editing mode is on, each frame schedules another, so the surface redraws
		// continuously.
		if(EditToolBarManager.getInstanse(mContext).isPdfEditingModeOn()){
			invalidate();
			}
	}

	/**
	 * Stores set in modePinching. When set is true during drawing, the unfinished figure is
	 * swapped for an empty placeholder, so a pinch leaves no stray stroke.
	 */
	public void setPinchModeOff(boolean set) {
		modePinching = set;
		if (set && modeDrawing) {
			modeDrawing = false;
			currentDrawing = new DrawingObject() {
				private static final long serialVersionUID = 1L;
			};
			modePinching = true;
		}
	}

	/**
	 * Events are consumed only when editing mode is on and no pinch is active; otherwise false
	 * lets them reach other views.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		Log.v("Dr surface onTouch", "onTouch");
		
		if (!modePinching && EditToolBarManager.getInstanse(mContext).isPdfEditingModeOn()) {

			boolean touchHandled = true;
			float xPoint = 0;
			float yPoint = 0;
			// Touches map to page space at any zoom other than 1.0. At scale 2 a touch at x=300
			// becomes 150, and at 1.0 the raw value is used.
			if (mScaleFactor != 1.0) {
				xPoint = event.getX() / mScaleFactor;
				yPoint = event.getY() / mScaleFactor;
			} else {
				xPoint = event.getX();
				yPoint = event.getY();
			}
			switch ((event.getActionMasked())) {

			case MotionEvent.ACTION_DOWN:

				movingFinger = false;
				lastX = xPoint;
				lastY = yPoint;
				hideDeletePopup();
				boolean findResizableCircle = false;
				// With two pointers on a down event the touch is left unhandled.
				if(event.getPointerCount() == 2){
					//this is a pinch time
					touchHandled = false;
					break;
				}
				// When a figure is already selected, its resize handles are tested first; a miss
				// drops edit mode so the hit test below can pick another figure or start a new
				// one.
				if (editableFigure != null && modeEditingFigure
						&& editableFigure.isEditableModeOn()) {
					idOfResizingPointer = editableFigure
							.getIdOfREsizableCircle(xPoint, yPoint);
					if (idOfResizingPointer != -1) {
						Log.v("Pressed on ", "" + idOfResizingPointer);
						modeResizingFigure = true;
						editableFigure.changeCoordinates(idOfResizingPointer,
								xPoint, yPoint);
						findResizableCircle = true;
					} else {
						modeResizingFigure = false;
						modeEditingFigure = false;
					}
				}

				// No handle was hit: clear any selection, then hit-test figures. A hit starts
				// editing; a miss starts a new figure, committing a text still being typed first.
				if (!modeResizingFigure) {
					// locate figure that can be edited
					commandManager.clearEditModeFromFigureIfOn();
					hideDeletePopup();
					editableFigure = commandManager
							.checkIfCanBeEditedAnyOne((int) xPoint,
									(int) yPoint);
					if (editableFigure != null) {
						editableTouchedX = xPoint;
						editableTouchedY = yPoint;
						modeEditingFigure = true;
						modePinching = false;
						modeDrawing = false;
					} else {
						modePinching = false;
						modeEditingFigure = false;
						modeResizingFigure = false;
						modeDrawing = true;
						CommandManagersHistory.getInstanse(mContext).saveEditingDrawing(null, false);
						closeVirtualKeyboard();
						if (currentDrawing instanceof DrawingText) {
							setToTextDrawingFromEditText();
						}
						// The path width is divided by the zoom so the stroke looks the same on
						// screen: size 16 at zoom 2 is stored as 8 page units and drawn at 16
						// pixels.
						if (modeOfDrawingFigure == 0) {
							currentDrawing = new DrawingArrow(currentSize,
									currentColor == Color.WHITE ? DrawingSurface.initialGeneralToolColor
											: currentColor);

						} else if (modeOfDrawingFigure == 1) {
							currentDrawing = new DrawingPath(
									(int) (currentSize / mScaleFactor),
									currentColor == Color.WHITE ? DrawingSurface.initialGeneralToolColor
											: currentColor);

						} else if (modeOfDrawingFigure == 2) {
							currentDrawing = new DrawingRect(
									currentColor == Color.WHITE ? DrawingSurface.initialColorHightlightiong
											: currentColor);

						} else {

							// Text toggle: after a first text tap opens a field, the second flips
							// passTextDrawings to true and commits and hides it, and the third
							// flips it back and opens a new field.
							if (lastDrawingFigure == 3) {
								passTextDrawings = !passTextDrawings;
								if (currentDrawing instanceof DrawingText) {
									setToTextDrawingFromEditText();
									closeVirtualKeyboard();
								}
								if (passTextDrawings) {
									closeVirtualKeyboard();
									editText.setVisibility(View.INVISIBLE);
								}
							}

							
							if (!passTextDrawings) {
								
								editText.setVisibility(View.VISIBLE);
								editText.setText("");
								editText.setTextColor(currentColor);
								// Margins use the raw event coordinates, because the field is
								// positioned in unscaled parent-layout pixels.
								editText.setTextSize(currentSize * mScaleFactor);
								LayoutParams lp = new LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								lp.topMargin = (int) event.getY();
								lp.leftMargin = (int) event.getX();
								editText.setLayoutParams(lp);
								editText.requestFocus();
								showVirtualKeyboard(100, editText);

								currentDrawing = new DrawingText(
										(int) (currentSize * mContext
												.getResources()
												.getDisplayMetrics().scaledDensity),
										currentColor == Color.WHITE ? DrawingSurface.initialGeneralToolColor
												: currentColor);
								((DrawingText) currentDrawing)
										.setEditTexxtYCoordinate(yPoint);
								// Registers the new text figure as the input drawing, so onDraw
								// can reopen it after a configuration change.
								CommandManagersHistory.getInstanse(mContext).setInputModeOn(
										true, currentDrawing);

							}
						}
					

						// The size is passed in pixels (currentSize times scaledDensity), with
						// white again replaced by the default tool color.
						if (!passTextDrawings) {
							currentDrawing.touchDown(
									xPoint,
									yPoint,
									(int) (currentSize * mContext
											.getResources().getDisplayMetrics().scaledDensity),
									currentColor == Color.WHITE ? DrawingSurface.initialGeneralToolColor
											: currentColor);
						}

						lastDrawingFigure = modeOfDrawingFigure;
						invalidate();
					}
					break;
				}
				// Reached only while resizing; the event is handled only if this down hit a
				// handle.
				touchHandled = findResizableCircle;
				break;

			case MotionEvent.ACTION_UP:
				
				// On a selected text figure, a drag finishes the move or resize, keeps it selected
				// and pushes a copy onto the undo stack. A tap instead takes a copy into
				// currentDrawing, removes the original by id and opens it for typing.
				if (modeEditingFigure) {
					if (editableFigure != null) {
						if (editableFigure instanceof DrawingText) {
							if (movingFinger) {
								CommandManagersHistory.getInstanse(mContext).saveEditingDrawing(null, false);
								if (modeResizingFigure) {
									editableFigure.changeCoordinates(
											idOfResizingPointer, xPoint,
											yPoint);
									modeResizingFigure = false;

								}
								editableFigure.setEditableModeOn(true);
								showDeletePopup(editableFigure);
								if (movingFinger) {
									commandManager
											.addToUndoStackAction(editableFigure
													.getCopy(false));
								}
							} else {

								commandManager.clearEditModeFromFigureIfOn();
								currentDrawing = editableFigure.getCopy(false);
								CommandManagersHistory.getInstanse(mContext).saveEditingDrawing(currentDrawing,
										true);
								for (int i = 0; i < commandManager
										.getCurrentStack().size(); i++) {
									if (commandManager.getCurrentStack().get(i)
											.getId() == currentDrawing.getId()) {
										commandManager.getCurrentStack()
												.remove(i);
									}
								}
								moveStateOfDrawingToEdittext(currentDrawing,((DrawingText) currentDrawing).getValue());
							}
						} else {
							
							if (modeResizingFigure) {
								editableFigure.changeCoordinates(
										idOfResizingPointer, xPoint, yPoint);
								modeResizingFigure = false;

							}
							editableFigure.setEditableModeOn(true);
							showDeletePopup(editableFigure);
							if (movingFinger) {
								commandManager
										.addToUndoStackAction(editableFigure
												.getCopy(false));
							}
						}

					}
					EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
				} else if (modeDrawing && !passTextDrawings) {
					// Non-text figures are committed only if the finger moved more than 20 units,
					// so plain taps add nothing. A text figure stays current and gets its baseline
					// from the field.
					CommandManagersHistory.getInstanse(mContext).saveEditingDrawing(null, false);
					modeDrawing = false;
					currentDrawing.touchUP(xPoint, yPoint);

					if (!(currentDrawing instanceof DrawingText)
							&& movingFinger) {
						commandManager.addCommand(currentDrawing);
					}
					if (currentDrawing instanceof DrawingText) {
						calculateYcoordinate();
						
					} else {
						// Replaced by an empty placeholder so onDraw draws nothing beyond the
						// committed figures.
						currentDrawing = new DrawingObject() {
							private static final long serialVersionUID = 1L;
						};
					}
					EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
					invalidate();
				} else {
					touchHandled = false;
				}
				movingFinger = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (modeEditingFigure) {
					if (editableFigure != null) {
						if (modeResizingFigure) {
							editableFigure.changeCoordinates(
									idOfResizingPointer, xPoint, yPoint);

						} else {

							// Moves by the distance since the previous move event, truncated to
							// whole units. The remainder carries over to the next event.
							float deltaY = yPoint - editableTouchedY;
							float deltaX = xPoint - editableTouchedX;

							editableFigure.shiftPosition((int) deltaX,
									(int) deltaY);
							editableTouchedY += (int) deltaY;
							editableTouchedX += (int) deltaX;
						}

					}
					invalidate();
				} else if (modeDrawing && !passTextDrawings) {
					currentDrawing.touchMove(xPoint, yPoint);
					invalidate();

				} else {
					touchHandled = false;
				}
				// Measured from the down point in page units, so at zoom 2 the finger must travel
				// more than 40 screen pixels.
				if (Math.abs(xPoint - lastX) > 20
						|| Math.abs(yPoint - lastY) > 20) {
					movingFinger = true;
				}
				break;

			default:
				// Other actions, such as extra pointers, are not consumed.
				return false;
			}

			return touchHandled;
		} 
		
		return false;

	}

	/**
	 * Opens an existing text figure for editing: its value is cleared so it is not drawn under the
	 * field, and the field gets the figure's color, position (scaled by the zoom) and size (pixels
	 * turned to sp via scaledDensity).
	 */
	private void moveStateOfDrawingToEdittext(DrawingObject pDrObj,
			String inputedTxt) {
		DrawingText tmp = ((DrawingText) pDrObj);
		tmp.setValue("");
		editText.setVisibility(View.VISIBLE);
		editText.setText(inputedTxt);
		editText.setTextColor(tmp.getTextColor());
		float newSize = (float) (tmp.getTextSize() * mScaleFactor / mContext
				.getResources().getDisplayMetrics().scaledDensity);
		editText.setTextSize(newSize);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) (tmp.getEditTexxtYTop() * mScaleFactor);
		lp.leftMargin = (int) (tmp.getStartX() * mScaleFactor);
		editText.setSelection(editText.getText().length());
		editText.setLayoutParams(lp);
		editText.requestFocus();
		showVirtualKeyboard(100, editText);
	}

	private void hideDeletePopup() {
		if (deletePopup != null) {
			deletePopup.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The button is a tenth of the shorter display side on tablets and a seventh on phones.
	 * Example: a 1080x1920 phone gives 154; a figure point of (100, 50) at zoom 2 puts the
	 * top-left at left 123 and top 23, which centers the button.
	 */
	private void showDeletePopup(DrawingObject dO) {
		int DELET_BUTTON_SIZE = 0;
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();

		if (CommandManagersHistory.getInstanse(mContext).isTablet()) {
			DELET_BUTTON_SIZE = Math.min(display.getWidth(), display.getHeight()) / 10;
		} else {
			DELET_BUTTON_SIZE = Math.min(display.getWidth(), display.getHeight()) / 7;
		}
		// Created once; the click deletes whatever figure is stored in the tag at that moment.
		if (deletePopup == null) {
			deletePopup = new ToolsImageView(mContext);
			deletePopup.setImageResource(R.drawable.jreader_delete);
			deletePopup.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LayoutParams lp = new LayoutParams(DELET_BUTTON_SIZE,
					DELET_BUTTON_SIZE);
			deletePopup.setLayoutParams(lp);
			deletePopup.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					commandManager
							.deleteFromStack((DrawingObject) (v.getTag()));
					deletePopup.setVisibility(View.INVISIBLE);
				}
			});
			deletePopup.setBackgroundColor(0);
			rlForEdittextDrawing.addView(deletePopup);
			bringToFront();
		}
		rlForEdittextDrawing.bringToFront();
		if (dO != null) {
			deletePopup.setTag(dO);
			LayoutParams lp = new LayoutParams(DELET_BUTTON_SIZE,
					DELET_BUTTON_SIZE);
			Point points = dO.getDeletePopupCoordinates();
			lp.topMargin = (int) (points.y * mScaleFactor
					- DELET_BUTTON_SIZE / 2);
			lp.leftMargin = (int) (points.x * mScaleFactor
					- DELET_BUTTON_SIZE / 2);
			deletePopup.setLayoutParams(lp);
			deletePopup.setVisibility(View.VISIBLE);
		}

	}

	public int getModeOfDrawingFigure() {
		return modeOfDrawingFigure;
	}

	/**
	 * Switching tools resets every interaction flag and input mode, remembers the previous mode
	 * for the text toggle, and sets the color back to WHITE, which selects the default tool
	 * colors.
	 */
	public void setCurrentdrawingObject(int mode, boolean isTablet) {
		closeVirtualKeyboard();
		CommandManagersHistory.getInstanse(mContext).setInputModeOn(false, null);
		passTextDrawings = false;
		modeDrawing = false;
		modePinching = false;
		modeEditingFigure = false;
		modeResizingFigure = false;
		idOfResizingPointer = -1;
		editableFigure = null;
		lastDrawingFigure = modeOfDrawingFigure;
		modeOfDrawingFigure = mode;
		currentColor = Color.WHITE;

	}

	public boolean hasMoreRedo() {
		return commandManager.hasMoreRedo();
	}

	/**
	 * Drops any figure in progress, then shows the popup only if the figure now current in the
	 * undo list is in edit mode, and clears edit mode from all the others.
	 */
	public void redo() {
		hideDeletePopup();
		currentDrawing = new DrawingObject() {
			private static final long serialVersionUID = 1L;
		};
		
		commandManager.redo();
		DrawingObject dO = commandManager.getCurrFigureInUndoList();
		if (dO != null && dO.isEditableModeOn()) {
			showDeletePopup(dO);
			commandManager.clearEditModeFromFigureExcept(dO);

		} else {
			hideDeletePopup();
			commandManager.clearEditModeFromFigureIfOn();
		}
		invalidate();
	}

	/**
	 * Same steps as redo, using the undo step instead.
	 */
	public void undo() {
		hideDeletePopup();
		currentDrawing = new DrawingObject() {
			private static final long serialVersionUID = 1L;
		};
		
		commandManager.undo();
		DrawingObject dO = commandManager.getCurrFigureInUndoList();
		if (dO != null && dO.isEditableModeOn()) {
			showDeletePopup(dO);
			commandManager.clearEditModeFromFigureExcept(dO);

		} else {
			hideDeletePopup();
			commandManager.clearEditModeFromFigureIfOn();
		}
		invalidate();
	}

	public boolean hasMoreUndo() {
		return commandManager.hasMoreUndo();
	}

	/**
	 * Delayed so the edit field can take focus first. The task runs on the Timer's own thread, and
	 * each call creates a new Timer, which is cancelled once the task has run.
	 */
	public void showVirtualKeyboard(int delay, final FMSEditText editor) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager mInputMethodManager = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mInputMethodManager.showSoftInput(editor,
						InputMethodManager.SHOW_IMPLICIT);
				timer.cancel();
			}
		}, delay);
	}

	public void setSize(int pSize) {
		currentSize = pSize;
	}

	public void setColor(int pColor) {
		currentColor = pColor;
	}

	/**
	 * Selection is cleared first so figures are not saved in edit mode. A non-empty page is saved
	 * using the width and height recorded in the history singleton; an empty page clears history
	 * and deletes its files.
	 */
	public void saveAnnotationsDrawings() {
		try {
			commandManager.clearEditModeFromFigureIfOn();
			hideDeletePopup();
			if (commandManager.currentStackLength() != 0) {

				annotations.saveAnnotationsDrawings(commandManager,CommandManagersHistory.getInstanse(mContext).getWidth(),
						CommandManagersHistory.getInstanse(mContext).getHeight());
			} else {
				commandManager.cleanHistory();
				annotations.deleteFiles();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public void cleanHistory() {
		commandManager.cleanHistory();

	}

	/**
	 * Acts only when the keyboard goes from shown to hidden: pending text is committed and the
	 * field is hidden.
	 */
	public void setKeyboardHidden(boolean isHidden) {
		if (isKeyboardHidden == false && isHidden == true) {
			if (currentDrawing instanceof DrawingText) {
				setToTextDrawingFromEditText();
			}
			invalidate();
			closeVirtualKeyboard();
			editText.setVisibility(View.INVISIBLE);
			Log.v("DRASurface hasSavedDrawingState", "setKeyboardHidden");
		}
		isKeyboardHidden = isHidden;
	}

	/**
	 * Empty input removes the last command through undoLastIfEmpty. Otherwise a copy carrying the
	 * mirrored text is committed, and the live figure, the mirror and the field are emptied so the
	 * next text starts blank. Input mode is turned off either way.
	 */
	private void setToTextDrawingFromEditText() {

		if (editText.getText().toString().length() == 0) {
			commandManager.undoLastIfEmpty();
			EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
		} else if (editText.getText().toString().length() > 0) {
			((DrawingText) currentDrawing).setValue(CommandManagersHistory.getInstanse(
					mContext).getInputed());
			commandManager.addCommand(currentDrawing.getCopy(false));
			((DrawingText) currentDrawing).setValue("");
			CommandManagersHistory.getInstanse(mContext).setInputed("");
			editText.setText("");
			EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
		}
		CommandManagersHistory.getInstanse(mContext).setInputModeOn(false, null);
	}

	/**
	 * Turns the field's box back into page units, then centers one line of text (descent minus
	 * ascent) in it and stores the baseline. Example: zoom 1, top 100, height 60, line height 40
	 * and ascent -30 give top 110 and baseline 140.
	 */
	private float calculateYcoordinate() {

		LayoutParams params = (LayoutParams) editText.getLayoutParams();
		int left = (int) ((params.leftMargin / mScaleFactor));
		int top = (int) ((params.topMargin / mScaleFactor));
		int right = (int) ((params.leftMargin / mScaleFactor) + editText.getWidth());
		int bottom = (int) (params.topMargin / mScaleFactor + Math.ceil((editText.getHeight() / mScaleFactor)));
		Rect realImageBounds = new Rect(left, top, right,bottom);

		RectF result = new RectF(realImageBounds);
		Paint tmpP = ((DrawingText) currentDrawing).getPaint();
		// result.bottom is used to hold the line height here, not a coordinate.
		result.bottom = tmpP.descent() - tmpP.ascent();
		result.top += (realImageBounds.height() - result.bottom) / 2;
		((DrawingText) currentDrawing).setDrawingYCoordinate(result.top- tmpP.ascent());
		
		return result.top - tmpP.ascent();

	}

	private void closeVirtualKeyboard() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY pairs with the SHOW_IMPLICIT request in showVirtualKeyboard.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * The first surface size is recorded only once, while getSurfaceFirstSize is 0, and is later
	 * used for saving. The page's CommandManager is fetched from the singleton or created and
	 * registered, then emptied and filled with the drawings loaded from files, so files replace
	 * any state held in memory.
	 */
	public void loadHistory(int page, int width, int height) {
		pageNumber = page;
		if(CommandManagersHistory.getInstanse(mContext).getSurfaceFirstSize() == 0){
			CommandManagersHistory.getInstanse(mContext).setWidthHeight(width, height);
		}
		if (CommandManagersHistory.getInstanse(mContext).getCommandManager(pageNumber) != null) {
			commandManager = CommandManagersHistory.getInstanse(mContext).getCommandManager(pageNumber);
		} else {
			commandManager = new CommandManager(pageNumber);
			CommandManagersHistory.getInstanse(mContext).addCommandManager(commandManager, pageNumber);
		}
		annotations = new AnnotationMaster(
				EditToolBarManager.getInstanse(mContext).getDocumentsFolderPath().getAbsolutePath(),
				pageNumber);
		DrawingObject.setAddPart(width, height);
		DrawingSurface.initialColorHightlightiong = Color.rgb(230, 158, 206);
		DrawingSurface.initialGeneralToolColor = Color.GREEN;

		commandManager.cleanHistory();
		commandManager.cleanCurrent();
		commandManager.setSavedHistoryStack(annotations.getAnnotationDrawings(
				width, height));

	}

	/**
	 * Empties the page's CommandManager, which the history singleton also holds, so that page's
	 * figures are cleared there too.
	 */
	public void destroy() {
		commandManager.cleanHistory();
		commandManager.cleanCurrent();
	}

}

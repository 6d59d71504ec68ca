package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;

import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * for element manipulations.
 */
public class CommandManager {
    
    
    /**
     * Current stack that is drawn
     */
    private List<DrawingObject> currentStackToShowOnScreen;
    
    /**
     * Stack holding commands remove
     */
    private List<DrawingObject> redoStack;
    /**
     * Stack holding commands add
     */
    private List<DrawingObject> undoStack;
    
    
    /**
     * Figures as loaded from the saved file. Undo falls back to these when the session holds no
     * earlier state of a figure.
     */
    private List<DrawingObject> savedInFileHistory;
    
        
    int id = -1;
    private boolean onConfigChange = false;
    
        
        
    
    /**
     * Instantiates a new CommandManager.
     */
    public CommandManager(int manager) {
    	// Undo and redo hold copies, so changing a figure on screen does not alter recorded
    	// states. All lists relate figures by getId, not by reference. The redo, undo and saved
    	// lists are synchronized lists; the on-screen list is a plain ArrayList, guarded only
    	// where code synchronizes on it.
    	this.id = manager;
        currentStackToShowOnScreen = new ArrayList<DrawingObject>();
        
        redoStack = Collections.synchronizedList(new ArrayList <DrawingObject>());
        
        undoStack = Collections.synchronizedList(new ArrayList <DrawingObject>());
        savedInFileHistory = Collections.synchronizedList(new ArrayList <DrawingObject>());
        
    }
    
    //------------------------------------------------------------------------------------------ADD-----------------------//
    public void addCommand(DrawingObject shapeDrawing) {
    	Log.v("add:", "new figure" + shapeDrawing.toString());
        // A new figure starts a new branch, so older redo states are dropped.
        redoStack.clear();
        currentStackToShowOnScreen.add(shapeDrawing);
        // The copy records the state as added; later edits to the shown figure do not change it.
        undoStack.add(shapeDrawing.getCopy(false));
    }
    
    /**
     * Undo the last change and log the stacks.
     */
    public void undo() {
    	// The top undo entry is the change to reverse. With more than one entry, earlier states of
    	// the same figure from this session are searched first; with a single entry, only the
    	// saved file is consulted.
    	if (undoStack.size() > 1) {

            DrawingObject currentFigureUndo = undoStack.get(undoStack.size()-1);

    		// is it deleted now
            // if yes?
    		if (currentFigureUndo.isDeleted()) {
    			// get the current shape in the last state
    			// when was valid
    			
    			// add to showing in screen
    			currentStackToShowOnScreen.add(currentFigureUndo.getCopy(true));
    			// set to be redo
    			redoStack.add(currentFigureUndo.getCopy(true));
    		
    			
    			// remove from undo
    			undoStack.remove(undoStack.size()-1);
    			
    		} else  {
    			
    			// need to return to previous state in case such state exists
    			DrawingObject prev = null;
    			// Searches downward from the entry below the top, so the nearest earlier state
    			// with the same id wins.
    			for (int i = undoStack.size()-2; i >= 0; i--) {
    				DrawingObject drawing = undoStack.get(i);
					if (drawing.getId() == currentFigureUndo.getId()) {
						prev = drawing.getCopy(false);
						break;
					}
				}
    			// in case we foun prev version.
    			if (prev != null) {
    				// remove from currentStack to show add to redo
    				for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
    					DrawingObject figure = currentStackToShowOnScreen.get(i);
    					//found in current show one
    					if (figure.getId() == currentFigureUndo.getId()) {
    						redoStack.add(figure.getCopy(false));
    						currentStackToShowOnScreen.remove(i);
    						break;
    					}
    				}
    				// Restored states are appended, so they draw last, on top of other figures,
    				// whatever their earlier position.
    				currentStackToShowOnScreen.add(prev);
    				// remove last from undo.
    				undoStack.remove(undoStack.size()-1);
    				
    			} else { // find it in current saved version in file
    				prev = null;
    				// No break: if several saved entries share the id, the last one is used.
    				for (int i = 0; i < savedInFileHistory.size(); i++) {
    					if (savedInFileHistory.get(i).getId() == currentFigureUndo.getId()) {
    						prev = savedInFileHistory.get(i).getCopy(false);
						}
					}
    				// saved version of figure found and currentVersion is different than last saved.
    				// example, last save was start and in current version it was
    				// changed/undo. have to get back to original.
    				if (prev != null) {
    					for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
        					DrawingObject figure = currentStackToShowOnScreen.get(i);
        					//found in current show 1
        					if (figure.getId() == prev.getId()) {
        						redoStack.add(figure.getCopy(false));
        						currentStackToShowOnScreen.remove(i);
        						break;
        					}
        				}
        				currentStackToShowOnScreen.add(prev);
    				} else {
    					// No earlier state anywhere means the figure was created in this session,
    					// so undo removes it from the screen.
    					for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
        					DrawingObject figure = currentStackToShowOnScreen.get(i);
        					//found in current show one
        					if (figure.getId() == currentFigureUndo.getId()) {
        						redoStack.add(figure.getCopy(false));
        						currentStackToShowOnScreen.remove(i);
        						break;
        					}
        				}
    				}
    				
    				
    				// remove last from undo.
    				undoStack.remove(undoStack.size()-1);
    				
    				
    				
    				
    			}
    		}
            
            
    	} else if (undoStack.size() > 0) {
    		DrawingObject currentFigureUndo = undoStack.get(undoStack.size()-1);

    		// previous state in this same session
    		DrawingObject prev = null;
    		// previous save same figure in a file
			for (int i = 0; i < savedInFileHistory.size(); i++) {
				if (savedInFileHistory.get(i).getId() == currentFigureUndo.getId()) {
					prev = savedInFileHistory.get(i).getCopy(false);
				} 
			}
    		// is it deleted now
            // if yes?
    		if (currentFigureUndo.isDeleted()) {
    			// get the current shape in the last state
    			// when was valid
    			// add to showing in screen
    			currentStackToShowOnScreen.add(currentFigureUndo.getCopy(true));
    			// set to be redo
    			redoStack.add(currentFigureUndo.getCopy(true));
    			// remove from undo
    			undoStack.remove(undoStack.size()-1);
    		} else if (prev != null) {

    			for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
					DrawingObject figure = currentStackToShowOnScreen.get(i);
					//found in current show one
					if (figure.getId() == currentFigureUndo.getId()) {
						redoStack.add(figure.getCopy(false));
						currentStackToShowOnScreen.remove(i);
						break;
					}
				}
				currentStackToShowOnScreen.add(prev);
				// remove last from undo.
				undoStack.remove(undoStack.size()-1);
				
				
				
    		} else {

				// add to redo figure
				redoStack.add(currentFigureUndo.getCopy(false));
				// remove from current
				for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
					DrawingObject figure = currentStackToShowOnScreen.get(i);
					//found in current show one
					if (figure.getId() == currentFigureUndo.getId()) {
						currentStackToShowOnScreen.remove(i);
						break;
					}
				}
				

				// remove last from undo.
				undoStack.remove(undoStack.size()-1);
           }
    		
    	}
    	
    	Log.v("IN arrays : ", "=============================");
		for (int i = 0; i < redoStack.size(); i++) {
			Log.v("redo =:", "" + redoStack.get(i).toString());
		}
		
		for (int i = 0; i < undoStack.size(); i++) {
			Log.v("undoStack =:", "" + undoStack.get(i).toString());
		}
		
		for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
			Log.v("currentStackToShowOnScreen =:", "" + currentStackToShowOnScreen.get(i).toString());
		}
		Log.v("------ : ", "=============================");
    }
    
    /**
     * Acts only when the top shown figure is DrawingText. An empty text is removed from the
     * screen, and text.undo() runs either way. The undo and redo stacks are not touched.
     */
    public void undoLastIfEmpty() {
    	int current = currentStackLength();
    	
    	if (current > 0) {
            current--;
            if (current >= 0 && 
            		currentStackToShowOnScreen.get(current) instanceof 
            		DrawingText) {
            	DrawingText text = (DrawingText) currentStackToShowOnScreen.get(current);

            	if (text.getValue().equals("")) {
            		currentStackToShowOnScreen.remove(current);
            	}   
            	text.undo();
            } 
    	}
    	
    	  
    }

    /**
     * Removes the top shown figure without recording it in undo or redo.
     */
    public void undoLast() {
    	int current = currentStackLength();
    	
    	if (current > 0) {
            current--;
            if (current >= 0) {
            	DrawingObject shape = currentStackToShowOnScreen.get(current);
            	currentStackToShowOnScreen.remove(current);
            	shape.undo();
            }
    	}
    	  
    }
    public int currentStackLength() {
    	return  currentStackToShowOnScreen.toArray().length;
    }
    
    /**
     * Execute all.
     * @param canvas the canvas
     * @param zoom the zoom
     */
    public void executeAll(Canvas canvas, float zoom) {
    	if (currentStackToShowOnScreen != null) {
	    	// Drawn in list order, so later figures paint over earlier ones.
	    	synchronized(currentStackToShowOnScreen){
	    		for (DrawingObject shape: currentStackToShowOnScreen) {
	    			shape.draw(canvas, zoom);
	    		}
	    	}
    	}
    }
    
    /**
     * Checks for more redo.
     * @return true, if there's more
     */
    public boolean hasMoreRedo() {
        return  redoStack.toArray().length > 0;
    }
    /**
     * Checks for more undo.
     * @return true, if there's more
     */
    
    public boolean hasMoreUndo() {
        return  undoStack.toArray().length > 0;
    }
    
    /**
     * Redo. adding back the last command that was removed from the stack.
     */
    public void redo() {
    	// in current we only when we inserted and we only delete.
    	if (redoStack.size() > 0 ) {
    		// get the last state of this shape
			DrawingObject lastRedoFigure = redoStack.get(redoStack.size() -1);
			
			// A deleted state is replayed by removing the shown figure with that id and recording
			// a deleted copy for undo. If no shown figure has that id, the entry stays on the redo
			// stack.
			if (lastRedoFigure.isDeleted()) {
				// remove all figures from currentstack witch this id
	    		for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
					DrawingObject figure = currentStackToShowOnScreen.get(i);
					//found in current show one
					if (figure.getId() == lastRedoFigure.getId()) {
						undoStack.add(figure.getCopy(true));
						currentStackToShowOnScreen.remove(i);
						redoStack.remove(redoStack.size() -1);
						break;
					}
				}
			} else {
				// remove curr figure with that id from currentShowStack to undo stack
				boolean found = false;
				for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
					DrawingObject figure = currentStackToShowOnScreen.get(i);
					//found in current show one
					if (figure.getId() == lastRedoFigure.getId()) {
						undoStack.add(lastRedoFigure.getCopy(false));
						currentStackToShowOnScreen.remove(i);
						found = true;
						break;
					}
				}
				// add to current show and undo stack and remove from redo.
				// in case not found simply add drawing to undo and current
				if (found == true) {
					// The redo entry itself, not a copy, becomes the shown figure.
					currentStackToShowOnScreen.add(lastRedoFigure);
					redoStack.remove(redoStack.size() -1);
				} else {
					lastRedoFigure.getCopy(false);
					currentStackToShowOnScreen.add(lastRedoFigure.getCopy(false));
					undoStack.add(lastRedoFigure.getCopy(false));
					redoStack.remove(redoStack.size() -1);
					
				}
			}
    	}
		
		Log.v("IN arrays : ", "=============================");
		for (int i = 0; i < redoStack.size(); i++) {
			Log.v("redo =:", "" + redoStack.get(i).toString());
		}
		
		for (int i = 0; i < undoStack.size(); i++) {
			Log.v("undoStack =:", "" + undoStack.get(i).toString());
		}
		
		for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
			Log.v("currentStackToShowOnScreen =:", "" + currentStackToShowOnScreen.get(i).toString());
		}
		Log.v("------ : ", "=============================");
    }
    
    /**
     * Clean out the stack
     */
    public void cleanHistory() {
    	Log.v("------ : ", "=========cleanHistory====================");
        redoStack.clear();
        undoStack.clear();
    }
    
    public void cleanCurrent() {
    	currentStackToShowOnScreen.clear();
    }
    public void cleanRedo() {
    	redoStack.clear();
    }
    
    
    
    
    /* process all coordinates here*/
    public PointF checkNeedToREcalculateCoordinates(Context c, int newWidth, int newHeight) {
    	PointF partsNeedToRecalculateWidthHeight = new PointF(1,1);
    	
    	// get from CommandManagersHistory 
    	int lastWidth = CommandManagersHistory.getInstanse(c).getWidth();
    	int lastHeight = CommandManagersHistory.getInstanse(c).getHeight();
    	
    	
    	Log.v("CM Last Command Manager w,h =", id + "," + lastWidth + ", " + lastHeight);
    	Log.v("CM New w,h =", id + "," + newWidth + ", " + newHeight);
    	
    	float transformX = 1;
		float transformY = 1;
		
    	// Scaling applies only when both width and height differ from the stored size. Otherwise
    	// the result is (1,1) and no figure changes. Example: 1080x1920 to 1920x1080 gives about
    	// 1.778 and 0.5625.
    	if (newWidth != lastWidth && newHeight != CommandManagersHistory.getInstanse(c).getHeight()) {
    		
    		transformX = (float)Math.max(lastWidth, newWidth)/ (float)Math.min(lastWidth, newWidth);
			// in case new width smaller than last width.
			if (newWidth < lastWidth) {
				transformX = 1/transformX;
			}
			
			transformY = (float)Math.max(lastHeight, newHeight)/(float)Math.min(lastHeight, newHeight);
			// in case new height smaller than last height.
			if (newHeight < lastHeight) {
				transformY = 1/transformY;
			}
			DrawingObject.setAddPart(transformY);
			
    		if (currentStackToShowOnScreen != null) {
    	    	// Undo and redo states are scaled with the shown figures, so replaying them lands
    	    	// at the new size. Iterating a synchronized list requires holding its lock, hence
    	    	// these blocks.
    	    	synchronized(currentStackToShowOnScreen){
    	    		for (DrawingObject shape: currentStackToShowOnScreen) {
    	    			shape.transform(transformX, transformY);
    	    		}
    	    	}
        	}
    		
    		if (redoStack != null) {
    	    	synchronized(redoStack){
    	    		for (DrawingObject shape: redoStack) {
    	    			shape.transform(transformX,transformY);
    	    		}
    	    	}
        	}
    		
    		if (undoStack != null) {
    	    	synchronized(undoStack){
    	    		for (DrawingObject shape: undoStack) {
    	    			shape.transform(transformX,transformY);
    	    		}
    	    	}
        	}
    		
    		partsNeedToRecalculateWidthHeight.set(transformX, transformY);
			
    	}
    	
    	return partsNeedToRecalculateWidthHeight;
    	
    }
    
	public boolean getOnCongifChanged() {
		return onConfigChange;
	}
	
	public void setOnCongifChanged(boolean change) {
		onConfigChange = change;
	}

	public DrawingObject getLastOne() {
		int current = currentStackToShowOnScreen.toArray().length;
		
		if (current > 0) {
			return currentStackToShowOnScreen.get(current-1);
			
		} 
		
		// Never returns null: an empty stack yields a fresh blank figure.
		DrawingObject shape =  new DrawingObject() {
			;
		};
		
		return  shape;
		
	}

	public List<DrawingObject> getCurrentStack() {
		return currentStackToShowOnScreen;
	}

	/**
	 * Appends without clearing. The originals stay in savedInFileHistory and the screen gets
	 * copies, so editing on screen leaves the undo fallback unchanged.
	 */
	public void setSavedHistoryStack(ArrayList<DrawingObject> list) {
		savedInFileHistory.addAll(list);
		
		for (int i = 0; i < list.size(); i++) {
			currentStackToShowOnScreen.add(list.get(i).getCopy(false));
		}
		
	}
	
	/** find the figure that contains the touched X,Y.
	 * @param xToDraw
	 * @param yToDraw
	 * @return the last such figure in the current stack, or null
	 */
	public DrawingObject checkIfCanBeEditedAnyOne(int xToDraw, int yToDraw) {
		
		DrawingObject figure = null;
		
	   if (currentStackToShowOnScreen.size() > 0) {
	    synchronized(currentStackToShowOnScreen){
	    	// No break: the last hit, which is the figure drawn on top, is returned, or null when
	    	// nothing contains the point.
	    	for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {

	    		boolean isEditable = currentStackToShowOnScreen.get(i).isInsideFigure(xToDraw, yToDraw);

	    		if (isEditable) {
	    			figure = currentStackToShowOnScreen.get(i);
	    			Log.v("wanted to be edited #", i + currentStackToShowOnScreen.get(i).toString());
	    		} 
	    	}
	    }
	   }
		return figure;
	}
	
	public void clearEditModeFromFigureIfOn() {
		for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
    		currentStackToShowOnScreen.get(i).setEditableModeOn(false);
    	}
	}
	
	

	public void addToUndoStackAction(DrawingObject copy) {
		undoStack.add(copy);		
	}
	
	

	public void deleteFromStack(DrawingObject lastTotchedFigure) {
		for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
			
			if (currentStackToShowOnScreen.get(i).getId() == lastTotchedFigure.getId()) {
				Log.v("remove", currentStackToShowOnScreen.get(i).toString());
				// The deleted copy is made from the passed figure, not the list entry. Redo is
				// cleared, as for a new command.
				undoStack.add(lastTotchedFigure.getCopy(true));
				currentStackToShowOnScreen.remove(i);
				
				this.cleanRedo();
				
			}
			

		}
		
	}

	public DrawingObject getCurrFigureInUndoList() {
		DrawingObject lastFigure = null;
		// Returns the top undo entry without removing it, or null when the stack is empty.
		if (undoStack.size() > 0) {
			return undoStack.get(undoStack.size()-1);
		}
		
		
		return lastFigure;
	}

	/**
	 * Exactly the figures sharing dFigCanUndo's id are put in edit mode; all others are switched
	 * off.
	 */
	public void clearEditModeFromFigureExcept(DrawingObject dFigCanUndo) {
		
		
		for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
			
			if (currentStackToShowOnScreen.get(i).getId() != dFigCanUndo.getId()) {
				currentStackToShowOnScreen.get(i).setEditableModeOn(false);
			} else {
				currentStackToShowOnScreen.get(i).setEditableModeOn(true);
			}
		}
	}

}

package com.zalnolin.jreader.editingTools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zalnolin.jreader.editingTools.controls.CommandManager;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Per-page store for annotation figures. Each page has two serialized files in an "annotations"
 * folder: the figure list, and an ArrayList<Integer> holding the canvas width then height at save
 * time.
 */
public class AnnotationMaster {




	// keep here all information needed to draw all annotations
	String drawingsHistoryPAth ="";
	// width and height of the canvas at the time of the last save
	String infoAnnotationsPath = "";

	
	
	/**
	 * currentPage is used as given in the file names, so page 3 maps to "3annotationsObjects.ser".
	 * The static methods below subtract one, so they must be passed a number one higher to reach
	 * the same files.
	 */
	public AnnotationMaster(String pathToSaveFiles, int currentPage) {
		
		// create the annotations folder inside the given path
		File annotationsFolder = new File(pathToSaveFiles + "/" + "annotations");

		// mkdir creates only the last folder, so pathToSaveFiles must already exist.
		if (!annotationsFolder.exists()) {
			annotationsFolder.mkdir();
		}
		// :" create path to save all annotations
		drawingsHistoryPAth = annotationsFolder.getAbsolutePath()+ "/" + currentPage + "annotationsObjects.ser";
		// priimary information from last save of annotations.
		 infoAnnotationsPath = annotationsFolder.getAbsolutePath()+ "/" + currentPage + "annotationsInfo.ser";
	}
	
	/***
	 * draws the saved annotations of the page into a new png file
	 * @param dir
	 * @param currentPage
	 * @return path of the png file
	 */
	public static String createBitmapFromHistory(File dir, int currentPage) {
		// post pix = "annotationsObjects.ser";
		String drawingsHistoryPath = dir + "/" + (currentPage-1) + "annotationsObjects.ser";
		// Returned even when nothing was written, so callers must check that the file exists.
		String outPutPngFile = dir + "/" + (currentPage-1) + "annotations.png";
		// importatn data is the size of the screen and size of the figures
		String infoAnnotationsPath = dir + "/" + (currentPage-1) + "annotationsInfo.ser";
		
		File file2ReadObjects = new File(drawingsHistoryPath);
		File file2ReadInfo = new File(infoAnnotationsPath);
		// in case path and file exists.

		ArrayList<DrawingObject> pixelBasedFigures = new ArrayList<DrawingObject> ();

		try {
			// Both files are needed, because the info file supplies the bitmap size.
			if (file2ReadInfo.exists() && file2ReadObjects.exists()) {

				// get info about width and height to check if need recalculate coordinates.
				ArrayList<Integer> infoAnnotations= (ArrayList<Integer>) readSaved(file2ReadInfo);

				// get figures drawings starting list (undo starting form)
				pixelBasedFigures = (ArrayList < DrawingObject>)readSaved(file2ReadObjects);

				// Index 0 is the width and index 1 the height. An empty figure list writes no PNG.
				if (infoAnnotations.size() > 1 && pixelBasedFigures.size() > 0) {

					Bitmap tempBitmap = Bitmap.createBitmap(infoAnnotations.get(0), infoAnnotations.get(1), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tempBitmap);

					if (tempBitmap != null) {
						canvas.drawBitmap(tempBitmap,0,0, new Paint());
					}
					
					// from 0 - last element. last on the top
					if (pixelBasedFigures.size() > 0) {
						synchronized(pixelBasedFigures){
							for (DrawingObject dObject: pixelBasedFigures) {
								// Scale 1 draws the figures in their saved pixel coordinates, with
								// no rescaling.
								dObject.draw(canvas, 1);
							}
						}
					}

	                FileOutputStream fos = new FileOutputStream(new File(outPutPngFile));
	                tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
	                fos.close();
			

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return outPutPngFile;
	}
	
	/**
	 * Same file lookup as createBitmapFromHistory, but the figures are drawn onto the caller's
	 * bitmap. That bitmap is changed in place and must be mutable for the Canvas. The result is
	 * written to "page_with_annotations.png".
	 */
	public static String addAnotationToPageFromHistory(File dir, int currentPage, Bitmap tempBitmap) {

		String drawingsHistoryPath = dir + "/" + (currentPage-1) + "annotationsObjects.ser";
		String outPutPngFile = dir + "/" + (currentPage-1) + "page_with_annotations.png";
		// importatn data is the size of the screen and size of the figures
		String infoAnnotationsPath = dir + "/" + (currentPage-1) + "annotationsInfo.ser";
		
		File file2ReadObjects = new File(drawingsHistoryPath);
		File file2ReadInfo = new File(infoAnnotationsPath);
		// in case path and file exists.

		ArrayList<DrawingObject> pixelBasedFigures = new ArrayList<DrawingObject> ();

		try {
			if (file2ReadInfo.exists() && file2ReadObjects.exists()) {

				// get info about width and height to check if need recalculate coordinates.
				ArrayList<Integer> infoAnnotations= (ArrayList<Integer>) readSaved(file2ReadInfo);

				// get figures drawings starting list (undo starting form)
				pixelBasedFigures = (ArrayList < DrawingObject>)readSaved(file2ReadObjects);

				// The saved width and height are only checked for presence here; nothing is
				// resized or rescaled.
				if (infoAnnotations.size() > 1 && pixelBasedFigures.size() > 0) {

					Canvas canvas = new Canvas(tempBitmap);

					if (tempBitmap != null) {
						canvas.drawBitmap(tempBitmap,0,0, new Paint(Paint.FILTER_BITMAP_FLAG));
					}
					
					// from 0 - last element. last on the top
					if (pixelBasedFigures.size() > 0) {
						synchronized(pixelBasedFigures){
							for (DrawingObject dObject: pixelBasedFigures) {
								dObject.draw(canvas, 1);
							}
						}
					}

	                FileOutputStream fos = new FileOutputStream(new File(outPutPngFile));
	                tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
	                fos.close();
			

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return outPutPngFile;
	}
	
	
	/***
	 * check if there are saved annotations for this page.
	 * @return true if both the drawings file and the info file exist
	 */
	public boolean isAnnotationExists() {
		File file2Read = new File(drawingsHistoryPAth);
		File annotations = new File(infoAnnotationsPath);
		if (file2Read.exists() && annotations.exists()) {
			return true;
		} 
		return false;
	}
	/***
	 * return the saved figures, recalculated to the current width and height if needed.
	 */
	public ArrayList<DrawingObject> getAnnotationDrawings(int currentWidth, int currentHeight) {
		
		File file2Read = new File(drawingsHistoryPAth);
		ArrayList<DrawingObject> pixelBasedFigures = new ArrayList<DrawingObject>();

		
		try {

			// A missing drawings file gives an empty list; a missing info file gives the figures
			// unscaled.
			if (file2Read.exists()) {
				
				pixelBasedFigures = (ArrayList <DrawingObject>)readSaved(file2Read);
				
				// get info about width and height to check if need recalculate coordinates.
				File fileInfo = new File(infoAnnotationsPath);
				// The figures are scaled in place from the saved size to the current size before
				// they are returned.
				if (fileInfo.exists()) {
					ArrayList<Integer> widthAndHeightAnnotations= (ArrayList<Integer>) readSaved(fileInfo);
					// recalculate the coordinates of the figures. if needed.

					
					checkIfNeedToRecalculateHistoryCoordinates(pixelBasedFigures,widthAndHeightAnnotations, currentWidth, currentHeight);
					
				}
			}

		} catch (Exception e) {
				e.printStackTrace();
		}


		return pixelBasedFigures;

		}
	
	
	/**
	 * Edit mode is cleared before the figures are serialized, and the figure list is written
	 * before the size. History is cleared only after both writes; an IOException skips
	 * cleanHistory, so undo and redo stay usable.
	 */
	public void saveAnnotationsDrawings (CommandManager yourCustomeCommandManager, int widthOfCanvas, int heightOfCanvas) {
    	try {
    		
    		// clear editable mode
    		yourCustomeCommandManager.clearEditModeFromFigureIfOn();
    		
    		ArrayList<DrawingObject> listFigures = new ArrayList<DrawingObject>();
    		listFigures.addAll(yourCustomeCommandManager.getCurrentStack());
    		
    		for (int i = 0; i < yourCustomeCommandManager.getCurrentStack().size(); i++) {
    			DrawingObject shape = (DrawingObject)listFigures.get(i);
    			shape.toString();
    		}
    
    		writeSaved(new File (drawingsHistoryPAth), listFigures);
    		
    		ArrayList<Integer> widthAndSizeOfCanvas = new ArrayList<Integer>();
    		widthAndSizeOfCanvas.add(widthOfCanvas);
    		widthAndSizeOfCanvas.add(heightOfCanvas);
    		
    		writeSaved(new File (infoAnnotationsPath), widthAndSizeOfCanvas);
    		
    		// Only undo and redo are cleared; the figures on screen stay.
    		yourCustomeCommandManager.cleanHistory();
    		
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Scales the figures in place by current/last. Example: saved 800x600, now 1200x900 gives 1.5
	 * and 1.5, and the reverse gives about 0.667 each. It scales only when both width and height
	 * differ; otherwise it returns false and leaves the figures alone. widthAndHeightAnnotations
	 * needs at least two entries.
	 */
	public boolean checkIfNeedToRecalculateHistoryCoordinates(ArrayList<DrawingObject> figures, ArrayList<Integer> widthAndHeightAnnotations, int currentWidth, int currentHeight) {
		
		boolean isNeedToRecalculate = false;
		
		int lastWidth = widthAndHeightAnnotations.get(0);
		int lastHeight = widthAndHeightAnnotations.get(1);
		float transformX = 1;
		float transformY = 1;
		
		if (currentWidth != lastWidth && currentHeight != lastHeight ) {
			// Larger over smaller, inverted when shrinking, so the factor always equals
			// current/last.
			transformX = (float)Math.max(lastWidth, currentWidth) / (float)Math.min(lastWidth, currentWidth);
			// in case reverse.
			if (currentWidth < lastWidth) {
				transformX = 1/transformX;
			}
			
			transformY = (float)Math.max(lastHeight, currentHeight)/ (float)Math.min(lastHeight, currentHeight);
			if (currentHeight < lastHeight) {
				transformY = 1/transformY;
			}
			
			if (figures != null) {
				synchronized (figures) {
						Iterator i = figures.iterator();
							
						while (i.hasNext()) {
							DrawingObject dObject = (DrawingObject) i.next();
								
							dObject.transform(transformX, transformY);
						}
				}
			}
			
			
			isNeedToRecalculate = true;
		}
		
		return isNeedToRecalculate;
	}

	public void deleteFiles() {
		try {
			// A missing file is not an error here; File.delete just returns false.
			new File(drawingsHistoryPAth).delete();
			new File(infoAnnotationsPath).delete();
		} catch  (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/** Reads the one object a .ser file holds; the file is closed however the read ends. */
	private static Object readSaved(File file) throws IOException, ClassNotFoundException {
		try (FileInputStream fin = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(fin)) {
			return ois.readObject();
		}
	}

	/** Writes the object as a .ser file's one object; the file is closed however the write ends. */
	private static void writeSaved(File file, Object object) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(object);
		}
	}
}

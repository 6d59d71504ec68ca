/*
 * Holds process-wide editing state for the PDF reader: one shared instance keeps the toolbar
 * controller, the editing-mode flags and the folder where documents and annotation data live.
 * createToolbar must run before changeEditingMode, which shows or hides the toolbar's editing
 * tools as it flips the mode. mergeAnnotationsToPdf renders every page of the open document,
 * overlays the saved annotations for that page and writes the result as one PDF into the shareable
 * cache folder, whose file path getMergedPdfPath reports.
 */
package com.zalnolin.jreader.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

import com.zalnolin.jreader.editingTools.AnnotationMaster;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.pdf.PDFRenderManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A singleton that provide controlling of EditToolBarController
 * Here  is store documents path
 *
 */
public class EditToolBarManager
{
    /**
     * Shared instance; created by the first getInstanse call and cleared by destroy.
     */
    private static EditToolBarManager instanse;
    private Context mContext;
    private EditToolBarController toolbar;
    private boolean pdfEditingModeOn=false;
    private boolean enableEditing=false;
    /**
     * Defaults to the Cache folder under the app's files directory; setDocumentsFolderPath can
     * replace it, and merging reads annotations from its annotations subfolder.
     */
    private String pathToCache="";
    private  final String mergedFileName="Merged.pdf";

    public EditToolBarManager(Context context)
    {
        mContext=context;
        pathToCache=new File(mContext.getFilesDir(), "Cache").getAbsolutePath();
    }

    /**
     * Singleton
     * @param c context
     */
    public static EditToolBarManager getInstanse(Context c)
    {
        // Only the first context passed in is kept; later calls return the same instance until
        // destroy resets it.
        if(instanse==null)
        {
            instanse=new EditToolBarManager(c);

        }
        return instanse;
    }
    public void destroy()
    {
        instanse=null;
    }
    public EditToolBarController getEditToolBar()
    {
        return toolbar;
    }
    public boolean isPdfEditingModeOn()
    {
        return pdfEditingModeOn;
    }
    public void setEnableEditing(boolean enable)
    {
        enableEditing=enable;
    }

    public File getDocumentsFolderPath()
    {
        // Creates the folder on demand with mkdir, which needs the parent folder to exist already.
        if(!new File(pathToCache).exists())
        {
            new File(pathToCache).mkdir();
        }
        return new File(pathToCache);
    }
    public void setDocumentsFolderPath(String newPath)
    {
         pathToCache=newPath;
    }


    public boolean isEnableEditingAllowed()
    {

            return enableEditing;
    }
    /**
     * Flips the mode and returns the new value; createToolbar must have run first because the
     * toolbar is used in both branches.
     */
    public boolean changeEditingMode()
    {
        if(pdfEditingModeOn)
        {
            pdfEditingModeOn=false;
            toolbar.hideVisibleEditingTools();

        }
        else
        {
            pdfEditingModeOn=true;
            toolbar.setVisibleEditingTools();
        }
        return pdfEditingModeOn;
    }
    public EditToolBarController createToolbar(EditToolBarController.OnCloseEditMode listener)
    {
        toolbar=new EditToolBarController(mContext,listener);
        return toolbar;
    }
    /**
     * Same file that createFileInDir returns, for example <cache>/shareable/Merged.pdf.
     */
    public String getMergedPdfPath()
    {
        return getShareableDir()+"/" + mergedFileName;
    }
    public String getShareableDir()
    {
        return mContext.getCacheDir()+"/shareable";
    }
    /**
     * Create copy of current PDF with annotations
     * @return true if the merged file was written
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean mergeAnnotationsToPdf(PDFRenderManager render, PointF offset)
    {
         // Every page is rendered at this one size taken from the annotation history, whatever the
         // source page sizes are.
         int width =CommandManagersHistory.getInstanse(mContext).getWidth();
        int height=CommandManagersHistory.getInstanse(mContext).getHeight();
        PdfDocument document = new PdfDocument();
        try
        {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height,render.countPages()).create();
            for (int pageNumber = 0; pageNumber < render.countPages(); pageNumber++)
            {
                PdfDocument.Page page = document.startPage(pageInfo);
                try
                {
                Canvas canvas = page.getCanvas();
                Bitmap bmp=null;


                bmp=render.drawPage(2,pageNumber,width,height,0,0,0,0);
                // Annotations are looked up by the 1-based page number, so loop index 0 uses the
                // annotations stored for page 1.
                String pathToTempPng=AnnotationMaster.addAnotationToPageFromHistory(new File(pathToCache+"/annotations/"),pageNumber+1,bmp);
                // When an annotated image was written for this page it replaces the plain render;
                // otherwise the plain render is drawn.
                if(new File(pathToTempPng).exists())
                {
                    
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inPreferredConfig= Bitmap.Config.ARGB_8888;
                    bmp= BitmapFactory.decodeFile(pathToTempPng,options);
                }
                canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                }
                finally
                {
                    // Finishing the page even when drawing throws leaves the document in a state
                    // the outer catch can close.
                    document.finishPage(page);
                }
            }
            // A failed write is logged, the partial file is removed, result stays false, and the
            // document is still closed.
            boolean result=false;
            File outputFile=createFileInDir();
            try
            {

                try (FileOutputStream out = new FileOutputStream(outputFile))
                {
                    document.writeTo(out);
                }
                // Set only after writeTo returns and the stream has closed, so true means the
                // whole file was written.
                result=true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                outputFile.delete();
            }

            document.close();
            return result;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            document.close();
        }
        return false;
    }

    /**
     * Create new empty file in sharable dir
     */
    public File createFileInDir()
    {
        // Removes and recreates the shareable folder, then returns the Merged.pdf handle; the file
        // itself appears only when it is opened for writing.
        File dir=new File(getShareableDir());

        if (dir.exists())
        {
            dir.delete();
        }
        dir.mkdirs();

        File result=new File(dir,mergedFileName);
        return result;
    }
}

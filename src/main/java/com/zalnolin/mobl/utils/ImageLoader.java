/*
 * Loads images from URLs into ImageViews through a memory cache, a file cache in the app's cache
 * directory, and a single background thread. DisplayImage shows a cached bitmap at once. Otherwise
 * it tags the view with the URL, shows a stub, and pushes a task onto a shared stack. The loader
 * thread pops tasks, fetches the bitmap from a file or the web, caches it, and posts it to the UI
 * thread only if the view's tag still matches. The stack is both the queue and the lock the thread
 * waits on.
 */
package com.zalnolin.mobl.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoader {
	
	// the simplest in-memory cache implementation; the loader thread fills it while the UI thread
	// reads it
	private Map<String, Bitmap> cache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	private File cacheDir;
	
	// Task for the queue 
	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		public PhotoToLoad(String u, ImageView i){
			url=u; 
			imageView=i;
		}
	}
	
	PhotosQueue photosQueue=new PhotosQueue();
	PhotosLoader photoLoaderThread=new PhotosLoader();
	
	class PhotosQueue
	{
		/**
		 * A stack, so the most recently queued image loads first.
		 */
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
		
		public void Clean(ImageView view)
		{
			synchronized(photosToLoad) {
				// The index only advances when nothing was removed, because removal shifts the
				// next element into slot j.
				for ( int j = 0 ; j < photosToLoad.size() ;) {
					if ( photosToLoad.get(j).imageView == view ) {
						photosToLoad.remove(j);
					} else {
						++j;
					}
				}
			}
			
		}
		
		public void removeAll() {
			photosToLoad.removeAllElements();
		}
	}
	
	class PhotosLoader extends Thread {

		public void run() {
			try {
				while(true)
				{
					//thread waits until there are some images to load
					synchronized(photosQueue.photosToLoad) {
						// An if rather than a loop, so a wake with an empty stack just falls
						// through to the next iteration's check.
						if(photosQueue.photosToLoad.size()==0) {
							photosQueue.photosToLoad.wait();
						}
					}
					PhotoToLoad photoToLoad=null;
					synchronized(photosQueue.photosToLoad) {
						if(photosQueue.photosToLoad.size()!=0) {
							photoToLoad=photosQueue.photosToLoad.pop();
						}
					}
					if(photoToLoad!=null)
					{
						Bitmap bmp = getBitmap(photoToLoad.url); 
						if(bmp!=null) {
							cache.put(photoToLoad.url, bmp);
						}
						Object tag=photoToLoad.imageView.getTag();
						// The view may have been given a new URL since this task was queued; the
						// bitmap is then cached but not shown, so a reused view is not overwritten
						// with a stale image.
						if(tag!=null && ((String)tag).equals(photoToLoad.url)) {
							BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad.imageView);
							// The view's context must be an Activity for the result to be posted
							// to the UI thread.
							Activity a=(Activity)photoToLoad.imageView.getContext();
							a.runOnUiThread(bd);
						}
					}
					// The interrupt from stopThread ends the loop here, or inside wait through the
					// exception.
					if(Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
				// allow thread to exit
			}
		}
	}
	
	public ImageLoader(Context context){
		//Make the background thread low priority. This way it will not affect the UI performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		photoLoaderThread.setName("PhotosLoader");
		
		//Find the dir to save cached images
		cacheDir=context.getCacheDir();
		if(!cacheDir.exists()) {
			cacheDir.mkdir();
		}
	}
	
	public void DisplayImage(String url, Activity activity, ImageView imageView)
	{
		
		Bitmap cached=cache.get(url);
		Log.i(FMSApplication.APP_LOG_TAG, "DisplayImage:"+ (cached!=null)+" url:" + url);
		if(cached!=null)
		{
			imageView.setImageBitmap(cached);
			imageView.invalidate();
		}else {
			// Tagged before queuing so the loader can tell whether this view still wants this URL.
			imageView.setTag(url);
			queuePhoto(url, activity, imageView);
			imageView.setImageResource(R.drawable.stub);
		}
	}
	
	private void queuePhoto(String url, Activity activity, ImageView imageView)
	{
		//This ImageView might have been used for other images, so we clear 
		//the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		PhotoToLoad p=new PhotoToLoad(url, imageView);
		synchronized(photosQueue.photosToLoad){
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
		
		//start thread if it's not started yet
		if(photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}
	
	private Bitmap getBitmap(String url) 
	{
		if(url!= null) {
			// The file-cache name is the URL's hash code, so the same URL always maps to the same
			// file.
			String fileName=String.valueOf(url.hashCode());
			//from file cache
	        if (!cacheDir.exists()) {
	        	cacheDir.mkdirs();
	        }
	        File f= new File(cacheDir,fileName);
	        Bitmap b = decodeFile(f);
	        
	        if(b!=null)
	            return b;
	
	        //from web
	        try {
	        	Bitmap bitmap=null;
	        	// The downloaded bytes are written to the cache file first and then decoded from
	        	// that file, so the next request finds them on disk.
	        	try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(f)) {
	                ApplicationPDB.CopyStream(is, os);
	            }
	            bitmap = decodeFile(f);
	            return bitmap;
	        } catch (Exception ex){
	           ex.printStackTrace();
	           return null;
	        }
		}else {
			return null;
		}
	}
	
	private Bitmap decodeFile(File f){
        try {
                //decode image size, decode with inJustDecodeBounds = true to check dimensions
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                FileInputStream fis = new FileInputStream(f);
                try {
                        BitmapFactory.decodeStream(fis,null,o);
                } finally {
                        FMSFile.closeQuietly(fis);
                }
                
                //Find the correct scale value. It should be the power of 2.
                final int REQUIRED_SIZE=70;
                // Example for a 500x300 image: 250x150 then 125x75 stay at or above 70, so scale
                // becomes 4; halving again gives 62, which stops the loop, and the image decodes
                // at about 125x75.
                int width_tmp=o.outWidth, height_tmp=o.outHeight;
                int scale = 1;
                while(true){
                        if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                                break;
                        width_tmp/=2;
                        height_tmp/=2;
                        scale*=2;
                }

                //decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize=scale;
                FileInputStream fis2 = new FileInputStream(f);
                try {
                        return BitmapFactory.decodeStream(fis2, null, o2);
                } finally {
                        FMSFile.closeQuietly(fis2);
                }
        } catch (FileNotFoundException e) {}
        return null;
	}

	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		public BitmapDisplayer(Bitmap b, ImageView i){
			bitmap=b;
			imageView=i;
		}
		public void run(){
			Log.i(FMSApplication.APP_LOG_TAG, "BitmapDisplayer: bitmap:"+bitmap);
			if(bitmap!=null){
				imageView.setImageBitmap(bitmap);
			}else {
				// A failed load puts the stub back rather than leaving the view as it was.
				imageView.setImageResource(R.drawable.stub);
			}
			imageView.invalidate();
		}
	}

	public void stopThread() {
		photoLoaderThread.interrupt();
	}
	
	//restarts a finished loader thread and empties the queue
	public void CleanPhotoQ()
	{	
		// A thread stopped by stopThread cannot be restarted, so a new one is created.
		if(photoLoaderThread.getState() == Thread.State.TERMINATED) {
			photoLoaderThread = new PhotosLoader();
			photoLoaderThread.start();
		}
		photosQueue.removeAll();
	}
	
	public void clearCache() {
		cache.clear();
		// Deletes every file in the cache directory as well as the memory cache.
		File[] files = cacheDir.listFiles();
		for(File f: files) {
			f.delete();
		}
	}

}

/*
 * Keeps a local copy of the sponsor banner, a JSON description plus two images, in the documents
 * folder and refreshes it from a server. On construction it seeds that folder from a zip bundled
 * in the app assets when no JSON is there yet, loads the model, and, when online, starts a
 * background check. The check compares the server's identifier with the current one and on a
 * difference downloads and unpacks a new zip. A successful update reloads the model on the UI
 * thread and broadcasts UPDATE_BANNER_MSG, while images are decoded from the folder each time they
 * are requested.
 */
package com.zalnolin.mobl.ui.controls.sponsorBanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.net.FMSRestClient;
import com.zalnolin.mobl.MOBL;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zalvatec.absmodel.target.AbsTargetFactory;

public class SponsorBannerManager {
	
	/**
	 * Broadcast action sent after an update has been unpacked and the model reloaded.
	 */
	public static final String UPDATE_BANNER_MSG = "UPDATE_BANNER_MSG_RECEIVED";
	private static final String zipFileName = "sponsor.zip";
	private static final String bannerFileName = "banner.png";
	private static final String buttonFileName = "button.png";
	private static final String jsonFileName = "sponsor.json";
	private final static int BUFFER_SIZE = 1024 * 10;

	/**
	 * Null until a JSON file has been read.
	 */
	private SponsorBanner banner;
	private Context mContext;
	/**
	 * Stays null when no zip is bundled, because the constructor returns before setting it.
	 */
	private Uri sponsorBannerFolder;
	private String baseUrl;
	
	private CheckUpdatesAsyncTask checkUpdatesTask;


	
	public SponsorBanner getBanner() {
		return banner;
	}

	public SponsorBannerManager(Context context) {
		mContext = context;
		
		baseUrl = AbsTargetFactory.getAbsInstance().getDelegateActions().getComponentActiveUrl(mContext, "sponsor");
		
		// Without the bundled zip the manager stays inert, with no folder, model or update check.
		if (!sponsorBannerZipExist()) {
			return;
		}
		
		sponsorBannerFolder = getSponsorBannerFolder();
		// The bundled zip is unpacked only when no sponsor.json exists yet, so a stored copy,
		// possibly an updated one, is kept; extraction errors are swallowed.
		if (!sponsorBannerExistInDocumentFolder()) {
			try {
				InputStream is = MOBL.inputStreamForURL(Uri
						.parse("file:///android_asset/files/" + zipFileName));
				extractFilesFromInputStream(is);
			} catch (Exception e) {
			}

		}
		
		updateModelFromJSON();
		// Comes after the model load because the task compares against the banner's identifier.
		checkForUpdates();
	}

	/**
	 * Looks for the zip in the assets' "files" directory; a listing error counts as absent.
	 */
	public static boolean sponsorBannerZipExist() {
		try {
			AssetManager mManager = FMSApplication.appContext().getAssets();
			List<String> filesList = new ArrayList<String>(
					Arrays.asList(mManager.list("files")));
			return filesList.contains(zipFileName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean sponsorBannerExistInDocumentFolder() {
		Uri jsonFileUrl = Uri.withAppendedPath(sponsorBannerFolder,
						jsonFileName);
		return (new File(jsonFileUrl.getEncodedPath())).exists();
	}
	
	/**
	 * Leaves the previous model in place when the file is missing.
	 */
	private void updateModelFromJSON(){
		File jsonFile = new File(Uri.withAppendedPath(sponsorBannerFolder, jsonFileName).getEncodedPath());
		if (jsonFile.exists()){
			String jsonStr = FMSRestClient.getStringFromFile(jsonFile);
			banner = new SponsorBanner(jsonStr);
		}
	}
	
	/**
	 * Skips when offline or while an earlier check is still running, so checks do not overlap.
	 */
	private void checkForUpdates(){
		if (!FMSRestClient.isOnline(mContext)){
			return;
		}
		if (checkUpdatesTask != null && checkUpdatesTask.getStatus() == AsyncTask.Status.RUNNING){
			return;
		}
		checkUpdatesTask = new CheckUpdatesAsyncTask();
		checkUpdatesTask.execute();
	}
	
	/**
	 * Unpacks a zip stream into a temp folder under documents. If anything was written, it
	 * replaces the sponsor folder with the temp folder's top-level entries and removes the temp
	 * folder. An IOException while reading removes the temp folder and returns false. It is called
	 * both from the constructor and from the background task.
	 */
	private boolean extractFilesFromInputStream(InputStream is) {

		File tmpFolder = new File(Uri
				.withAppendedPath(MOBL.urlForDocuments(), "mobl/temp")
				.getEncodedPath());
		
		if (tmpFolder.exists()){
			tmpFolder.delete();
		}
		
		tmpFolder.mkdirs();
		
		
		try {
			int size;
			byte[] buffer = new byte[BUFFER_SIZE];
			ZipInputStream zipInputStream = null;
			FileOutputStream fout = null;

			try {
				
				zipInputStream = new ZipInputStream(is);
				ZipEntry zipEntry = null;

				while ((zipEntry = zipInputStream.getNextEntry()) != null) {

					File entryFile = new File(Uri.withAppendedPath(Uri.fromFile(tmpFolder), zipEntry.getName()).getEncodedPath());
					// Entries whose canonical path falls outside the temp folder, such as names
					// with "..", are skipped.
					if (!isInsideFolder(tmpFolder, entryFile)) {
						continue;
					}

					if (zipEntry.isDirectory()) {
						File dir = new File(Uri.withAppendedPath(Uri.fromFile(tmpFolder), zipEntry.getName()).getEncodedPath());
						if (!dir.exists()) {
							dir.mkdir();
						}
					}
					// extract only the files that don't already exist
					else if (!(new File(Uri.withAppendedPath(Uri.fromFile(tmpFolder), zipEntry.getName()).getEncodedPath()).exists())) {
						fout = new FileOutputStream(
								Uri.withAppendedPath(Uri.fromFile(tmpFolder),
										zipEntry.getName()).getEncodedPath());

						// Copies in BUFFER_SIZE chunks; read returns -1 at the end of the current
						// entry, not of the whole zip.
						while ((size = zipInputStream.read(buffer)) != -1) {
							fout.write(buffer, 0, size);
						}

						zipInputStream.closeEntry();
						fout.close();
					}
				}
				zipInputStream.close();
				is.close();

			} catch (IOException e) {
				e.printStackTrace();
				FMSFile.deleteFiles(tmpFolder);
				return false;
			} finally {
				// Closes whatever is still open on both the normal and the error path.
				FMSFile.closeQuietly(fout);
				FMSFile.closeQuietly(zipInputStream);
				FMSFile.closeQuietly(is);
			}

		} catch (Exception e) {
		}
		
		// Success is judged by the temp folder's contents, so a stream with no entries leaves the
		// existing sponsor folder untouched.
		boolean zipUnpacked = (tmpFolder.listFiles().length > 0);
		
		if (zipUnpacked){
			File sponsorFolder = new File(sponsorBannerFolder.getEncodedPath());
			if (sponsorFolder.exists()){
				FMSFile.deleteFiles(sponsorFolder);
			}
			sponsorFolder.mkdir();
			
			// Only top-level names are moved; a renamed directory carries its contents with it.
			for (String fileName : tmpFolder.list()) {
				File src = new File(tmpFolder, fileName);
				File dest = new File(sponsorFolder, fileName);
				if (!dest.exists()) {
					src.renameTo(dest);
				}
			}
			
			if (tmpFolder.exists()){
				FMSFile.deleteFiles(tmpFolder);
			}
		}
		
		return zipUnpacked;
	}	

	/**
	 * Appending the separator keeps a sibling such as "temp2" from matching "temp". Example:
	 * folder /d/temp and entry "../x" resolve to /d/x, which lacks the /d/temp/ prefix.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}
	

    public static Uri getSponsorBannerFolder(){
    	return Uri.withAppendedPath(MOBL.urlForDocuments(), "mobl/sponsor");
    }
	
	
	
	/**
	 * Decodes banner.png from the sponsor folder on each call and returns null on any failure,
	 * after requesting a garbage collection.
	 */
	public static Bitmap getBannerImage(){
		Uri imageUri = Uri.withAppendedPath(getSponsorBannerFolder(), bannerFileName);
		try {
			InputStream inputStream = MOBL.inputStreamForURL(imageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bm = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			return bm;
		}
		catch (Exception e) {
			System.gc();
		}
		return null;
	}

	/**
	 * Same as getBannerImage but for button.png.
	 */
	public static Bitmap getButtonImage(){
		Uri imageUri = Uri.withAppendedPath(getSponsorBannerFolder(), buttonFileName);
		try {
			InputStream inputStream = MOBL.inputStreamForURL(imageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bm = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			return bm;
		}
		catch (Exception e) {
			System.gc();
		}
		return null;
	}

	/**
	 * Cancelling means a finished task calls onCancelled instead of onPostExecute, so the model is
	 * not reloaded.
	 */
	public void destroy(){
		if (checkUpdatesTask != null){
			checkUpdatesTask.cancel(true);
			checkUpdatesTask = null;
		}
	}
	
	/**
	 * Requests the identifier endpoint first, and only when its body differs from the current
	 * banner's identifier fetches the data zip and unpacks it on the background thread. Any
	 * failure counts as no update.
	 */
	class CheckUpdatesAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			FMSRestClient restClient = new FMSRestClient();
			boolean isNeedForUpdates = false;
			Response response = restClient.sendRequestSync(checkUpdatesRequest());
			if (response != null && response.isSuccessful()){
				try{
					String identifier = FMSRestClient.getJsonFromInputStream(response.body().byteStream());
					// A null banner or an unreadable body throws here and is caught, counting as
					// no update.
					isNeedForUpdates = !banner.getIdentifier().equals(identifier);
				}catch (Exception e) {
					isNeedForUpdates = false;
				}
			}
			
			if (!isNeedForUpdates){
				return false;
			}
			
			Response fetchDataResponse = restClient.sendRequestSync(fetchDataRequest());
			if (fetchDataResponse != null && fetchDataResponse.isSuccessful()){
				try{
					InputStream is = fetchDataResponse.body().byteStream();
					boolean fetchSuccessful = extractFilesFromInputStream(is);
					return fetchSuccessful;
				}catch (Exception e) {
					return false;
				}
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so the model is replaced there before the broadcast goes out.
			if (result){
				updateModelFromJSON();
				sendUpdateBannerMsgToUI();
			}
		}
		
	}
	
	private Request checkUpdatesRequest(){
		// Appends "identifier" as a path segment to baseUrl; fetchDataRequest appends "data" the
		// same way.
		String url = Uri.withAppendedPath(Uri.parse(baseUrl), "identifier").toString();
		Request.Builder req = new Request.Builder()
			.url(url)
			.header("Content-Encoding","gzip").addHeader("CONNECTION", "keep-alive");
		return req.build();
	}
	
	private Request fetchDataRequest(){
		String url = Uri.withAppendedPath(Uri.parse(baseUrl), "data").toString();
		Request.Builder req = new Request.Builder()
			.url(url)
			.header("Content-Encoding","gzip").addHeader("CONNECTION", "keep-alive");
		return req.build();
		
	}

	private void sendUpdateBannerMsgToUI(){
		Intent intent = new Intent(UPDATE_BANNER_MSG);
		// Sent through the application context, so any receiver registered for the action gets it.
		FMSApplication.appContext().sendBroadcast(intent);
	}
	
}

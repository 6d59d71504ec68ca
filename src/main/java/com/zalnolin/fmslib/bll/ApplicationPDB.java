/*
 * Keeps one process-wide instance tied to a Context, plus static helpers for deleting folders,
 * rounding bitmap corners, copying streams, naming the device, hiding the keyboard and locking
 * phone orientation. The static serverDate is written by the network senders whenever a response
 * carries a Date header, and getServerDate reads it back. The first getInstance call fixes the
 * Context until destroy clears it. getInstance() with no arguments takes its Context from
 * FMSApplication.appContext. getScreenSize only works when the stored Context is an Activity.
 */
package com.zalnolin.fmslib.bll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/** Convenience functionality on top of the Android runtime. */
@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class ApplicationPDB {
	public static String      BUILD_MODE_APP            = "debug";
	private static ApplicationPDB instance                  = null;
	private Context           mContext;
	// Null until the first response with a Date header. It is then overwritten by every later such
	// response.
	public static Date serverDate; // server date
	// Assigned by each constructor call, so it stays null until the first instance is built.
	public static String      LOG_TAG;
	
	private boolean isPhone;

	public ApplicationPDB(Context context) {
		mContext = context;
		// Computed once here. setPhone can later overwrite it.
		isPhone = (FMSDevice.deviceClass() == FMSDevice.DeviceClass.DeviceClassPhone);
		LOG_TAG = "Telemetry lib";
	}

	public static ApplicationPDB getInstance () {
		return getInstance(FMSApplication.appContext());
	}
	
	// Only the first call's Context is kept. Later calls return the same instance and ignore their
	// argument until destroy runs.
	public static ApplicationPDB getInstance(Context context) {
		if (null == instance) {
			instance = new ApplicationPDB(context);
		}
		return instance;
	}

	// Drops the instance so the next getInstance builds a fresh one with the Context given then.
	public static void destroy() {
		instance = null;
	}
	
	
	@ Deprecated
	public static Date convertDateFromServer(String string) {
		Date date = FMSDate.dateFromRFC1123String(string, new Date());
		return date;
	}


	@ Deprecated
	public static void deleteFiles(File folder) {
		if (folder.exists()) {
			if (folder.isDirectory()) {
				File[] list = folder.listFiles();
				for (File item : list) {
					if (item.isDirectory()) {
						// Empty subdirectories skip the recursion and are deleted directly.
						if (item.list().length > 0) {
							deleteFiles(item);
						}
						item.delete();
					} else {
						item.delete();
					}
				}
				folder.delete();
			} else {
				folder.delete();
			}
		}
	}

	// Draws an opaque 12-pixel-radius rounded rectangle, then draws the source with SRC_IN, which
	// keeps source pixels only where that rectangle is opaque. A 100x100 input gives a 100x100
	// output whose corners outside the radius are transparent. ARGB_8888 is used so that the alpha
	// channel is kept.
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, 12, 12, paint);

		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	// Copies in 1024-byte chunks until read returns -1. Any exception ends the copy without being
	// reported. Neither stream is closed here.
	public static void CopyStream(InputStream is, OutputStream os) {
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		}
		catch (Exception ex) {
		}
	}

	// Manufacturer "Acme" with model "Acme X1" gives "Acme X1". Manufacturer "acme" with model
	// "X1" gives "Acme X1". The prefix check is case-sensitive.
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	// Only the first character is upper-cased. Null or empty input returns "".
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@Deprecated
	public static void hideVirtualKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Deprecated
	public static void hideVirtualKeyboard(Context context, IBinder iBinderWindowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(iBinderWindowToken, 0);
	}

	public static void configActivity(Activity cA) {
		// A null activity is ignored, and only phones are forced to portrait. Other device classes
		// keep their orientation.
		if(null != cA && FMSDevice.deviceClass() == FMSDevice.DeviceClass.DeviceClassPhone) {
			cA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public Context getContext() {
		return mContext;
	}

	public String getScreenSize() {
		// The cast throws ClassCastException when the stored Context is not an Activity. The
		// result is width then height, for example "1080x1920".
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		int deviceWidth = display.getWidth();
		int deviceHeight = display.getHeight();
		return deviceWidth + "x" + deviceHeight;
	}

	public String getDatabasePath() {
		File dbDir = new File(mContext.getFilesDir(), "db");
		// Creates the db directory under the app files folder if it is missing. The mkdirs result
		// is ignored, which has no effect when the directory already exists.
		dbDir.mkdirs();
		File dbFile = new File(dbDir, "FMSTelemetry.db");
		return dbFile.getAbsolutePath();
	}
	
	@Deprecated
	public String getSubscriptionId() {
		return FMSDevice.getSubscriptionId();
	}

	public Date getServerDate() {
		return serverDate;
	}

	// Copies in 5 KB chunks until read returns 0 or -1. fos is closed in finally even when a read
	// or write fails, and that IOException is rethrown. A close failure is only printed.
	// inputStream is never closed, and a null inputStream leaves fos open.
	public void saveFile(InputStream inputStream, FileOutputStream fos) throws IOException {
		if (inputStream != null) {
			final int BUFFER_SIZE = 5 * 1024;
			byte[] buffer = new byte[BUFFER_SIZE];

			int size = 0;
			try {
				while ((size = inputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, size);
				}
			} catch (IOException e) {
				throw e;
			} finally {

				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	public void setPhone(boolean isPhone) {
		this.isPhone = isPhone;
	}
	
	// Always reports a phone layout, regardless of the stored flag
	public boolean isPohone(){
		return true;
	}
}

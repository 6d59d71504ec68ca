/*
 * Stores one int per title in a private app file whose name combines the component ID and the
 * title ID, so each title keeps its own state. Set writes the int, Get reads it back, Clear
 * empties the file, and all three swallow I/O errors.
 */
package pelsaTra.iface.vReader;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pelsaTra.vReader.vreader;

public class PersistentState {
	private static final String key_format = "%s.%s.persistentState";

	public static void Clear (int title_id) {
		try {
			FileOutputStream fos = FMSApplication.appContext().openFileOutput(String.format(key_format, vreader.componentUniqueID, title_id), Context.MODE_PRIVATE);
			fos.close();
		} catch (IOException ioe) {
		}
	}

	/**
	 * Returns -1 when the file is missing or holds fewer than four bytes; after Clear the empty
	 * file makes readInt reach end of stream, so Get also gives -1.
	 */
	public static int Get (int title_id) {
		try {
			DataInputStream dis = new DataInputStream(FMSApplication.appContext().openFileInput(String.format(key_format, vreader.componentUniqueID, title_id)));
			try {
				int state = dis.readInt();
				return state;
			} finally {
				dis.close();
			}
		} catch (IOException ioe) {
			return -1;
		}
	}

	public static void Set (int title_id, int state) {
		try {
			DataOutputStream dos = new DataOutputStream(FMSApplication.appContext().openFileOutput(String.format(key_format, vreader.componentUniqueID, title_id), Context.MODE_PRIVATE));
			dos.writeInt(state);
			dos.flush();
			dos.close();
		} catch (IOException ioe) {
		}
	}
}

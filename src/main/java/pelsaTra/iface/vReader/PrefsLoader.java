/*
 * Keeps one UserPrefs object per component in a private file through Java serialization, opened
 * via the reader activity. Load falls back to a fresh UserPrefs with its defaults on any
 * exception, such as a missing file, a class version mismatch or a wrong stored type; Save drops
 * every error silently.
 */
package pelsaTra.iface.vReader;

import android.content.Context;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import pelsaTra.vReader.vreader;

public class PrefsLoader {
	private static final String key_format = "%s.userPrefs";

	public static UserPrefs Load () {
		UserPrefs prefs = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(pelsaTra_2.getInstance().readerActivity().openFileInput(String.format(key_format, vreader.componentUniqueID)));
			prefs = (UserPrefs)ois.readObject();
			ois.close();
		} catch (Exception e) {
			prefs = new UserPrefs();
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception ignored) {
				}
			}
		}
		return prefs;
	}

	public static void Save (UserPrefs prefs) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(pelsaTra_2.getInstance().readerActivity().openFileOutput(String.format(key_format, vreader.componentUniqueID), Context.MODE_PRIVATE));
			oos.writeObject(prefs);
			oos.flush();
			oos.close();
		} catch (Exception e) {
		}
	}
}

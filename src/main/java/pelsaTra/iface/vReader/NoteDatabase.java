package pelsaTra.iface.vReader;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import pelsaTra.vReader.vreader;

public class NoteDatabase {

	/* Format string for notes file name: component id, packed document id.
	 */
	private static final String key_format = "%s.%X.notes";
	
	/* Truncate the note file to empty, which will
	 * delete the note.
	 */

	public static void deleteNote(DocumentId docid) {
		FileOutputStream fos;
		try {
			// Mode 0 with nothing written leaves an empty file, which getNote returns as an empty
			// note.
			fos = FMSApplication.appContext().openFileOutput(String.format(key_format,
			vreader.componentUniqueID, 
					(docid.GetType().value << 24) | docid.GetId()), 0);
			fos.close();

		} catch(Exception e) {

		}
	}

	/* Return a string containing the note. Returns "" if 
	 * there is no note content.
	 */
	public static String getNote(DocumentId docid) {
		try {
			FileInputStream fis = FMSApplication.appContext().openFileInput(String.format(key_format, 
					vreader.componentUniqueID, 
					(docid.GetType().value << 24) | docid.GetId()));
			DataInputStream dis = new DataInputStream(fis);
			// The buffer is sized by available(). A missing file or any read failure returns an
			// empty note.
			byte[] buf = new byte[dis.available()];
			dis.read(buf);
			dis.close();	
			// Decoded with the platform default charset, matching how setNote encodes.
			return new String(buf);
		} catch(Exception exception) {

			return "";
		}
	}
	public static void setNote(DocumentId docid, String text) {
		FileOutputStream fos;
		try {
			// Mode 0 replaces any earlier note contents. Any failure is ignored and leaves no
			// error.
			fos = pelsaTra_2.getInstance().readerActivity().
					openFileOutput(String.format(key_format, 
					vreader.componentUniqueID, 
					(docid.GetType().value << 24) | docid.GetId()), 0);


			DataOutputStream dos = new DataOutputStream(fos);
			
			dos.write(text.getBytes());
			
			dos.flush();
			dos.close();
		} catch(Exception exception) {

		}
	}
}

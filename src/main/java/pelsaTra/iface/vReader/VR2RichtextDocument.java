/*
 * Loads a rich-text document's section list from the richtext_document_section table at
 * construction: titles, min/max data, section ids and initial expanded state. Each section's
 * content is then served on demand. Content comes from a per-section file when the component's
 * book version is 17 or higher, and otherwise from an encoded blob in the same table. The parallel
 * vectors share one index per section, filled in section_id order, and getSection maps that index
 * to a section id through sectionsID. JavaScript and CSS text are loaded once into static fields
 * and reused by every instance.
 */
package pelsaTra.iface.vReader;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class VR2RichtextDocument extends VR2Document {
	/**
	 * Section ids, titles and min/max data are parallel: entry i of each belongs to the i-th row
	 * in section_id order.
	 */
	private Vector<Integer> sectionsID = new Vector<Integer>();
	private Vector<String> sectionTitles_ = new Vector<String>();
	private Vector<SectionMinMaxData> minMaxData_ = 
		new Vector<SectionMinMaxData>();
	/**
	 * Stays null when the expanded query fails or returns no rows. In that case
	 * sectionIsInitiallyExpanded falls back to opening only section 0.
	 */
	private Vector<Integer> sectionsInitiallyExpanded_ = null;
	
    /**
     * Static caches shared by all instances; null means the value has not been loaded yet.
     */
    public static String docJS;
    public static String docCSS;
    
	public VR2RichtextDocument(DocumentId documentId) {
		super(documentId);
		// Starts valid and is cleared only when the section query returns null or no rows.
		this.valid_ = true;
		Cursor cursor = database.executeRequest(
				"SELECT title, min, max, section_id FROM richtext_document_section WHERE document_id="+documentId_.packedId+" ORDER BY section_id;");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnTitle = cursor.getColumnIndex("title");	
				int columnMin = cursor.getColumnIndex("min");
				int columnMax = cursor.getColumnIndex("max");
				int columnSectionId = cursor.getColumnIndex("section_id");
				do {
					String title = cursor.getString(columnTitle);
					// A zero min or max column is treated as absent, so a stored 0 cannot be told
					// apart from no limit.
					boolean min_valid = cursor.getInt(columnMin)!=0;
					boolean max_valid = cursor.getInt(columnMax)!=0;
					int sectionId = cursor.getInt(columnSectionId);

					int min = 0;
					if(min_valid)
						min = cursor.getInt(columnMin);
					int max = 0;
					if(max_valid)
						max = cursor.getInt(columnMax);
					SectionMinMaxData minMaxData = new SectionMinMaxData(min, max, min_valid, max_valid);
					sectionTitles_.add(title);
					sectionsID.add(sectionId);
					minMaxData_.add(minMaxData);
				} while (cursor.moveToNext());
			} else {
				this.valid_ = false;
			}
			cursor.close();
		} else {
			this.valid_ = false;
		}
		
		// Expanded flags are read in a second query with the same ORDER BY, so they line up with
		// the vectors filled above.
		int numSectionsExpanded = 0;
		Cursor cursorExpanded = null;
		try{
			cursorExpanded = database.executeRequest(
			"SELECT expanded FROM richtext_document_section WHERE document_id="+documentId_.packedId+" ORDER BY section_id;");
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		if (cursorExpanded != null) {
			if (cursorExpanded.moveToFirst()) {
				int columnExpanded = cursorExpanded.getColumnIndex("expanded");	
				do {
					int expanded = cursorExpanded.getInt(columnExpanded);
					if(sectionsInitiallyExpanded_==null) {
						sectionsInitiallyExpanded_ = new Vector<Integer>();
					}
					if(expanded!=0) {
						numSectionsExpanded += 1;
					}
					sectionsInitiallyExpanded_.add(expanded);
				} while (cursorExpanded.moveToNext());
			}
			cursorExpanded.close();
		}
		
		// When the component forbids closing every section and no row is flagged expanded, the
		// first section is forced open. A non-null list means at least one row was read.
		if(!pelsaTra_2.getInstance().get_vReader_SectionsCanAllBeClosed() && 
				numSectionsExpanded == 0 && sectionsInitiallyExpanded_ != null) {
			try {sectionsInitiallyExpanded_.set(0, 1);} catch(java.lang.ArrayIndexOutOfBoundsException exc) {}
		}	
	}

    /**
     * Builds a path from the packed id and the section id. For example, packedId 100 and section
     * 10 give /richtext/r00003/04/00a, because 100>>5=3 and 100&31=4. Bundled components read the
     * file from assets and others from the file system under the bundle path. If the file is
     * missing or reading fails, the passed-in content is returned unchanged.
     */
    private String getRichDocumentContentFromFile(DocumentId documentId, int sectionID, String content) {
        // get the relative path of the file
        String relativePath = String.format("/richtext/r%05x/%02x/%03x",
                (documentId.packedId >> 5),
                (documentId.packedId & 31),
                sectionID);
        if (pelsaTra_2.getInstance().component.location() == ComponentLocation.ComponentLocationBundled) {
            String fullPath = pelsaTra_2.getInstance().component.bundleURL().getPath() + relativePath;
            try {
                byte[] arr = readFromAsset(fullPath);
                content = getContent(arr);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File file = new File(pelsaTra_2.getInstance().component.bundleURL().getPath(), relativePath);
            if (file.exists()) {
                byte[] arr = {};
                try {
                    arr = read(file);
                    content = getContent(arr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    private String getContent(byte[] array) {
        String content = "";
        try {
            content = new String(array, 0, array.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }

    // XOR-decodes the blob with a key derived from the document id, stopping at the first zero byte
    private String getContentZiped(byte[] array) {
        String content = "";
        int sizeBlob = array.length;
        int keyXORorg = this.documentId_.packedId ^ 0x2b212b35;

        int key = keyXORorg;
        // count picks the key byte, from 3 down to 0, so the most significant byte is applied
        // first and the pattern repeats every four bytes. sizeBlob counts the bytes still to
        // decode, and decoding overwrites the array in place.
        int count = 3;
        while (sizeBlob > 0) {
            array[array.length - sizeBlob] = (byte) (array[array.length - sizeBlob] ^ ((key >> count * 8) & 0xFF));
            if (array[array.length - sizeBlob] == 0x00)
                break;
            --count;
            if (count == -1) count = 3;
            --sizeBlob;
        }
        try {
            // When decoding stops at a zero byte, array.length - sizeBlob is that zero's index, so
            // the zero and everything after it are left out. Without a zero byte, the whole blob
            // is decoded.
            content = new String(array, 0, array.length - sizeBlob, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }
    /**
     * Concatenates column 0 of every javascript row, once. The cache is set to empty before
     * querying, so a failed or empty query is cached as empty and never retried.
     */
    public String getJS() {
    	if(docJS==null) {
            Cursor cursor = database.executeRequest(
                    "SELECT * FROM javascript");
            docJS = "";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        docJS+= cursor.getString(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
    	}
    	return docJS;
    }
    /**
     * Same caching as getJS, applied to the css table.
     */
    public String getCSS() {
    	if(docCSS==null) {
            Cursor cursor = database.executeRequest(
                    "SELECT * FROM css");
            docCSS = "";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        docCSS+= cursor.getString(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
    	}
    	return docCSS;
    }
    /**
     * Sizes the buffer from file.length() and fills it with a single read call. An IOException is
     * thrown only if that read reports end of stream.
     */
    public byte[] read(File file) throws IOException {
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1) {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        } finally {
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return buffer;
    }

    /**
     * Copies the named asset in 16 KB chunks. An IOException while opening or reading is logged,
     * not thrown, so callers get whatever bytes were collected, possibly none.
     */
    public byte[] readFromAsset(String postfix) throws IOException {
        AssetManager assetManager = pelsaTra_2.getInstance().readerActivity().getAssets();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(postfix);
            byte[] buffer = new byte[16384];
            int receiveBytes = 0;

            while ((receiveBytes = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, receiveBytes);
            }
            outputStream.flush();
        } catch (IOException e) {
            Log.e(FMSApplication.APP_LOG_TAG, "message: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
        }
        return outputStream.toByteArray();
    }

	public int numSections() {
        return sectionsID.size();
	}

	public String titleForSection(int index) {
		String title =  sectionTitles_.get(index);
		return title;
	}

	/**
	 * An index at or past the section count yields an empty string. Otherwise the book version
	 * selects either file content (version 17 and above) or the decoded database blob.
	 */
	public String getSection(int index) {
        return index < sectionsID.size()? pelsaTra_2.getInstance().getBookVersion()>=17 ? getRichDocumentContentFromFile(documentId_, sectionsID.get(index), "") : getContentZiped(getSectionBlobFromDB(sectionsID.get(index))): "";
	}
	
	/**
	 * Returns 0..n-1; for example, three sections give [0, 1, 2].
	 */
	public Vector<Integer> getCanonicalSectionList_() {
		Vector<Integer> canonicalSectionList = new Vector<Integer>();
		for(int i = 0; i<sectionsID.size(); i++) {
			canonicalSectionList.add(i);
		}
		return canonicalSectionList;
	}
	/**
	 * Returns null when the query fails or no row matches the section.
	 */
	private byte[] getSectionBlobFromDB(int pSectionId) {
		byte[] section = null;

		Cursor cursor = database.executeRequest("SELECT content FROM richtext_document_section WHERE document_id="
						+ documentId_.packedId + " and section_id=" + pSectionId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				section = cursor.getBlob(cursor.getColumnIndex("content"));
			}
			cursor.close();
		}
		return section;
	}
	
	public SectionMinMaxData minMaxForSection(int index) {
		return minMaxData_.get(index);
	}
	
	/**
	 * Out-of-range indexes and missing expanded data both fall back to index==0, so by default
	 * only the first section opens.
	 */
	public boolean sectionIsInitiallyExpanded(int index) {
		try {
			if(sectionsInitiallyExpanded_ != null) {
				return sectionsInitiallyExpanded_.get(index)!=0;
			}
		}catch(Exception ex) {
		}
		return index==0;
	}

	/**
	 * Limits from a section row. Each value is meaningful only when its matching _valid flag is
	 * true, and is 0 otherwise.
	 */
	public static class SectionMinMaxData {
		public int min;
		public int max;
		public boolean min_valid;
		public boolean max_valid;
		
		public SectionMinMaxData(int min, int max, boolean min_valid, boolean max_valid) {
			this.min = min;
			this.max = max;
			this.min_valid = min_valid;
			this.max_valid = max_valid;
		}
	}
}

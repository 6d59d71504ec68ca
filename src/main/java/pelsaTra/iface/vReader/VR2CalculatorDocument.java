/*
 * Builds a calculator document's form pages from the database: each row of
 * calculator_document_formpage gives a title and a blob. PackedFormpage reads the blob's control
 * count and offset table. Formpage then reads the type byte at each offset and hands the same blob
 * and offset to the matching Control subclass. The Control base constructor parses the common
 * header and keeps the bytes after it in control_data_, which each subclass re-reads for its own
 * fields, with its flags deciding which optional fields are present. Pages and controls are parsed
 * once in the constructor and afterwards only read through accessors.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import pelsaTra.vReader.SuperDataInputStream;
import pelsaTra.vReader.VR2Database;

public class VR2CalculatorDocument extends VR2Document {

	/**
	 * Blob layout: an unsigned short control count, then one unsigned short offset per control,
	 * all read with the Revers readers. For 3 controls this header takes 2 + 3*2 = 8 bytes, and
	 * the offsets point into the same array.
	 */
	private class PackedFormpage {
		public byte[] data;
		public int[] control_offsets;
		public int num_controls;
		public PackedFormpage(byte[] data) {
			this.data = data;
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(data));
				num_controls = dis.readUnsignedShortRevers();
				control_offsets = new int[num_controls];
				for (int i=0; i<num_controls; i++) {
					control_offsets[i] = dis.readUnsignedShortRevers();
				}
				dis.close();
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
	}

	public class Control {
		protected ControlType control_type_;
		protected int flags_;
		protected int width_;
		protected int lwidth_;
		protected int rwidth_;
		protected String llabel_;
		protected String rlabel_;
		/**
		 * Set only by subclasses that read it when cfCacheValue is among the flags; otherwise it
		 * stays null.
		 */
		protected String cacheValue_;
		protected byte[] control_data_;
		/**
		 * The common header at offset is one type byte, four flag bytes, three width bytes (width,
		 * left, right), then the left and right label strings. With offset 8, the labels start at
		 * byte 8 + 1 + 4 + 3 = 16.
		 */
		public Control(byte[] data, int offset) {
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(data));
				dis.skip(offset);
				control_type_ = ControlType.ConvertFromInt(dis.readUnsignedByte());
				flags_ = (int)dis.readUnsignedIntRevers();
				width_ = dis.readUnsignedByte();
				lwidth_ = dis.readUnsignedByte();
				rwidth_ = dis.readUnsignedByte();
				llabel_ = dis.readStringMy();
				rlabel_ = dis.readStringMy();
				// available() on a byte array stream counts every byte left to the end of the
				// blob, so control_data_ also holds the bytes of any later controls; subclasses
				// read only the prefix they need.
				byte[] tmp = new byte[dis.available()];
				dis.read(tmp);
				control_data_ = tmp;
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public ControlType GetType() { return control_type_; }
		public int GetFlags() { return flags_; }
		public int GetWidth() { return width_; }
		public int GetLWidth() { return lwidth_; }
		public int GetRWidth() { return rwidth_; }
		public String GetLLabel() { return llabel_; }
		public String GetRLabel() { return rlabel_; }
		public void SetRWidth(int width) { rwidth_ = width; }
		public String getCacheValue() { return cacheValue_; }
		/**
		 * Default height of one; Checkbox, Labelbox and Outputbox override it with a height byte
		 * from their data.
		 */
		public int GetHeight() { return 1; }
		/**
		 * Default empty placeholder; the edit, weight and height boxes override it.
		 */
		public String GetPlaceholderValue() { return ""; }
	}

	/**
	 * After the header comes a cached string if cfCacheValue is set, then the item count, the
	 * selected index, all item values as doubles and then all item texts. With 2 items the order
	 * is value0, value1, text0, text1.
	 */
	public class Listbox extends Control {
		private int num_items_;
		private int selected_item_;
		private Vector<String> texts_ = new Vector<String>();
		private Vector<Double> values_ = new Vector<Double>();

		public Listbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				if ((flags_ & ControlFlags.cfCacheValue.value) != 0) {
					cacheValue_ = dis.readStringMy();
				}
				num_items_ = dis.readUnsignedShortRevers();
				selected_item_ = dis.readUnsignedShortRevers();
				for (int i=0; i<num_items_; i++) {
					values_.add(dis.readDoubleRevers());
				}
				for (int i=0; i<num_items_; i++) {
					texts_.add(dis.readStringMy());
				}
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public int GetItemCount() { return num_items_; }
		public int GetSelectedItem() { return selected_item_; }
		public void setSelectedItem(int item) { selected_item_ = item; }
		/**
		 * The index must be below the item count that was read, or Vector.get throws.
		 */
		public String GetText(int i) { return texts_.get(i); }
		public double GetValue(int i) { return values_.get(i); }
	}

	public class Editbox extends Control {
		private double value_ = 0.0;
		private String placeholder_ = "";
		/**
		 * Optional fields come in a fixed order (numeric value, cached string, placeholder), each
		 * present only if its flag bit is set. With flags cfHasValue|cfPlaceholder the data holds
		 * a double and then the placeholder, and the cache stays null.
		 */
		public Editbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				if ((flags_ & ControlFlags.cfHasValue.value) != 0) {
					value_ = dis.readDoubleRevers();
				}
				if ((flags_ & ControlFlags.cfCacheValue.value) != 0) {
					cacheValue_ = dis.readStringMy();
				}
				if ((flags_ & ControlFlags.cfPlaceholder.value) != 0) {
					placeholder_ = dis.readStringMy();
				}
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public double GetValue() { return value_; }
		public String GetPlaceholderValue() { return placeholder_; }
	}

	public class ImprovedEditbox extends Control {
		private String value_ = "";
		private String placeholder_ = "";
		/**
		 * Same layout as Editbox, except that the value is read as a string rather than a double.
		 */
		public ImprovedEditbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				if ((flags_ & ControlFlags.cfHasValue.value) != 0) {
					value_ = dis.readStringMy();
				}
				if ((flags_ & ControlFlags.cfCacheValue.value) != 0) {
					cacheValue_ = dis.readStringMy();
				}
				if ((flags_ & ControlFlags.cfPlaceholder.value) != 0) {
					placeholder_ = dis.readStringMy();
				}
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public String GetValue() { return value_; }
		public String GetPlaceholderValue() { return placeholder_; }
	}

	public class Weightbox extends Control {
		private double value_ = 0.0;
		private String placeholder_ = "";
		public Weightbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				if ((flags_ & ControlFlags.cfHasValue.value) != 0) {
					value_ = dis.readDoubleRevers();
				}
				if ((flags_ & ControlFlags.cfCacheValue.value) != 0) {
					cacheValue_ = dis.readStringMy();
				}
				if ((flags_ & ControlFlags.cfPlaceholder.value) != 0) {
					placeholder_ = dis.readStringMy();
				}
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public double GetValue() { return value_; }
		/**
		 * Units sit in flag bits 6 and 7; for flags 0x80 this gives (0x80 >> 6) & 3 = 2, the value
		 * of cfWeightboxUnitsG.
		 */
		public int GetUnits() { return (flags_ >> 6) & 0x3; }
		/**
		 * Bit 5 is shared with cfHeightboxShowMeters; on a weight box it is read as show grams.
		 */
		public boolean ShowGrams() { return (flags_ & ControlFlags.cfWeightboxShowGrams.value) != 0; }
		public String GetPlaceholderValue() { return placeholder_; }
	}

	public class Heightbox extends Control {
		private double value_ = 0.0;
		private String placeholder_ = "";
		public Heightbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				if ((flags_ & ControlFlags.cfHasValue.value) != 0) {
					value_ = dis.readDoubleRevers();
				}
				if ((flags_ & ControlFlags.cfCacheValue.value) != 0) {
					cacheValue_ = dis.readStringMy();
				}
				if ((flags_ & ControlFlags.cfPlaceholder.value) != 0) {
					placeholder_ = dis.readStringMy();
				}
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public double GetValue() { return value_; }
		public int GetUnits() { return (flags_ >> 6) & 0x3; }
		/**
		 * True when bit 5 is clear, so a set bit turns metres off.
		 */
		public boolean ShowMetres() { return (flags_ & ControlFlags.cfHeightboxShowMeters.value) == 0; }
		public String GetPlaceholderValue() { return placeholder_; }
	}

	/**
	 * Date and time boxes parse nothing beyond the common header.
	 */
	public class Datebox extends Control {
		public Datebox(byte[] data, int offset) {
			super(data, offset);
		}
	}

	public class Timebox extends Control {
		public Timebox(byte[] data, int offset) {
			super(data, offset);
		}
	}

	public class Checkbox extends Control {
		private int height_;
		public Checkbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				// Checkbox data is a single height byte.
				height_ = dis.readUnsignedByte();
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public int GetHeight() { return height_; }
	}

	public class Labelbox extends Control {
		private String value_;
		private int height_;
		/**
		 * The label text comes before the height byte.
		 */
		public Labelbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				value_ = dis.readStringMy();
				height_ = dis.readUnsignedByte();
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public String GetValue() { return value_; }
		public int GetHeight() { return height_; }
	}

	public class Outputbox extends Control {
		int function_;
		int num_params_;
		Param[] params_;
		private int height_;
		public class Param {
			public int type_;
			public int page_;
			public int control_;
			public int property_;
		}
		/**
		 * The layout is a height byte, a four-byte function number, an unsigned short parameter
		 * count, then four single bytes per parameter (type, page, control, property). Two
		 * parameters take 1 + 4 + 2 + 2*4 = 15 bytes.
		 */
		public Outputbox(byte[] data, int offset) {
			super(data, offset);
			SuperDataInputStream dis = null;
			try {
				dis = new SuperDataInputStream(new ByteArrayInputStream(control_data_));
				height_ = dis.readUnsignedByte();
				function_ = (int)dis.readUnsignedIntRevers();
				num_params_ = dis.readUnsignedShortRevers();
				params_ = new Param[num_params_];
				for (int i=0; i<num_params_; i++) {
					params_[i] = new Param();
					params_[i].type_ = dis.readUnsignedByte();
					params_[i].page_ = dis.readUnsignedByte();
					params_[i].control_ = dis.readUnsignedByte();
					params_[i].property_ = dis.readUnsignedByte();
				}
			} catch (IOException ioe) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe2) {
					}
				}
			}
		}
		public int GetFunction() { return function_; }
		public int GetParamCount() { return num_params_; }
		public int GetHeight() { return height_; }
		public void SetHeight(int height) { height_ = height; }
		public Param GetParam(int i) { return (params_[i]); }
	}

	/**
	 * Bit masks over a control's flags_; value and i hold the same number.
	 */
	public enum ControlFlags {
		cfNewLine (1 << 0),
		cfHasValue (1 << 1),
		cfValidWhenEmpty (1<< 2),
		cfLeftLabelBold (1 << 3),
		cfRightLabelBold (1 << 4),
		cfWeightboxShowGrams (1 << 5),
		/**
		 * Reuses bit 5 of cfWeightboxShowGrams; which meaning applies depends on the control type.
		 */
		cfHeightboxShowMeters (1 << 5),
		/**
		 * The 0 << n entries equal 0 and name the state in which those bits are clear, so masking
		 * with them always gives 0.
		 */
		cfWeightboxUnitsLb (0 << 6),
		cfWeightboxUnitsKg (1 << 6),
		cfWeightboxUnitsG (2 << 6),
		cfListboxSelectedIsLabel (1 << 8),
		cfHighlightWhenEmpty (1 << 9),
		cfCacheValue (1 << 10),
		cfLeftLabelAlignLeft (0 << 11),
		cfLeftLabelAlignRight (1 << 11),
		cfRightLabelAlignLeft (0 << 12),
		cfRightLabelAlignRight (1 << 12),
		cfPlaceholder (1 << 13);;

		public int value, i;
		private ControlFlags(int i) { value = this.i = i; }
	}

	public enum ControlType {
		ctListbox (0),
		ctEditbox (1),
		ctWeightbox (2),
		ctHeightbox (3),
		ctDatebox (4),
		ctTimebox (5),
		ctCheckbox (6),
		ctLabelbox (7),
		ctOutputbox (8),
		ctImprovedEditbox (9),
		ctUndefined (10);

		public int value;
		private ControlType(int i) { value = i; }
		/**
		 * Relies on declaration order matching value: 8 gives ctOutputbox, while a negative index
		 * or one past the last constant gives ctUndefined.
		 */
		public static ControlType ConvertFromInt(int i) {
			try {
				return ControlType.values()[i];
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				return ControlType.ctUndefined;
			}
		}
	}

	/**
	 * Pages in formpage_id order, as returned by the query.
	 */
	private Vector<Formpage> formPages_ = new Vector<Formpage>();

	public class Formpage {
		private String title_;
		public String title() { return title_; }
		private Vector<Control> controls_ = new Vector<Control>();
		public Formpage(String title, PackedFormpage data) {
			title_ = title;
			for (int i=0; i<data.num_controls; i++) {
				// The type byte is a signed Java byte, so values of 0x80 and above become negative
				// and map to ctUndefined.
				ControlType type = ControlType.ConvertFromInt((int)data.data[data.control_offsets[i]]);
				switch (type) {
					case ctListbox:
						controls_.add(new Listbox(data.data, data.control_offsets[i]));
						break;
					case ctEditbox:
						controls_.add(new Editbox(data.data, data.control_offsets[i]));
						break;
					case ctWeightbox:
						controls_.add(new Weightbox(data.data, data.control_offsets[i]));
						break;
					case ctHeightbox:
						controls_.add(new Heightbox(data.data, data.control_offsets[i]));
						break;
					case ctDatebox:
						controls_.add(new Datebox(data.data, data.control_offsets[i]));
						break;
					case ctTimebox:
						controls_.add(new Timebox(data.data, data.control_offsets[i]));
						break;
					case ctCheckbox:
						controls_.add(new Checkbox(data.data, data.control_offsets[i]));
						break;
					case ctLabelbox:
						controls_.add(new Labelbox(data.data, data.control_offsets[i]));
						break;
					case ctImprovedEditbox:
						controls_.add(new ImprovedEditbox(data.data, data.control_offsets[i]));
						break;
					case ctOutputbox:
						controls_.add(new Outputbox(data.data, data.control_offsets[i]));
						break;
					// Undefined types are skipped, so controlCount can be lower than the blob's
					// control count, and later indices shift down.
					default:
						break;
				}
			}
		}
		public int controlCount() { return controls_.size(); }
		public Control controlAtIndex(int i) { return controls_.get(i); }
	};

	public VR2CalculatorDocument(DocumentId document_id) {
		super(document_id);
		VR2Database db = pelsaTra_2.getInstance().database();
		String sql = "SELECT title, data FROM calculator_document_formpage WHERE document_id="+documentId_.packedId+" ORDER BY formpage_id;";
		Cursor cursor = db.executeRequest(sql);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int title_idx = cursor.getColumnIndex("title");
				// Column indices are looked up once and reused for every row.
				int data_idx = cursor.getColumnIndex("data");
				do {
					String title = cursor.getString(title_idx);
					byte[] data = cursor.getBlob(data_idx);
					formPages_.add(new Formpage(title, new PackedFormpage(data)));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Set after loading even when the query gave no cursor or no rows, which leaves zero
		// pages.
		valid_ = true;
	}

	public int formpageCount() { return formPages_.size(); }
	public Formpage formpageAtIndex(int i) { return formPages_.get(i); }
}

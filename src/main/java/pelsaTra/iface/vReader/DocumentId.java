/*
 * Wraps one int that packs a document type into the top 8 bits and a 24-bit document number into
 * the rest. Each setter masks and rewrites only its own field. GetType maps the top byte back to a
 * DocumentType by value, and that type then decides whether the document is navigable and how an
 * index target is labelled.
 */
package pelsaTra.iface.vReader;

import java.io.Serializable;

public class DocumentId implements Serializable
{
	/*
	 * A packed ID encoding both the type of the document and the number of
	 * the document.  This is the upper 8 bits is manifest typ, and the
	 * remaining 24 bits is manifest doc_id.
	 */
	public int packedId;

	private static final long serialVersionUID = -1613607382323854579L;
		
	public DocumentId(int packedId) {
		this.packedId = packedId;
	}
	
	public DocumentType GetType() {
		// The shift is signed, so a top byte of 0xFF gives -1 and matches dtEnd. For example,
		// 0x0100002A gives 1 (dtDocument). A zero top byte matches dtUnknown first, because it is
		// declared before dtBegin.
		int te = packedId >> 24;
		for (DocumentType t : DocumentType.values()) {
			if (t.value == te) return t;
		}
		return DocumentType.dtUnknown;
	}
	
	public void SetType(DocumentType t) {
		packedId = packedId & 0x00ffffff;
		packedId = packedId | (t.value<<24);		
	}

	public int GetId() {
		return packedId & 0x00ffffff;
	}
	
	public void SetId(int id) {
		packedId = packedId & 0xff000000;
		// Ids wider than 24 bits lose their high bits, so 0x1000005 stores as 5.
		packedId = packedId | (id & 0xffffff);
	}
	
	public boolean isNavigable() {
		switch (GetType()) {
		case dtUnknown:
		case dtImage:
		case dtVideo:
			return false;
		default:
			return true;
		}
	}
	
	public IndexTargetFormat GetIndexTargetFormat() {
		switch (GetType()) {
		case dtImage:
		case dtVideo:
		case dtDocument:
		case dtTabbedDocument:
		case dtPlugin:		
		case dtImageDocument:
		case dtIndexDocument:
			return IndexTargetFormat.itfDocTitle;
			
		default:
			return IndexTargetFormat.itfDocType;
		}
	}
	
	public enum IndexTargetFormat
	{
		itfDocType,
		itfDocTitle,
		itfBoth;
	}
	
	public enum DocumentType
	{
		dtUnknown(0),
		dtDocument(1),
		dtImage(2),
		dtPlugin(3),
		dtImageDocument(4),
		dtIndexDocument(5),
		dtCalculatorDocument(6),
		dtModuleList(7),
		dtModule(8),
		dtFunctionDocument(9),
		dtTabbedDocument(10),
		dtAlgorithmStart(11),
		dtAlgorithmStep(12),
		dtAlgorithmEnd(13),
		dtVideo(14),
		dtEnd(-1),
		dtBegin(0);
		
		public int value=0, i;
		
		private DocumentType(int v) {value=i=v;}
	}


}

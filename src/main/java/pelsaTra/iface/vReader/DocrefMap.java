package pelsaTra.iface.vReader;

/*
 * This class provided an interface to convert a document reference to a
 * DocumentId.
 */
public class DocrefMap {

	/*
	 * This method retrieves a DocumentId given a document reference Arguments:
	 * docref - A document reference Return values: Returns a DocumentId could
	 * be referenced by the document reference. Can be null if the document is
	 * not referenceable.
	 */
	public static DocumentId GetDocumentId(String docref) {
		// Returns null for every reference, so callers must handle a null DocumentId.
		return (null);
	}

}

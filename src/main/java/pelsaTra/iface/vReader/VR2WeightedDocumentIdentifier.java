/*
 * Pairs a document id with a search weight and an optional quick-search title. Instances are
 * ordered by weight, but two instances with the same id are equal regardless of weight.
 */
package pelsaTra.iface.vReader;

public class VR2WeightedDocumentIdentifier implements Comparable<VR2WeightedDocumentIdentifier> {
	public Integer documentid;
	public Double weight;
	public String quickSearchTitle;

	public VR2WeightedDocumentIdentifier(Integer documentid, Double weight) {
		this.documentid = documentid;
		this.weight = weight;
	}

    public VR2WeightedDocumentIdentifier(Integer documentid, Double weight,  String quickSearchTitle) {
        this.documentid = documentid;
        this.weight = weight;
        this.quickSearchTitle = quickSearchTitle;
    }

	/**
	 * Equality and hash use only documentid, so a hash-based set keeps one entry per document.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof VR2WeightedDocumentIdentifier)) {
			return false;
		}
		VR2WeightedDocumentIdentifier obj = (VR2WeightedDocumentIdentifier) o;
		if(documentid.equals(obj.documentid)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return documentid.hashCode();
	}

	/**
	 * Higher weight sorts first, and ties fall back to ascending document id. For example, (id 5,
	 * 2.0) precedes (id 3, 1.0), and (id 3, 1.0) precedes (id 5, 1.0).
	 */
	@Override
	public int compareTo(VR2WeightedDocumentIdentifier another) {
		int result = another.weight.compareTo(weight);
		if(result == 0) {
			return documentid.compareTo(another.documentid);
		} else {
			return result;
		}
	}

    /**
     * Never returns null; a missing title reads as an empty string.
     */
    public String getQuickSearchTitle() {
        return quickSearchTitle == null ? "" : quickSearchTitle;
    }

}

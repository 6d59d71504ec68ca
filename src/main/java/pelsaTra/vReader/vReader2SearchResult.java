/*
 * Search hit for a reader document. It stores the search term, the document reference, the packed
 * document id and the matching text, and it is flagged restricted according to the component's
 * operation mode. The title is the offline href when one is given, and the document title
 * otherwise.
 */
package pelsaTra.vReader;

import com.zalnolin.mobl.MOBLLaunchableComponentInterface;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.component.pelsaTra_2;

import pelsaTra.iface.vReader.VR2Document;

public class vReader2SearchResult extends MOBLSearchResult
{
  private MOBLSearchTerm searchTerm;
  private String docRef;
  private int documentId;
  private boolean restricted;
  private String matchingText;

  /**
   * Fully restricted mode marks every hit restricted. Partially restricted mode marks only
   * documents not available in restricted books.
   */
  public vReader2SearchResult(VR2Document doc, pelsaTra_2 component, MOBLSearchTerm term, double relevance, String aMatchingText, String aHref)
  {
    super(component.component, doc.categoryName(), getTitleText(doc.title(), aHref), relevance);


    this.searchTerm = term;
    this.docRef = doc.documentRef();
    // Keeps only the packed int form of the document id, not the DocumentId object.
    this.documentId = doc.documentId().packedId;
    this.restricted = false;

    if (component.componentOperationMode() == MOBLLaunchableComponentInterface.ComponentOperationMode.ComponentOperationModeFullyRestricted)
    {
      this.restricted = true;
    }
    else if ((component.componentOperationMode() == MOBLLaunchableComponentInterface.ComponentOperationMode.ComponentOperationModePartiallyRestricted) && (!doc.isAvailableInRestrictedBooks()))
    {
      this.restricted = true;
    }

    this.matchingText = aMatchingText;
  }

  /**
   * An empty href gives the document title, and "x" gives "x". offlineHref must be non-null.
   */
  private static String getTitleText(String docTitle, String offlineHref)
  {
    if (offlineHref.length() == 0) {
      return docTitle;
    }

    return offlineHref;
  }

  public String docRef()
  {
    return this.docRef;
  }

  public boolean restricted()
  {
    return this.restricted;
  }

  public MOBLSearchTerm searchTerm()
  {
    return this.searchTerm;
  }

  public int documentId()
  {
    return this.documentId;
  }

  public String matchingText()
  {
    return this.matchingText;
  }
}

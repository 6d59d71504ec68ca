package com.zalnolin.mobl.netUpdate.requests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The update request is a single empty updates element with no children.
 */
public class UpdateRequest extends BaseRequest
{
	private int sequenceId;
		
	/**
	 * Creates a new update request.
	 * 
	 * @param sequenceId The sequence ID for this request.
	 * @param updateIdString The update ID for this request.
	 */
	public UpdateRequest(int sequenceId, String updateIdString)
	{
		this.sequenceId = sequenceId;
		this.updateId = updateIdString;
	}
	
	public void _generateXML() throws IOException
	{		
		xmlWriter.writeXMLHead();
		
		List<String[]> attrs = new ArrayList<String[]>();
		attrs.add(UPDATE_ID_ATTR());
		// Attribute order is update-id, sequence-id, dry-run. Example: sequence ID 3 is written as
		// "3".
		attrs.add(new String[] { "sequence-id", Integer.toString(sequenceId) });
		attrs.add(DRYRUN_ATTR());
		
		xmlWriter.writeEmptyTag("updates", attrs);
	}
}

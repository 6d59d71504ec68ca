package com.zalnolin.mobl.netUpdate.requests;

import com.zalnolin.mobl.netUpdate.ActionItems.RPCItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RPC result to be sent to server
 *
 */
public  class RPCResultReport extends BaseRequest
{
	private RPCItem item;
	
	/**
	 * Creates a new result report for the item.
	 */
	public RPCResultReport(RPCItem item)
	{
		this.item = item;
	}

	/**
	 * No XML head is written. The document is one rpc-result element carrying the item's uuid and
	 * its result code in decimal.
	 */
	public void _generateXML() throws IOException
	{		
		List<String[]> updatesAttributes = new ArrayList<String[]>();
		updatesAttributes.add( new String[] {"uuid", item.uuid });
		updatesAttributes.add( new String[]  {"result-code", Integer.toString(item.result)});
		xmlWriter.writeStartTag("rpc-result", updatesAttributes);
		// result-data appears only when resultData is non-null and holds at least one byte.
		if(item.resultData != null && item.resultData.length > 0)
		{
			// the result data itself is not written, only an empty element
			xmlWriter.writeStartTag("result-data");
			xmlWriter.writeCloseTag("result-data");
		}
		xmlWriter.writeCloseTag("rpc-result");
	}
}

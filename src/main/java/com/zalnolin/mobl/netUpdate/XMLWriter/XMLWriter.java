/*
 * Writes XML to a stream piece by piece and encodes every string with a charset that starts as the
 * platform default and can be switched by the header call. Start tags are pushed on a stack, so
 * close tags can be checked against the most recently opened element or taken from it. Empty tags
 * are never pushed.
 */
package com.zalnolin.mobl.netUpdate.XMLWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

public class XMLWriter
{
	private DataOutputStream stream;
	private List<String> closeTagStack;
	private Charset encodingCharset;

	public XMLWriter(OutputStream stream)
	{
		this.stream = new DataOutputStream(stream);
		this.closeTagStack = new ArrayList<String>();
		encodingCharset = Charset.defaultCharset();
	}

	public void writeString(String string) throws IOException
	{
		this.stream.write(string.getBytes(encodingCharset.displayName()));
	}

	public void writeXMLHead() throws IOException
	{
		writeString("<?xml version='1.0' ?>");
	}

	public void writeXMLHead(String encoding)
	    throws IOException, IllegalCharsetNameException,
	    UnsupportedCharsetException, IllegalArgumentException
	{
		// The charset is switched before the header is written, so the header is already in the
		// new encoding. An unknown name throws before anything is written.
		encodingCharset = Charset.forName(encoding);

		writeString("<?xml version='1.0' encoding='" + encoding + "' ?>");
	}

	public void writeCloseTag() throws IOException
	{
		// Does nothing when no element is open.
		if (!closeTagStack.isEmpty())
		{
			writeCloseTag(closeTagStack.get(closeTagStack.size() - 1));
		}
	}

	public void writeCloseTag(String tag) throws IOException,
	    TagMismatchException
	{
		// With no element open, the call writes nothing, whatever tag is given.
		if (!closeTagStack.isEmpty())
		{
			if (tag.equals(closeTagStack.get(closeTagStack.size() - 1)))
			{
				writeString("</" + tag + ">");
				closeTagStack.remove(closeTagStack.size() - 1);
			}
			else
			{
				throw new TagMismatchException();
			}
		}
	}

	public void stackToEmpty() throws IOException, TagMismatchException
	{
		while (!closeTagStack.isEmpty())
		{
			writeCloseTag();
		}
	}

	/**
	 * The name is written without any check or escaping.
	 */
	public void writeEntity(String name) throws IOException
	{
		writeString("&" + name + ";");
	}

	private void writeTagBeginning(String tag,
	    List<String[]> attributes) throws IOException
	{
		writeString("<" + tag);

		if (!attributes.isEmpty())
		{
			writeString(" ");

			for (String[] s : attributes)
			{
				// Only values are escaped, and names are written as given. Each pair ends with a
				// space, so tag a with the one pair x, 1 becomes <a x='1' > once it is closed.
				writeString(s[0] + "='" + convertStringToCorrect(s[1])
				    + "' ");
			}

		}

	}
	
	private String convertStringToCorrect(String nValue) {
		String value = nValue != null ? new String(nValue) : "";
		// & is replaced first so entities added by the later replacements are not escaped again.
		// For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		value = value.replace("&", "&amp;");
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		value = value.replace("'", "&apos;");
		value = value.replace("\"", "&quot;");
		return value;
	}

	public void writeStartTag(String tag) throws IOException
	{
		writeStartTag(tag, new ArrayList<String[]>());
	}

	/**
	 * The array holds the attribute name at index 0 and its value at index 1.
	 */
	public void writeStartTag(String tag, String[] attribute)
	    throws IOException
	{
		List<String[]> attributes = new ArrayList<String[]>();
		attributes.add(attribute);
		writeStartTag(tag, attributes);
	}

	public void writeStartTag(String tag, List<String[]> attributes)
	    throws IOException
	{
		writeTagBeginning(tag, attributes);
		writeString(">");
		closeTagStack.add(tag);
	}

	public void writeEmptyTag(String tag) throws IOException
	{
		writeEmptyTag(tag, new ArrayList<String[]>());
	}

	public void writeEmptyTag(String tag, String[] attribute)
	    throws IOException
	{
		List<String[]> attributes = new ArrayList<String[]>();
		attributes.add(attribute);
		writeEmptyTag(tag, attributes);
	}

	public void writeEmptyTag(String tag, List<String[]> attributes)
	    throws IOException
	{
		writeTagBeginning(tag, attributes);
		// Not pushed, because a self-closed element needs no close tag.
		writeString("/>");
	}
}

/*
 * Pairs a section character with the first row of that section, as Index reads them from
 * index_section.
 */
package pelsaTra.iface.vReader;

public class IndexSectionTableEntry
{
	private char character_;
	private int firstRecord_;
	
	public IndexSectionTableEntry(char character, int firstRecord) {
		character_ = character;
		firstRecord_ = firstRecord;
	}
	
	public char character() {
		return character_;
	}
	
	public int firstRecord() {
		return firstRecord_;
	}
	
}

/*
 * Holds an index id; the no-argument constructor sets it to 0.
 */
package pelsaTra.iface.vReader;

public class IndexId
{
		
	private int id_;
	
	public IndexId(int id) {
		id_ = id;
	}

	public IndexId() {
		this(0);
	}
	
	
	public int GetId() {
		return id_;
	}

}

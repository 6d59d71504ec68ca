/*
 * Lists update-process states, each with a fixed integer code from 0 to 7; getTypeValueOf finds a
 * state by linear search and returns null for unknown codes such as 8.
 */
package com.zalnolin.mobl.netUpdate;

public enum State {
	UPDATE_NOT_CALL(0),
	UPDATE_CALLING(1),
	UPDATE_GET_COUNT(2),
	UPDATE_CUNSEL(3),
	UPDATE_INSTALLING(4), 
	UPDATE_CONTINUE(5), 
	CONFIGURE_UPDATE(6),
	UPDATE_INSTALLING_PREPARE(7);
	
	private int state;
	
	State(int state) {
		this.state = state;
	}

	public int getCode() {
		return  state;
	}
	public static State getTypeValueOf(int i)
	{
	    for (State bubble : State.values())
	        if (i == bubble.getCode()) 
	            return bubble;
	    return null;
	}
}

/*
 * Two build modes, each tied to an integer code; getTypeValueOf maps a code back to its mode and
 * returns null for any other code.
 */
package com.zalnolin.mobl.target.config;

public enum BuildMode {
	DEBUG (0),
	RELEASE (1);
	
	private int state;
	
	private BuildMode(int behavior){
		this.state = behavior;
	}
	
	public int getCode(){
		return this.state;
	}
	
	public static BuildMode getTypeValueOf(int i){
		for(BuildMode m : values()){
			if(i == m.getCode()){
				return m;
			}
		}
		return null;
	}
}

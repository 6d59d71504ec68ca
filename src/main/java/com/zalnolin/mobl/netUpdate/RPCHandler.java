/*
 * Dispatches remote procedure calls by numeric code; code 1 changes a flag on a component found by
 * identifier through the component manager of BaseTargetFactory.
 */
package com.zalnolin.mobl.netUpdate;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.UnsupportedEncodingException;

/**
 * Acts only when targetID equals ZALNORIX_TARGET. Any other target gets 0 for every code.
 */
public class RPCHandler implements RPCTarget 
{
	String targetID;

	String ZALNORIX_TARGET;
	
	/**
	 * overrideComponentFlag acts only on the hidden (4) and can-be-deleted (16) values; the others
	 * reach its default branch and yield 0.
	 */
	private static final int ComponentFlagLocked = 0x00000001;
	private static final int ComponentFlagSystem = 0x00000002;
	private static final int ComponentFlagHidden = 0x00000004;
	private static final int ComponentFlagSearchable = 0x00000008;
	private static final int ComponentFlagCanBeDeleted = 0x00000010;
	
	public RPCHandler(String targetID)
	{
		ZALNORIX_TARGET = "00000000-0000-0000-0000-000000000000";		
		this.targetID = targetID;
	}
	
	@Override
	public int performRPC(int code, byte[] parameters, byte[] value,
			Exception exception)
	{
		Integer result = 0;
		
		if (targetID.equals(ZALNORIX_TARGET)){
			switch(code){
			case 1:
				result = overrideComponentFlag(parameters);
				break;
			}
		}
		
		return result;
	}
	
	// parameters: "<component id> <flag> <0|1>"
	Integer overrideComponentFlag(byte[] parameters)
	{	
	
		String s = null;
		try {
			s = new String(parameters,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
		// Splits on single spaces, so "abc 4 1" makes component abc hidden and "abc 16 0" makes it
		// not deletable. Fewer than three tokens throws ArrayIndexOutOfBoundsException, and a
		// non-numeric flag throws NumberFormatException.
		String[] pStrArr = s.split(" ");
		  
		String cid = pStrArr[0];
		// Any third token other than "1" means false.
		boolean newValue = pStrArr[2].equals("1"); 
		
		MOBLComponent mc = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(cid);
		
	    if (mc != null)
	    {
	        Integer aType = Integer.valueOf(pStrArr[1]);
	        switch (aType)
	        {
	        case ComponentFlagHidden:
	            mc.setHidden(newValue);
	            return 1;
	        case ComponentFlagCanBeDeleted:
	            mc.setDeletable(newValue);
	            return 1;
	        default:
	            break;
	        }
	    }
	    else
	    {
	    	Log.d(FMSApplication.APP_LOG_TAG, "RPCHandler: Attempted to execute an RPC on a missing component with id "+cid);
	    }
	    // Returns 0 for a missing component or an unhandled flag, and 1 only after a setter ran.
	    return 0;
	}
}

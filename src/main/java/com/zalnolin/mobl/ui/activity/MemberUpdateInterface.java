/*
 * Contract for receiving a profile info string through updateMemberExpireDate.
 */
package com.zalnolin.mobl.ui.activity;

public interface MemberUpdateInterface {
	public void updateMemberExpireDate(String mProfileInfo);
}

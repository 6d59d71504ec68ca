/*
 * Keeps one shared, in-memory record of the user's account: contact fields, username, and a
 * program name with its expiration date. Callers get it through getAccount and change fields with
 * the name-only setters; nothing here saves or loads it.
 */
package com.zalnolin.mobl.netUpdate;

import java.util.Date;

public class NUAccount {
	private String phone;
	private String email;
	private String realName;
	private String address1;
	private String address2;
	private String address3;
	
	private String username;

	private String programName;
	private Date programExpiration;
	/**
	 * The single instance, created on the first getAccount call and kept for the rest of the
	 * process.
	 */
	private static NUAccount account = null;
	
	/**
	 * Private, so getAccount is the only way to get an instance; fields start as empty strings
	 * rather than null, and the expiration starts at the moment of construction.
	 */
	private NUAccount(){
		phone = "";
		email = "";
		realName = "";
		address1 = "";
		address2 = "";
		address3 = "";
		username = "";
		programName = "";
		programExpiration = new Date();
	}
	
	public static NUAccount getAccount(){
		if(account==null){
			account = new NUAccount();
		}
		return account;
	}
	
	public String getPhone() {
		return phone;
	}
	public String getEmail() {
		return email;
	}
	public String getRealName() {
		return realName;
	}
	public String getAddress1() {
		return address1;
	}
	public String getAddress2() {
		return address2;
	}
	public String getAddress3() {
		return address3;
	}
	public String getUsername() {
		return username;
	}
	public String getProgramName() {
		return programName;
	}
	public Date getProgramExpiration() {
		return programExpiration;
	}
	public void phone(String phone) {
		this.phone = phone;
	}
	public void email(String email) {
		this.email = email;
	}
	public void realName(String realName) {
		this.realName = realName;
	}
	public void address1(String address1) {
		this.address1 = address1;
	}
	public void address2(String address2) {
		this.address2 = address2;
	}
	public void address3(String address3) {
		this.address3 = address3;
	}
	public void username(String username) {
		this.username = username;
	}
	public void programName(String programName) {
		this.programName = programName;
	}
	public void programExpiration(Date programExpiration) {
		this.programExpiration = programExpiration;
	}
	
	

}

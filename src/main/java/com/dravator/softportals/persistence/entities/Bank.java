/*
 * Bank account details filled by Gson. It is Serializable so that BulkPaymentRegistration, which
 * is itself Serializable and holds a Bank, can be serialized.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Entity that represents a particular bank 
 *
 */
public class Bank implements Serializable {
	
	public static final String SERVICE_ADDRESS = "https://api.schoolapp.example/api/bank/subscriber";

	@Expose
	private String accountNumber;
	
	@Expose
	private String accountName;
	
	@Expose
	private short bankID;
	
	@Expose
	private String Name;

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getAccountName() {
		return accountName;
	}

	public short getBankID() {
		return bankID;
	}

	public String getName() {
		return Name;
	}
	
	/**
	 * Example: name "Central" and account "12345" give "Central (12345)".
	 */
	@Override
	public String toString() {
		return getName() + " (" + getAccountNumber() + ")";
	}

}

package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

/**
 * Entity to represent a deposit made for a student
 */
public class Deposit  {

	public static final String SERVICE_ADDRESS = "https://api.schoolapp.example/api/payment/deposit/subscriber";

	@Expose
	private double amount;
	
	@Expose
	private String studentName;

	public double getAmount() {
		return amount;
	}

	public String getStudentName() {
		return studentName;
	}


}

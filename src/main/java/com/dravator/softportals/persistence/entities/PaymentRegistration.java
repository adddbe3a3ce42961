/*
 * A serializable holder for one payment registration, filled through setters and read through
 * getters. Only the five @Expose fields are included when Gson is set to exclude fields without
 * @Expose. The rest are plain fields set and read through the accessors.
 */
package com.dravator.softportals.persistence.entities;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

/**
 * Entity that represents the registration of a payment towards one fee (or a deposit when there
 * is no fee), and the data of an online payment
 *
 */
public class PaymentRegistration implements Serializable {

	/**
	 * Java serialization and Gson both skip transient fields, so a deserialized copy has a null
	 * context.
	 */
	transient Context context;

	/**
	 * Annotated fields are the only ones Gson writes when built with
	 * excludeFieldsWithoutExposeAnnotation.
	 */
	@Expose
	private long studentID;

	@Expose
	private long feeID;

	@Expose
	private double amount;

	@Expose
	private String remarks;

	@Expose
	private String tellerNumber;

	private String termTitle;
	private String feeName;
	private String transactionReference;
	private Bank bank;
	private PaymentMode paymentMode;
	private Date paymentDate;

	/**
	 * The constructor only stores the context; every other field keeps its default (0 or null)
	 * until set.
	 */
	public PaymentRegistration(Context context) {
		this.context = context;
	}

	public long getStudentID() {
		return studentID;
	}

	public void setStudentID(long studentID) {
		this.studentID = studentID;
	}

	public long getFeeID() {
		return feeID;
	}

	public void setFeeID(long feeID) {
		this.feeID = feeID;
	}

	public String getFeeName() {
		return feeName;
	}

	public String getTermTitle() {
		return termTitle;
	}

	public void setTermTitle(String termTitle) {
		this.termTitle = termTitle;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getTellerNumber() {
		return tellerNumber;
	}

	public void setTellerNumber(String tellerNumber) {
		this.tellerNumber = tellerNumber;
	}

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
	}

	public PaymentMode getPaymentMode() {
		return paymentMode;
	}

	public void setPaymentMode(PaymentMode paymentMode) {
		this.paymentMode = paymentMode;
	}

	public Date getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}

	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

}

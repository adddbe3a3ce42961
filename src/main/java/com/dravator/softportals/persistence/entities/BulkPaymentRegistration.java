/*
 * Collects one bulk payment entered for a student: amount, teller number, remarks, fee breakdown,
 * bank, payment mode and date. Fields marked @Expose carry Gson names such as "StudentID" and
 * "BankID". The Bank and PaymentMode objects and the Date are kept alongside without @Expose.
 * Their numeric IDs and the date string are set through separate setters, so each pair has to be
 * set on its own. It implements Serializable, and the Context is marked transient so it is left
 * out of that serialization.
 */
package com.dravator.softportals.persistence.entities;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * Entity that represents a bulk payment registration
 *
 */
public class BulkPaymentRegistration implements Serializable  {

    public static final String SERVICE_ADDRESS = "https://api.schoolapp.example/api/payment/subscriber/bulk";
	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
	/**
	 * Transient, so Java serialization skips it and it is null after deserialization.
	 */
	transient Context context ;

	@Expose
	@SerializedName(value = "StudentID")
	private long studentID;
	
	@Expose
	private double amount;
	
	@Expose
	private String remarks;
	
	@Expose
	private String tellerNumber;
	
	@Expose
	@SerializedName(value ="BankID")
	private int bankId;
	
	@Expose
	@SerializedName(value = "PaymentModeID")
	private int paymentModeId;
	
	/**
	 * Sent under "PaymentDate" and set only by the String overload of setPaymentDate.
	 */
	@Expose
	@SerializedName(value = "PaymentDate")
	private String paymentDateString;
	
	@Expose
	private FeeAmount[] feeAmounts;
	
	private Bank bank;
	private PaymentMode paymentMode;
	private Date paymentDate;


    public BulkPaymentRegistration() {
    }

    /**
     * Delegates to the no-arg constructor, then keeps the Context.
     */
    public BulkPaymentRegistration(Context context) {
        this();
        this.context = context;
    }

    public long getStudentID() {
		return studentID;
	}

	public FeeAmount[] getFeeAmounts() {
		return feeAmounts;
	}

	public void setFeeAmounts(FeeAmount[] feeAmounts) {
		this.feeAmounts = feeAmounts;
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

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
	}

	/**
	 * Sets only the exposed ID; setBank does not change it, so both must be called to keep them in
	 * step.
	 */
	public void setBankId(int bankId) {
		this.bankId = bankId;
	}

	public void setPaymentMode(PaymentMode paymentMode) {
		this.paymentMode = paymentMode;
	}

	public void setPaymentModeId(int paymentModeId) {
		this.paymentModeId = paymentModeId;
	}

	public PaymentMode getPaymentMode() {
		return paymentMode;
	}
	
	public String getTellerNumber() {
		return tellerNumber;
	}

	public void setTellerNumber(String tellerNumber) {
		this.tellerNumber = tellerNumber;
	}

	public Date getPaymentDate() {
		return paymentDate;
	}

	public void setStudentID(long studentID) {
		this.studentID = studentID;
	}
	
	/**
	 * Stores the Date in paymentDate only; the exposed paymentDateString is unchanged.
	 */
	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}

	/**
	 * Stores the text in paymentDateString, which is sent as "PaymentDate"; the Date field is
	 * unchanged.
	 */
	public void setPaymentDate(String paymentDate) {
		this.paymentDateString = paymentDate;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	
}

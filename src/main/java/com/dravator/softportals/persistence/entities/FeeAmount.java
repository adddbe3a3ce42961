package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Entity that represents the amount paid towards one fee in a bulk payment registration
 *
 */
public class FeeAmount implements Serializable {

	@Expose
	@SerializedName(value = "FeeID")
	private long feeId;

	@Expose
	private double amount;

	public void setFeeId(long feeId) {
		this.feeId = feeId;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}

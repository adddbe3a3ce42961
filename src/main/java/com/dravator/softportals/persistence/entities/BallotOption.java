/*
 * One choice within a Ballot, with its ID read from the "OptionID" key and its display text.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BallotOption {
	
	@Expose
	@SerializedName(value ="OptionID")
	private long optionId;
	
	@Expose
	private String option;
	

	public long getOptionId() {
		return optionId;
	}

	public String getOption() {
		return option;
	}

}

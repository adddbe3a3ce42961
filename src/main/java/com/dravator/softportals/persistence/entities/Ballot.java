/*
 * A ballot as delivered by Gson: an ID read from the "BallotID" key, a question, a deadline, and
 * an array of BallotOption choices. options is null when the JSON omits it.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Ballot   {
	
	@Expose
	@SerializedName(value ="BallotID")
	private long ballotId;
	
	@Expose
	private String question;
	
	@Expose
	private Date deadline;
	
	@Expose
	private BallotOption[] options;

	public long getBallotId() {
		return ballotId;
	}

	public String getQuestion() {
		return question;
	}

	public Date getDeadline() {
		return deadline;
	}

	public BallotOption[] getOptions() {
		return options;
	}
	
	

}

/*
 * Holds one vote, which HttpBallot.vote serializes into a JSON body whose keys @SerializedName
 * pins as BallotID and OptionID; only the constructor sets them.
 */
package com.dravator.softportals.http.dtos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A vote for one option of a ballot
 */
public class VoteCastDto {

    @Expose
    @SerializedName("BallotID")
    private long ballotId;
    @Expose
    @SerializedName("OptionID")
    private long optionId;

    public VoteCastDto(long ballotId, long optionId) {
        this.ballotId = ballotId;
        this.optionId = optionId;
    }

}

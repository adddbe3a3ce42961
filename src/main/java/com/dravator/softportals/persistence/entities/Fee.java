/*
 * Holds one fee record that Gson reads from JSON. The record carries the amounts, the term and
 * session labels, the deadline and the student it applies to. Every field except amountPaid can
 * only be read from outside. amountPaid is the one value callers set, and it has no @Expose mark.
 * A Gson instance built to handle only exposed fields therefore neither reads nor writes it.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Fee {

    @Expose
    private long feeID;

    @Expose
    private String feeName;

    @Expose
    private double balance;

    @Expose
    private double partPaymentTotal;

    @Expose
    private double scholarship;

    @Expose
    private String termName;

    @Expose
    private String sessionName;

    @Expose
    private long studentID;

    @Expose
    private Date deadline;

    @Expose
    private String studentName;

    @Expose
    private boolean hasBreakDown;

    /**
     * Kept only locally and changed only through setAmountPaid. This class never derives it from
     * balance or partPaymentTotal.
     */
    private double amountPaid;

    public double getPartPaymentTotal() {
        return partPaymentTotal;
    }

    public Date getDeadline() {
        return deadline;
    }

    public long getFeeID() {
        return feeID;
    }

    public long getStudentID() {
        return studentID;
    }

    public String getFeeName() {
        return feeName;
    }

    public String getStudentName() {
        return studentName;
    }

    public double getBalance() {
        return balance;
    }

    public double getScholarship() {
        return scholarship;
    }

    public String getTermName() {
        return termName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public boolean isHasBreakDown() {
        return hasBreakDown;
    }

    /**
     * String keys and an endpoint constant shared as static members. No table is built from them
     * in this class.
     */
    public static final String FEE_ID = "fee_id",
            FEE_NAME = "fee_name",
            TERM_TITLE = "term_title",
            AMOUNT = "amount",
            SERVICE_ADDRESS_UNPAID_FEES = "https://api.campusnet.example/api/fee/unpaid/subscriber";

    public double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;
    }
}

/*
 * A payment option read from JSON by Gson. It implements Serializable so it can be passed on
 * through Java serialization.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PaymentMode implements Serializable {

    public static final String SERVICE_ADDRESS = "https://api.campusnet.example/api/paymentmode/subscriber";

    @Expose
    private short paymentModeID;

    @Expose
    private String name, identifier;

    @Expose
    private boolean usesBank;

    public short getPaymentModeID() {
        return paymentModeID;
    }

    public String getName() {
        return name;
    }

    public boolean isUsesBank() {
        return usesBank;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the name alone, so anything that renders this object through toString shows only the
     * mode's name. A null name yields null.
     */
    @Override
    public String toString() {
        return getName();
    }
}

/*
 * Gson response body with one exposed boolean, approved, read through isApproved.
 */
package com.dravator.softportals.http.dtos;

import com.google.gson.annotations.Expose;

public class SubscriberRegistrationResponseDto {

    @Expose
    private boolean approved;

    public boolean isApproved() {
        return approved;
    }
}

/*
 * Holds the DVR's status as read from JSON: an authenticated flag, a days figure and a portion
 * figure, with the numbers 0 when absent.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class DVRStatus {
    /**
     * False when the status leaves it out.
     */
    @JsonField
    boolean authenticated;
    @JsonField(name = "days_available")
    public double daysAvailable;
    @JsonField(name = "portion_used")
    public double portionUsed;

    public boolean isAuthenticated() {
        return authenticated;
    }
}

/*
 * Mutable result of DVR.getSpaceStatus, holding days available and portion used, with a toString
 * for logging.
 */
package com.branetra.smsdk.service;

public class DVRSpaceStatus {

    public double daysAvailable;
    public double portionUsed;

    @Override
    public String toString() {
        return "DVRSpaceStatus{" +
                "daysAvailable=" + daysAvailable +
                ", portionUsed=" + portionUsed +
                '}';
    }
}

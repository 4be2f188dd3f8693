/*
 * Holds the storage fraction used plus an optional DVR portion used and DVR days available, and
 * converts to and from JSON through LoganSquare. The fields are package-private so the mapper in
 * this package can set them directly. toString and fromString perform the conversion; e.g. a
 * status with only used set to 0.25 serializes to {"used":0.25}.
 */
package com.soldetra.syncapp.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.branetra.smsdk.service.DVRSpaceStatus;

import java.io.IOException;

@JsonObject
public class SpaceUsedStatus {
        @JsonField
        Double used;
        @JsonField
        Double dvrPortionUsed;
        @JsonField
        Double dvrDaysAvailable;

        /**
         * Used by the mapper and by fromString for a null input, leaving all three fields null.
         */
        SpaceUsedStatus() {}

        public SpaceUsedStatus(Double smSpaceUsed, @Nullable DVRSpaceStatus dvrSpaceStatus) {
            this.used = smSpaceUsed;
            // Without a DVR status both DVR fields stay null, and serialization then omits them.
            if(dvrSpaceStatus != null) {
                this.dvrPortionUsed = dvrSpaceStatus.portionUsed;
                this.dvrDaysAvailable = dvrSpaceStatus.daysAvailable;
            }
        }

        @Nullable
        public Double getUsed() {
            return used;
        }

        @Nullable
        public Double getDvrDaysAvailable() { return dvrDaysAvailable; }

        @Nullable
        public Double getDvrPortionUsed() { return dvrPortionUsed; }

        @Override
        public String toString() {
            try {
                return LoganSquare.serialize(this);
            } catch (IOException e) {
                // An IOException here surfaces as an unchecked RuntimeException.
                throw new RuntimeException("this shouldn't be possible");
            }
        }

        @NonNull
        public static SpaceUsedStatus fromString(@Nullable String status) {
            try {
                // A null string gives an all-null instance rather than a parse error; JSON that
                // fails to parse becomes a RuntimeException.
                return (status == null) ? new SpaceUsedStatus() : LoganSquare.parse(status, SpaceUsedStatus.class);
            } catch (IOException e) {
                throw new RuntimeException("invalid json");
            }
        }
    }

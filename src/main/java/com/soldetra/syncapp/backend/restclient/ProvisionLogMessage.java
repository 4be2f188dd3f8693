/*
 * Carries one provisioning event for logging as JSON. The public constructor fills in device and
 * app details from the running application. The package-private no-arg constructor leaves the
 * fields empty for the JSON mapper to fill.
 */
package com.soldetra.syncapp.backend.restclient;

import android.os.Build;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.ui.settings.Settings;

@JsonObject
public class ProvisionLogMessage {

    @JsonField(name="event")
    String event;

    @JsonField(name="hardware_id")
    String hardwareId;

    @JsonField(name="provisioning_version")
    Integer provisioningVersion;

    @JsonField(name="timestamp")
    long timestampInSeconds;

    @JsonField(name="email")
    String userEmail;

    @JsonField(name="client_id")
    String clientId;

    @JsonField(name="error")
    String error = null;

    @JsonField(name="os_version")
    String osVersion;

    @JsonField(name="os")
    String os;

    @JsonField(name="client_version")
    String clientVersion;

    ProvisionLogMessage() {};

    public ProvisionLogMessage(ProvisionEvent code, @Nullable String hardwareId, @Nullable String eventSpecificUserEmail,
                               @Nullable Integer provisioningVersion) {
        // Whole seconds since the epoch, truncated from milliseconds; for example, 1999 ms gives
        // 1.
        timestampInSeconds = System.currentTimeMillis()/1000;
        event = code.event;
        this.hardwareId = hardwareId;
        this.provisioningVersion = provisioningVersion;
        // An email given for the event takes precedence; otherwise the email stored in Settings is
        // used.
        this.userEmail = (eventSpecificUserEmail != null) ? eventSpecificUserEmail : Settings.get().getUserEmail();
        SyncApplication app = SyncApplication.getContext();
        clientId = app.getDeviceID();
        // The OS name is fixed, and the release string comes from the running device.
        os = "Android";
        osVersion = Build.VERSION.RELEASE;
        clientVersion = app.getFullVersion();
    }
}

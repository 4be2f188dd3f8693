/*
 * Describes a failed API call as an exception carrying the HTTP status, an error type, a
 * user-facing message, and optionally the raw body, a help URL, the request and the volume address
 * involved. fromJson turns a status code and response body into the fitting subclass. withinfo and
 * withVolumeAddress add context and return the same object for chaining, and toString prints only
 * the fields that are set.
 */
package com.soldetra.syncapp.backend.error;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.discovery.VolumeAddress;
import com.soldetra.syncapp.util.CharStreams;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicAPIError extends Exception {
    /**
     * Default API error when no other known response codes have been encountered yet.
     */
    @NonNull
    public static final PublicAPIError UNKNOWN_API_ERROR = new PublicAPIError();

    /**
     * While the status holds -15, toString leaves the code out.
     */
    public int statusCode = -15;
    protected String errorType = "unknown";
    // user-facing error message
    @Nullable
    public String userMessage = "An unknown error occurred";
    // raw error body, kept when it carries no known error type
    @Nullable
    public String errorData = null;
    // web URL the user can visit for more info
    @Nullable
    protected String moreInfoUrl = null;
    // helpful debugging info
    @Nullable
    protected String offendingMethod = null;
    @Nullable
    protected String offendingUrl = null;
    protected VolumeAddress volumeAddress;

    public PublicAPIError() {
        super();
    }

    public PublicAPIError(@Nullable String info) {
        super(info);
        errorData = info;
    }

    public PublicAPIError(@Nullable String info, @NonNull Throwable cause) {
        super(info, cause);
        errorData = info;
        errorType = cause.getClass().getSimpleName();
    }

    public PublicAPIError(@NonNull Throwable cause) {
        super(cause);
        errorType = cause.getClass().getSimpleName();
    }

    /**
     * Never throws: failures are folded into the error type. A null stream gives
     * "unknown_null_stream", a failed read gives "unknown_ioerror" with no body, and bad JSON
     * gives "unknown_json_error" while keeping the raw body.
     */
    public static PublicAPIError fromJson(int statusCode, @Nullable InputStream stream) {
        String errorType = "unknown";
        String errorData = null;
        String userMessage = null;
        String moreInfoUrl = null;
        try {
            if (stream != null) {
                errorData = CharStreams.inputStreamToString(stream);
                JSONObject data = new JSONObject(errorData);
                // Valid JSON without error_type becomes "unknown_valid_json". A missing
                // more_info_url comes back as an empty string, and a missing user_message keeps
                // the default message.
                errorType = data.optString("error_type", "unknown_valid_json");
                userMessage = data.optString("user_message", null);
                moreInfoUrl = data.optString("more_info_url");

                // The raw body is only kept when it has no recognised error type
                if (!errorType.equals("unknown_valid_json")) {
                    errorData = null;
                }
            } else {
                errorType = "unknown_null_stream";
            }
        } catch (IOException e) {
            errorType = "unknown_ioerror";
        } catch (JSONException e) {
            errorType = "unknown_json_error";
        }

        PublicAPIError ret;
        // The error type is checked before the status code. Example: status 401 with type
        // "manifest_needs_download" gives ManifestNotLoadedError, not BadSessionError.
        // "no_provisioned_volumes_error" counts only with status 424.
        if (errorType.equals("volume_discovery_error")) {
            ret = new DeviceOfflineError();
        } else if (errorType.equals("manifest_needs_download")) {
            ret = new ManifestNotLoadedError();
        } else if (statusCode == 424 && errorType.equals("no_provisioned_volumes_error")) {
            ret = new NoVolumesProvisionedError();
        } else if (statusCode == 401) {
            ret = new BadSessionError();
        } else if (statusCode == 404) {
            ret = new NotFoundError();
        } else {
            ret = new PublicAPIError();
        }
        // These overwrite the defaults. moreInfoUrl and errorData are copied even when null, while
        // a null userMessage keeps the default text.
        ret.statusCode = statusCode;
        ret.errorType = errorType;
        if (userMessage != null) {
            ret.userMessage = userMessage;
        }
        ret.moreInfoUrl = moreInfoUrl;
        ret.errorData = errorData;
        return ret;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public String getUserMessage() {
        return userMessage;
    }

    @NonNull
    public PublicAPIError withinfo(@NonNull HttpRequestBase request, String url) {
        offendingMethod = request.getMethod();
        offendingUrl = url;
        return this;
    }

    @NonNull
    public PublicAPIError withVolumeAddress(VolumeAddress address) {
        volumeAddress = address;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        // Example: a 404 body {"error_type":"not_found"} prints "<NotFoundError: type: not_found -
        // usermessage: An unknown error occurred - code: 404 - infourl: >", because a missing
        // more_info_url is an empty string, not null.
        String result = "<" + getClass().getSimpleName() + ": type: " + errorType;
        if (userMessage != null) {
            result += " - usermessage: " + userMessage;
        }
        if (statusCode != -15) {
            result += " - code: " + statusCode;
        }
        if (errorData != null) {
            result += " - data: " + errorData;
        }
        if (moreInfoUrl != null) {
            result += " - infourl: " + moreInfoUrl;
        }
        if (offendingUrl != null) {
            result += " - offending http: " + offendingMethod + " " + offendingUrl;
        }
        if (volumeAddress != null) {
            result += " - " + volumeAddress;
        }
        return result + ">";
    }
}

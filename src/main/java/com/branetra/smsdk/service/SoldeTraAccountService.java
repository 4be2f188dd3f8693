/*
 * Retrofit interface for an account API: one GET returns a HardwareList, and one form-encoded POST
 * asks for a ClientCertResponse for a given hardware id.
 */
package com.branetra.smsdk.service;

import com.branetra.smsdk.response.ClientCertResponse;
import com.branetra.smsdk.response.HardwareList;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface SoldeTraAccountService {

    @GET("v1/playback/list")
    Observable<HardwareList> hardwareList();

    /**
     * The hardware id goes into the path and the other values go as form fields in the body, with
     * the boolean sent as its text form.
     */
    @FormUrlEncoded
    @POST("v1/playback/client/{hwid}")
    Observable<ClientCertResponse> dvrClientCert(
            @Path("hwid") String hwid,
            @Field("client_type") String clientType,
            @Field("client_version") String clientVersion,
            @Field("client_id") String clientId,
            @Field("client_name") String clientName,
            @Field("pkcs12") boolean pkcs12,
            @Field("pkcs12_passphrase") String pkcs12Passphrase);

}

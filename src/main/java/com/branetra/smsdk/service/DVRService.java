/*
 * Retrofit interface for the recording endpoints: listing, streaming, deleting, sharing and
 * getting a thumbnail of clips, plus fetching the status.
 */
package com.branetra.smsdk.service;

import com.branetra.smsdk.response.DVRClipShareResponse;
import com.branetra.smsdk.response.DVRStatus;
import com.branetra.smsdk.response.DeleteDVRClipResponse;
import com.branetra.smsdk.response.ListDVRClipsResponse;

import okhttp3.ResponseBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import rx.Observable;

/**
 * All paths are relative and resolve against the base URL that the service builder in
 * SMDynamicHostService was given for the resolved address.
 */
public interface DVRService {

    // List clips
    @GET("web/v1/clips")
    Observable<ListDVRClipsResponse> listClips();

    // Stream a clip
    @Streaming
    @GET("web/v1/clips/{id}")
    Observable<ResponseBody> getClip(@Path("id") String clipId);

    // Delete a clip
    @DELETE("web/v1/clips/{id}")
    Observable<DeleteDVRClipResponse> deleteClip(@Path("id") String clipId);

    // Share a clip
    @POST("web/v1/clips/{id}/shares")
    Observable<DVRClipShareResponse> shareClip(@Path("id") String clipId);

    // Get a thumbnail of clip
    @GET("web/v1/clips/{id}/thumbnail")
    Observable<ResponseBody> getClipThumbnail(@Path("id") String clipId);

    /**
     * The only endpoint here that sends an Accept header stating JSON.
     */
    @Headers("Accept: application/json")
    @GET("web/v1/status")
    Observable<DVRStatus> getStatus();
}

package com.branetra.smsdk.service;

import com.branetra.smsdk.model.SMAddress;
import com.branetra.smsdk.response.LocalNodeDiscoveryResponse;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Retrofit interface of the directory. Paths are relative to the directory's base URL.
 */
public interface SoldeTraDirectoryService {

    // The device's addresses on its local network: [{"address": "<ip>", "port": <int>}, ...]
    @GET("directory/localentry/{hwid}")
    Observable<List<LocalNodeDiscoveryResponse>> localEntries(@Path("hwid") String hwid);

    /**
     * The device's public entry, {"address": {"host", "port", "protocol"}, "id"}. Read as a map so
     * that "address" gives the SMAddress; values that are not objects, such as "id", map to null.
     */
    @GET("directory/entry/{hwid}")
    Observable<Map<String, SMAddress>> entry(@Path("hwid") String hwid);
}

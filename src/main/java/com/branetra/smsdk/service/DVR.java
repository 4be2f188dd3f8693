/*
 * Gives the app calls for recorded clips and the recording status, each sent through the retry and
 * address handling of the base class. Every method except clipUri passes a function to
 * callResource. That function gets the cached Retrofit DVRService for the currently resolved
 * address and returns its request, sometimes mapped into the shape callers want. clipUri instead
 * builds the clip URL from the resolved host and sends no request. getSpaceStatus stores the last
 * status it receives, and reset clears that value along with the cached services.
 */
package com.branetra.smsdk.service;

import android.net.Uri;

import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.SMAddressResolver;
import com.branetra.smsdk.response.DVRClipData;
import com.branetra.smsdk.response.DVRClipShareResponse;
import com.branetra.smsdk.response.DVRStatus;
import com.branetra.smsdk.response.DeleteDVRClipResponse;
import com.branetra.smsdk.response.ListDVRClipsResponse;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public class DVR extends SMDynamicHostService<DVRService> {

    /**
     * Static and shared by every instance. When set, getSpaceStatus takes portionUsed from it
     * instead of from the server.
     */
    public static Func0<Double> getFakeSpaceUsed = null;

    private final SMSession _session;
    /**
     * Last status seen by getSpaceStatus, set on each emission and cleared by reset.
     */
    private DVRStatus _dvrStatus;

    public DVR(DVROKClientProvider clientProvider,
               SMAddressResolver addressResolver,
               SMSession session,
               Func2<OkHttpClient, String, DVRService> serviceBuilder,
               Func2<OkHttpClient, String, DVRService> demoServiceBuilder) {
        super(clientProvider, addressResolver, session, serviceBuilder, demoServiceBuilder);
        _session = session;
    }

    /**
     * Emits true when the user has at least one clip or the status reports authenticated. It sends
     * the list and status requests together, and zip pairs their first results, so one true from
     * either side is enough; an error from either request fails the whole result, which then goes
     * through the base class retry.
     */
    public Observable<Boolean> userHasDVRClips() {
        return callResource(new Func1<DVRService, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(DVRService dvrService) {
                return Observable.zip(
                        dvrService.listClips().map(
                                new Func1<ListDVRClipsResponse, Boolean>() {
                                    @Override
                                    public Boolean call(ListDVRClipsResponse listDVRClipsResponse) {
                                        return listDVRClipsResponse.clips.size() > 0;
                                    }
                                }),
                        dvrService.getStatus().map(
                                new Func1<DVRStatus, Boolean>() {
                                    @Override
                                    public Boolean call(DVRStatus dvrStatus) {
                                        return dvrStatus.isAuthenticated();
                                    }
                                }),
                        new Func2<Boolean, Boolean, Boolean>() {
                            @Override
                            public Boolean call(Boolean hasDVRClips, Boolean isAuthenticated) {
                                return hasDVRClips || isAuthenticated;
                            }
                        });
            }
        });
    }

    /**
     * Emits the clip list from the list response, with nothing filtered or sorted.
     */
    public Observable<List<DVRClipData>> listDVRClips() {
        return callResource(new Func1<DVRService, Observable<List<DVRClipData>>>() {
            @Override
            public Observable<List<DVRClipData>> call(DVRService dvrService) {
                return dvrService
                        .listClips()
                        .flatMap(new Func1<ListDVRClipsResponse, Observable<? extends List<DVRClipData>>>() {
                            @Override
                            public Observable<? extends List<DVRClipData>> call(ListDVRClipsResponse listDVRClipsResponse) {
                                return Observable.just(listDVRClipsResponse.clips);
                            }
                        });
            }
        });
    }

    /**
     * The space figures of the status. A set fake space used replaces the portion used.
     */
    public Observable<DVRSpaceStatus> getSpaceStatus() {
        // A failed status request never reaches the map below, so the stored status stays as it
        // was.
        return callResource(new Func1<DVRService, Observable<DVRSpaceStatus>>() {
            @Override
            public Observable<DVRSpaceStatus> call(DVRService dvrService) {
                return dvrService.getStatus().map(new Func1<DVRStatus, DVRSpaceStatus>() {
                    @Override
                    public DVRSpaceStatus call(DVRStatus dvrStatus) {
                        _dvrStatus = dvrStatus;
                        DVRSpaceStatus spaceStatus = new DVRSpaceStatus();
                        spaceStatus.daysAvailable = dvrStatus.daysAvailable;
                        // The supplier itself may return null, and then the server value is used.
                        // For example, a supplier returning 0.25 makes portionUsed 0.25 whatever
                        // the server sent, while daysAvailable always comes from the server.
                        Double fake = getFakeSpaceUsed == null ? null : getFakeSpaceUsed.call();
                        spaceStatus.portionUsed = fake != null ? fake : dvrStatus.portionUsed;
                        return spaceStatus;
                    }
                });
            }
        });
    }

    /**
     * Passes the delete request through callResource so connection errors invalidate the address
     * and are retried like the other calls.
     */
    public Observable<DeleteDVRClipResponse> deleteDVRClip(final String clipId) {
        return callResource(new Func1<DVRService, Observable<DeleteDVRClipResponse>>() {
            @Override
            public Observable<DeleteDVRClipResponse> call(DVRService dvrService) {
                return dvrService.deleteClip(clipId);
            }
        });
    }

    /**
     * Passes the share request through callResource, so it gets the same address handling and
     * retries.
     */
    public Observable<DVRClipShareResponse> shareDVRClip(final String clipId) {
        return callResource(new Func1<DVRService, Observable<DVRClipShareResponse>>() {
            @Override
            public Observable<DVRClipShareResponse> call(DVRService dvrService) {
                return dvrService.shareClip(clipId);
            }
        });
    }

    public Observable<ProgressResponseBody> downloadDVRClip(final String clipId, final ProgressResponseBody.ProgressListener progressListener) {
        return callResource(new Func1<DVRService, Observable<ProgressResponseBody>>() {
            @Override
            public Observable<ProgressResponseBody> call(DVRService dvrService) {
                return dvrService.getClip(clipId).map(new Func1<ResponseBody, ProgressResponseBody>() {
                    @Override
                    public ProgressResponseBody call(ResponseBody responseBody) {
                        return new ProgressResponseBody(responseBody, progressListener);
                    }
                });
            }
        });
    }

    /**
     * Emits the raw thumbnail body, and the caller is left to read and close it.
     */
    public Observable<ResponseBody> getDVRClipThumbnail(final String clipId) {
        return callResource(new Func1<DVRService, Observable<ResponseBody>>() {
            @Override
            public Observable<ResponseBody> call(DVRService dvrService) {
                return dvrService.getClipThumbnail(clipId);
            }
        });
    }

    public Observable<Uri> clipUri(final String clipId) {
        return host().map(new Func1<String, Uri>() {
            @Override
            public Uri call(String s) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .encodedAuthority(s)
                        .appendPath("web")
                        .appendPath("v1")
                        .appendPath("clips")
                        .appendPath(clipId);

                Uri uri = builder.build();

                Timber.d("requesting stream uri for user generated clip: %s", uri);

                return uri;
            }
        });
    }

    /**
     * Must call super so the cached Retrofit services are dropped as well as the stored status.
     */
    @Override
    public void reset() {
        super.reset();
        _dvrStatus = null;
    }
}

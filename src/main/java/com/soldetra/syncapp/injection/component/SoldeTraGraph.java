/*
 * Lists the ten classes whose injected fields the graph can fill, one overload per concrete type.
 */
package com.soldetra.syncapp.injection.component;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.glide.SMDataFetcher;
import com.soldetra.syncapp.service.DVRDownloadService;
import com.soldetra.syncapp.service.SpaceCheckService;
import com.soldetra.syncapp.service.media.MediaService;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.activity.VideoPlayerActivity;
import com.soldetra.syncapp.ui.dvr.DVRClipFragment;
import com.soldetra.syncapp.ui.dvr.DvrPlaybackActivity;
import com.soldetra.syncapp.ui.mediapager.AudioPageFragment;

/**
 * Overloads are chosen by the argument's static type, so a subclass passed in receives only the
 * fields injected for the declared type.
 */
public interface SoldeTraGraph {
    void inject(MainActivity activity);

    void inject(VideoPlayerActivity target);

    void inject(DVRClipFragment fragment);

    void inject(DvrPlaybackActivity activity);

    void inject(AudioPageFragment target);

    void inject(SMDataFetcher dataFetcher);

    void inject(DVRDownloadService service);

    void inject(MediaService target);

    /**
     * The application target is the one the component wires to the user data controller.
     */
    void inject(SyncApplication target);

    void inject(SpaceCheckService spaceCheckService);
}

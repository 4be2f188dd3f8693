/*
 * Exposes the injection graph and, through Initializer.init, the one place that builds it from an
 * AppModule wrapping the application and an SDK module given two false flags and a timeout spec of
 * 25, 10 and 10.
 */
package com.soldetra.syncapp.injection.component;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.injection.module.AppModule;
import com.soldetra.syncapp.injection.module.SMSDKModule;
import com.branetra.smsdk.client.SMOKClientProvider;

public interface SoldeTraComponent extends SoldeTraGraph {

    final class Initializer {
        private Initializer() {
        }

        /**
         * Each call creates a new component with its own cached objects, so calling it twice
         * yields two separate DVR and session instances.
         */
        public static SoldeTraComponent init(SyncApplication app) {
            return DaggerSoldeTraComponent.builder()
                    .appModule(new AppModule(app))
                    .sMSDKModule(new SMSDKModule(
                            false, false,
                            new SMOKClientProvider.ConnectionTimeoutSpec(
                                    25, 10, 10)))
                    .build();
        }


    }
}

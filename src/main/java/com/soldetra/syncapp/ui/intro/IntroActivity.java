/*
 * Entry screen for users without an account. The showUI override records the first launch, then
 * returns false if an account already exists. Otherwise it inflates the intro layout with a custom
 * default font and binds its buttons. Get Started continues through the base class's onNext, and
 * Learn More opens a separate activity.
 */
package com.soldetra.syncapp.ui.intro;

import android.content.Context;
import android.content.Intent;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.restclient.ProvisionEvent;
import com.soldetra.syncapp.backend.restclient.ProvisioningClient;
import com.soldetra.syncapp.ui.activity.LaunchActivity;
import com.soldetra.syncapp.ui.activity.LearnMoreActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IntroActivity extends LaunchActivity {

    private static final String TAG = Log.getLogTag( IntroActivity.class );

    @Override
    protected boolean showUI() {
        boolean result = true;

        // The flag is stored before the first-start event is sent, so this block runs only while
        // the stored flag is still false.
        if (!Settings.get().getHasOpenedBefore()) {
            Settings.get().setHasOpenedBefore(true);
            ProvisioningClient.log(ProvisionEvent.firstStart, null, null, null);
        }

        if ( SMAccountManager.get().hasAccount() ) {
            result = false;
        }
        else {
            // The font config is set before setContentView so that views inflated through the
            // context wrapped in attachBaseContext pick it up.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/IntCircularPTT-Black.ttf").setFontAttrId(R.attr.fontPath).build());
            setContentView(R.layout.activity_intro);
            // Binding must follow setContentView, because the injector looks up the button ids in
            // the inflated layout.
            ButterKnife.inject(this);
        }

        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @OnClick( R.id.welcome_get_started_button )
    public void onGetStartedButtonClicked() {
        onNext();
    }

    @OnClick( R.id.welcome_learn_more_button )
    public void onLearnMoreButtonClicked() {
        Intent intent = new Intent( this, LearnMoreActivity.class );
        startActivity( intent );
    }
}

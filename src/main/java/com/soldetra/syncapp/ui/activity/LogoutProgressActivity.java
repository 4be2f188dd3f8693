package com.soldetra.syncapp.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.soldetra.syncapp.R;

/**
 * Activity displayed while the user logs out; back is ignored.
 */
public class LogoutProgressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout_progress);
    }

    /**
     * Intentionally empty, so back cannot leave this screen while logout runs.
     */
    @Override
    public void onBackPressed() {
    }

}

package com.soldetra.syncapp.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.soldetra.syncapp.R;

/**
 * Explains the app and the storage device to someone who has not signed in yet; back returns to
 * the intro.
 */
public class LearnMoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_more);
    }
}

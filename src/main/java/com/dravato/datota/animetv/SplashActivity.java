/*
 * The launcher. The application has already read the remote-config defaults (MyApplication), so
 * the splash only opens the main screen and closes itself; SettingsFragment restarts the app here
 * after a day/night change.
 */
package com.dravato.datota.animetv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

// Stand-in for Google Sign-In's sign-in screen (not served here): it asks nothing, gives back the stand-in
// Google account's ID token and closes.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_ID_TOKEN = "standin.google.idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, "standin-google-id-token"));
        finish();
    }
}

// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served here): why a player did
// not start. The stand-in player view always starts, so none of these is ever reported.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return true;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("The YouTube service is missing.")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}

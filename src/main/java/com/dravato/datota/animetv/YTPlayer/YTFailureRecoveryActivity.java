package com.dravato.datota.animetv.YTPlayer;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.otakuteam.animevietsub.R;

import unnamed.RemoteConfigKt;

/**
 * Base of the screens with a YouTube player view. When the player can't start, a cause the user
 * can fix shows the service's recovery dialog, any other a toast; coming back from that dialog
 * initializes the player again through the subclass's provider.
 */
public abstract class YTFailureRecoveryActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener {
    private static final int RECOVERY_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            Toast.makeText(this, getString(R.string.youtube_player_error, errorReason), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_REQUEST) {
            getYouTubePlayerProvider().initialize(RemoteConfigKt.getConfigKeyYt(), this);
        }
    }

    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}

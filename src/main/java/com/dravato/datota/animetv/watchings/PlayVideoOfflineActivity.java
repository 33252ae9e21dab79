/*
 * Plays a video full screen with standard media controls, using the link of the MediaItem passed in
 * the "video" extra as the video path. onCreate sets the window flags and layout, finds the view
 * and starts playback, and onResume sends an analytics screen view.
 */
package com.dravato.datota.animetv.watchings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import unnamed.MediaItem;

public class PlayVideoOfflineActivity extends AppCompatActivity {

    private Tracker tracker;
    private VideoView videoView;
    private MediaItem movie;

    public void initVideoView() {
        videoView = findViewById(R.id.video_view);
    }

    /**
     * If there is no MediaItem or setting up playback throws, the same message toast is shown and
     * nothing plays.
     */
    public void playVideo() {
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        try {
            if (movie != null) {
                videoView.setVideoPath(movie.getLink());
                MediaController controller = new MediaController(this);
                videoView.setMediaController(controller);
                videoView.requestFocus();
                videoView.start();
            } else {
                Toast.makeText(this, "Không thể phát video này", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "Không thể phát video này", Toast.LENGTH_SHORT).show();
        }
    }

    public void prepareScreen() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_play_video_offline);

        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The view must be found before playVideo uses it.
        initVideoView();
        playVideo();
        prepareScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("PlayVideoOfflineActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}

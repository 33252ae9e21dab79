package unnamed;

/**
 * Reports taps and long presses on a VideoItem together with an int id.
 */
public interface OnVideoClickListener {
    void onVideoClick(VideoItem video, int id);

    void onVideoLongClick(VideoItem video, int id);
}

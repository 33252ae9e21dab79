package unnamed;

/**
 * Reports taps and long presses on a MediaItem together with an int id.
 */
public interface OnVideoClickListener {
    void onVideoClick(MediaItem video, int id);

    void onVideoLongClick(MediaItem video, int id);
}

package unnamed;

/**
 * Reports the chosen VideoItem and its list position.
 */
public interface OnVideoSelectedListener {
    void onVideoSelected(VideoItem episode, int position);
}

package unnamed;

/**
 * Reports the chosen MediaItem and its list position.
 */
public interface OnVideoSelectedListener {
    void onVideoSelected(MediaItem episode, int position);
}

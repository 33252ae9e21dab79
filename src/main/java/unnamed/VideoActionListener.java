package unnamed;

/**
 * Play and favourite actions on a single VideoItem.
 */
public interface VideoActionListener {
    void onVideoPlay(VideoItem video);
    void onVideoFavorite(VideoItem video);
}

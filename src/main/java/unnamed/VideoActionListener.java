package unnamed;

/**
 * Play and favourite actions on a single MediaItem.
 */
public interface VideoActionListener {
    void onVideoPlay(MediaItem video);
    void onVideoFavorite(MediaItem video);
}

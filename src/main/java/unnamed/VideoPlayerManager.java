/*
 * Holds two static player references, one for a list and one for fullscreen, and picks the active
 * one for callers such as the media player callbacks.
 */
package unnamed;

import cn.jzvd.JZVideoPlayer;

public class VideoPlayerManager
{
    public static JZVideoPlayer listPlayer;
    /**
     * Non-null while a fullscreen player is registered, and it then takes the place of listPlayer
     * in getActivePlayer.
     */
    public static JZVideoPlayer fullscreenPlayer;

    public static JZVideoPlayer getListPlayer()
    {
        return listPlayer;
    }
    public static void setListPlayer(JZVideoPlayer videoPlayer)
    {
        listPlayer = videoPlayer;
    }

    public static JZVideoPlayer getFullscreenPlayer()
    {
        return fullscreenPlayer;
    }
    public static void setFullscreenPlayer(JZVideoPlayer videoPlayer)
    {
        fullscreenPlayer = videoPlayer;
    }

    /**
     * Fullscreen takes precedence; with neither player set the result is null, which callers check
     * before use.
     */
    public static JZVideoPlayer getActivePlayer()
    {
        if (getFullscreenPlayer() != null)
            return getFullscreenPlayer();
        else
            return getListPlayer();
    }

    /**
     * Fullscreen is released first. Each reference is cleared after onCompletion(), so repeated
     * calls skip already-released players.
     */
    public static void releaseAll()
    {
        if (fullscreenPlayer != null)
        {
            fullscreenPlayer.onCompletion();
            fullscreenPlayer = null;
        }
        if (listPlayer != null)
        {
            listPlayer.onCompletion();
            listPlayer = null;
        }
    }

}

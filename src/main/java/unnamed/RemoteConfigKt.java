/*
 * Exposes remote configuration values through static getters, each reading one fixed key from the
 * shared FirebaseRemoteConfig singleton. Any thrown exception becomes a fallback: 0 for longs,
 * false for booleans and null for strings. The class holds no state or cache and needs no call
 * order; every call goes back to the singleton. Results therefore follow whatever config was last
 * activated, since nothing here fetches or activates.
 */
package unnamed;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * All members shown are static, so the class is used without creating an instance.
 */
public class RemoteConfigKt {

    /**
     * getLong does not throw for a missing key but returns the library's static default of 0, so
     * the catch mainly covers getInstance failing, for example before FirebaseApp is initialised;
     * callers cannot tell a remote 0 from either case.
     */
    public static long getLimitTimeShowAd() {
        try {
            return FirebaseRemoteConfig.getInstance().getLong("LIMIT_TIME_SHOW_AD");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null only when the lookup throws; an unset key yields the library's default string
     * instead, so callers treating null as "no value" must handle that other case as well.
     */
    public static String getNotificationApp() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("NOTIFICATION_APP");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern as the ad limit getter, with 0 returned both for an unset key and on failure.
     */
    public static long getLimitTimeInstall() {
        try {
            return FirebaseRemoteConfig.getInstance().getLong("LIMIT_TIME_INSTALL");

        } catch (Exception e) {
            return 0;
        }
    }

    public static String getMovieHot() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("MOVIE_HOT");

        } catch (Exception e) {
            return null;
        }
    }

    public static String getAnime() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIME");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAnimation() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIMATION");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCnAnimation(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CN_ANIMATION");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This key is independent of the numbered CONFIG_DOMAIN keys further down; nothing here
     * relates, orders or falls back between them.
     */
    public static String getDomain(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("DOMAIN");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getNewMovie() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("NEW_MOVIE");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPhimBo() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("PHIM_BO");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPhimLe() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("PHIM_LE");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The result depends only on the key and the activated config, so passing a null activity
     * gives the same result.
     */
    public static String getSearchMovie(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("SEARCH_MOVIE");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getYearOfReleaseMovie() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("YEAR_OF_RELEASE_MOVIE");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the same key as the no-argument getAnimeHotDomain further down, so both overloads
     * return identical values for the same activated config.
     */
    public static String getAnimeHotDomain(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIME_HOT_DOMAIN");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getTopChartMovie(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("TOP_CHART_MOVIE");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("VERSION_NAME");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shares its key with the no-argument getSearchMovieApi further down; both always read the
     * same parameter.
     */
    public static String getSearchMovieApi(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("SEARCH_MOVIE_API");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A separate key from SEARCH_MOVIE_API; the trailing 3 is part of the remote parameter name,
     * not an index used anywhere here.
     */
    public static String getSearchMovieApi3() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("SEARCH_MOVIE_API_3");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getTopAnime() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("TOP_ANIME");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getTopAnimeDomain() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("TOP_ANIME_DOMAIN");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMostPopular() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("MOST_POPULAR");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getRankTopAnime() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("RANK_TOP_ANIME");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAnimeS2() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIME_S2");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAnimeJapanese() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIME_JAPANESE");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAnimeJapaneseDetail() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIME_JAPANESE_DETAIL");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigInfoAnimeVn() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_INFO_ANIME_VN");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigVideo() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_VIDEO");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The key must match the remote parameter name exactly as spelled here; changing it here alone
     * makes this getter read an unset key and return the default.
     */
    public static String getConfigEpisodeAnimeVn() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_EPOSIDE_ANIME_VN");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigAnimeUserLike() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_ANIME_USER_LIKE");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like the other string getters, this returns the raw config text unparsed; any structure
     * inside it is the caller's to interpret.
     */
    public static String getConfigFbChat() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_FB_CHAT");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigNewAnime2() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_NEW_ANIME_2");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigNewAnime3() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_NEW_ANIME_3");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain3() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_3");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigNewAnime4() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_NEW_ANIME_4");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain4() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_4");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigTypeAnime2() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_TYPE_ANIME_2");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAnimeSlider() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIME_SLIDER");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain5() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_5");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A separate parameter from CONFIG_EPOSIDE_ANIME_VN above; the two keys are read independently
     * and never combined here.
     */
    public static String getConfigEpisodeAnivn() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_EPISODE_ANIVN");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigEpisodeBt() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_EPISODE_BT");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigEpisodeVn() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_EPISODE_VN");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigAnimeMovieHot() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_ANIME_MOVIE_HOT");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigAnimeMovieHotDetail() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_ANIME_MOVIE_HOT_DETAIL");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigUserRecommend() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_USER_RECOMMEND");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigVideoHotVg() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_VIDEO_HOT_VG");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Paired by name with CONFIG_VIDEO_HOT_VG above, but each getter reads only its own key, so
     * they can differ or be unset independently.
     */
    public static String getConfigUrlVideoHotVg() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_URL_VIDEO_HOT_VG");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain6() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_6");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain7() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_7");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain8() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain9() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_9");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomainTe() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_TE");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain10() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_10");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigGetItemPlaylist() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_GET_ITEM_PLAYLIST");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returned as fetched, with no caching; each call repeats the singleton lookup.
     */
    public static String getConfigKeyYt() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_KEY_YT");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAnimationYt() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIMATION_YT");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * As with the episode key above, the key text is matched character for character against the
     * remote parameter name.
     */
    public static String getAnimatonYtLink() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIMATON_YT_LINK");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigGetLinkAnimeDefault() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_GET_LINK_ANIME_DEFAULT");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain13() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_13");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigGetVideo4u() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_GET_VIDEO_4U");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigLinkError() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_LINK_ERROR");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigMovieTrailer() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_MOVIE_TRAILER");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigAnime15() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_ANIME_15");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigAnime16() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_ANIME_16");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigAnime17() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_ANIME_17");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigAnime18() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_ANIME_18");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getBoolean on an unset key yields false as the static default, and the catch yields false
     * too, so false covers disabled, unset and failed alike.
     */
    public static boolean isS1Enable() {
        try {
            return FirebaseRemoteConfig.getInstance().getBoolean("S1_ENABLE");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same three-way false as S1_ENABLE; the two flags are read independently.
     */
    public static boolean isS3Enable() {
        try {
            return FirebaseRemoteConfig.getInstance().getBoolean("S3_ENABLE");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same key as the Activity overload above.
     */
    public static String getAnimeHotDomain() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("ANIME_HOT_DOMAIN");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same key as the Activity overload above; keep both in step if the key is ever renamed.
     */
    public static String getSearchMovieApi() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("SEARCH_MOVIE_API");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfigDomain11() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("CONFIG_DOMAIN_11");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getHomeUrl() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("HOME_URL");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returned exactly as stored remotely; this class applies no transformation to it.
     */
    public static String getDecodeKey() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("DECODE_KEY");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the mode as raw text; nothing here checks it against a set of allowed values.
     */
    public static String getOpenMode(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("OPEN_MODE");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like the other Activity getters, the lookup goes only through the singleton and the key.
     */
    public static String getHostApi(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("HOST_API");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWorldCupUrl() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("WORLD_CUP_URL");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call is a fresh singleton lookup, so the returned value changes once a newer config is
     * activated, without anything here being updated.
     */
    public static String getMainUrl(Activity activity) {
        try {
            return FirebaseRemoteConfig.getInstance().getString("MAIN_URL");
        } catch (Exception e) {
            return null;
        }
    }
}

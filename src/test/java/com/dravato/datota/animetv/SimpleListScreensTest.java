/*
 * Feeds the ListScreenRows checks one row for each list screen that reads a single feed or list
 * page, and runs each row as its own Robolectric test. Most rows name the activity class directly.
 * The ListAnimeMovie row instead passes a plain display name and a supplier whose intent comes
 * from opened(AnimeMovieHotActivity.class, "Hanh dong"). The targets include both info_movie
 * detail screens and watchings player screens.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.ListScreenRows.row;

import android.content.Intent;

import com.dravato.datota.animetv.activities.AnimationYTActivity;
import com.dravato.datota.animetv.activities.AnimeLegendActivity;
import com.dravato.datota.animetv.activities.AnimeMovieHotActivity;
import com.dravato.datota.animetv.activities.HotMovieActivity;
import com.dravato.datota.animetv.activities.JapaneseMovieActivity;
import com.dravato.datota.animetv.activities.ListAnimeMovieActivity;
import com.dravato.datota.animetv.activities.MovieTrailerActivity;
import com.dravato.datota.animetv.activities.UserLikeMovieActivity;
import com.dravato.datota.animetv.activities.UserRecommendMovieActivity;
import com.dravato.datota.animetv.activities.VideoHotVGActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeXActivity;
import com.dravato.datota.animetv.info_movie.InfoJapaneseMovieActivity;
import com.dravato.datota.animetv.info_movie.InfoTopMovieActivity;
import com.dravato.datota.animetv.watchings.PlayAnimationYTActivity;
import com.dravato.datota.animetv.watchings.PlayTrailerAnimeActivity;
import com.dravato.datota.animetv.watchings.PlayVideoVGActivity;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * The list screens that read one JSON feed or list page (CategoryList's tiles open them; the home
 * tiles open the legend, trailer, user-recommended and YouTube ones).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SimpleListScreensTest extends ListScreenRows {
    /**
     * The runner calls this with one row's five values, which must arrive in the order rows()
     * builds them.
     */
    public SimpleListScreensTest(String screen, Supplier<Intent> opener, String[] listed, String tapped, Class<?> target) {
        super(screen, opener, listed, tapped, target);
    }

    /**
     * The {0} pattern names each test after its screen value. For the supplier row, that value is
     * the string ListAnimeMovieActivity rather than a class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> rows() {
        // The AnimeMovieHot row expects ListAnimeMovieActivity as its target, and the supplier row
        // then starts that same screen. Together, the two rows cover the path from the group list
        // to a title's detail. HotMovie taps its second title, Hoa Anh, rather than its first.
        return Arrays.asList(
                row(UserRecommendMovieActivity.class, "Ga Tau", "Ga Tau", InfoJapaneseMovieActivity.class),
                row(AnimeLegendActivity.class, "Hoa Anh", "Hoa Anh", InfoTopMovieActivity.class),
                row(UserLikeMovieActivity.class, "Tien Hiep", "Tien Hiep", InfoAnimeXActivity.class),
                row(MovieTrailerActivity.class, "Gioi Thieu,Tho San", "Gioi Thieu", PlayTrailerAnimeActivity.class),
                row(JapaneseMovieActivity.class, "Ga Tau", "Ga Tau", InfoJapaneseMovieActivity.class),
                row(VideoHotVGActivity.class, "Clip Vui", "Clip Vui", PlayVideoVGActivity.class),
                row(AnimationYTActivity.class, "Kenh Hoat", "Kenh Hoat", PlayAnimationYTActivity.class),
                row(AnimeMovieHotActivity.class, "Hanh dong,Anime", "Hanh dong", ListAnimeMovieActivity.class),
                // opened as AnimeMovieHot opens it, with the tapped group
                row("ListAnimeMovieActivity", () -> opened(AnimeMovieHotActivity.class, "Hanh dong"), "Tien Hiep", "Tien Hiep",
                        InfoAnimeXActivity.class),
                // nothing in the app opens it
                row(HotMovieActivity.class, "Kiem Si,Hoa Anh", "Hoa Anh", InfoTopMovieActivity.class));
    }
}

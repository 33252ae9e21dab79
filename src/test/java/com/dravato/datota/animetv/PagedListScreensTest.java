/*
 * Runs the list-screen checks inherited from ListScreenRows once for each row that rows() returns,
 * under Robolectric's parameterized runner. Each row names a paged or tabbed list activity, the
 * titles expected on its first tab, page and server, the one title to tap, and the activity that
 * tap must start. The runner builds one test instance per row through the constructor, which
 * passes all five values on to the superclass unchanged.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.ListScreenRows.row;

import android.content.Intent;

import com.dravato.datota.animetv.activities.AnimationActivity;
import com.dravato.datota.animetv.activities.AnimeNewUpdateActivity;
import com.dravato.datota.animetv.activities.AnimeSeasonActivity;
import com.dravato.datota.animetv.activities.CNAnimationActivity;
import com.dravato.datota.animetv.activities.GenresAnimeActivity;
import com.dravato.datota.animetv.activities.InfoAniVNActivity;
import com.dravato.datota.animetv.activities.PhimBoActivity;
import com.dravato.datota.animetv.activities.PhimLeActivity;
import com.dravato.datota.animetv.activities.SeasonMovieActivity;
import com.dravato.datota.animetv.activities.TopChartActivity;
import com.dravato.datota.animetv.activities.TypeOfAnimeActivity;
import com.dravato.datota.animetv.activities.YearCreateActivity;
import com.dravato.datota.animetv.info_movie.InfoAniSubHdActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeBTActivity;
import com.dravato.datota.animetv.info_movie.InfoMovieActivity;
import com.dravato.datota.animetv.info_movie.InfoTopAnimeActivity;
import com.dravato.datota.animetv.info_movie.InfoTopMovieActivity;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

/** The paged and tabbed list screens, on their first tab, page and server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PagedListScreensTest extends ListScreenRows {
    /**
     * The runner calls this with the five elements of one row, in the order the row holds them, so
     * that order has to match these parameters.
     */
    public PagedListScreensTest(String screen, Supplier<Intent> opener, String[] listed, String tapped, Class<?> target) {
        super(screen, opener, listed, tapped, target);
    }

    /**
     * The {0} pattern names each generated test after its first value, the screen, so a failure
     * report shows which activity broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> rows() {
        // Where a row lists one title, it taps that title. Where it lists several, it usually taps
        // the first, but PhimLe taps its second title, Kiem Si. Several screens lead to the same
        // detail target; for example, both AnimeSeason and TypeOfAnime open InfoTopAnimeActivity.
        return Arrays.asList(
                row(AnimeNewUpdateActivity.class, "Ninja Lua,Kiem Si,Vuong Quoc,Phap Su,Tho San", "Ninja Lua", InfoAnimeBTActivity.class),
                row(GenresAnimeActivity.class, "Hiep Si,Tho San,Kiem Si", "Hiep Si", InfoAniVNActivity.class),
                row(AnimeSeasonActivity.class, "Tho San,Hiep Si", "Tho San", InfoTopAnimeActivity.class),
                row(TopChartActivity.class, "Ninja Lua,Tho San", "Ninja Lua", InfoAnimeBTActivity.class),
                row(SeasonMovieActivity.class, "Hoa Anh", "Hoa Anh", InfoTopMovieActivity.class),
                row(TypeOfAnimeActivity.class, "Tho San", "Tho San", InfoTopAnimeActivity.class),
                row(CNAnimationActivity.class, "Vuong Quoc", "Vuong Quoc", InfoAniSubHdActivity.class),
                row(YearCreateActivity.class, "Kiem Si,Hiep Si", "Kiem Si", InfoMovieActivity.class),
                row(AnimationActivity.class, "Vuong Quoc", "Vuong Quoc", InfoAniSubHdActivity.class),
                row(PhimBoActivity.class, "Ninja Lua,Kiem Si,Tho San", "Ninja Lua", InfoAnimeBTActivity.class),
                row(PhimLeActivity.class, "Ninja Lua,Kiem Si,Tho San", "Kiem Si", InfoMovieActivity.class));
    }
}

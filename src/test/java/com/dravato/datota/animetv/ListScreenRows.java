package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

import standin.SiteServer;

/**
 * The shape every list screen shares: opened as its opener opens it, it lists the catalog's titles
 * of its family through its own loaders, and a tap on a title starts the screen the title's flag
 * names. The rows are in SimpleListScreensTest and PagedListScreensTest.
 */
public abstract class ListScreenRows {
    /** One title of each family the list screens read (genres: the first of GenresAnime); the JSON feeds each name their own. */
    static final String CATALOG = "{'titles':["
            + "{'id':'ah-kiem-si','family':'ah','name':'Kiem Si','genre':'Hanh dong','feeds':['hot']},"
            + "{'id':'ta-tho-san','family':'ta','name':'Tho San','feeds':['trailer']},"
            + "{'id':'tc-hoa-anh','family':'tc','name':'Hoa Anh','feeds':['legend','hot']},"
            + "{'id':'bt-ninja-lua','family':'bt','name':'Ninja Lua'},"
            + "{'id':'anv-hiep-si','family':'anv','name':'Hiep Si','genre':'Action'},"
            + "{'id':'sh-vuong-quoc','family':'sh','name':'Vuong Quoc'},"
            + "{'id':'m4-phap-su','family':'m4','name':'Phap Su'},"
            + "{'id':'ax-tien-hiep','family':'ax','name':'Tien Hiep','genre':'Hanh dong','feeds':['like']},"
            + "{'id':'jp-ga-tau','family':'jp','name':'Ga Tau','feeds':['recommend']},"
            + "{'id':'vg-clip-vui','family':'vg','name':'Clip Vui'},"
            + "{'id':'tr-gioi-thieu','family':'tr','name':'Gioi Thieu','feeds':['trailer']},"
            + "{'id':'yt-kenh-hoat','family':'yt','name':'Kenh Hoat'}]}";

    private final Supplier<Intent> opener;
    private final String[] listed;
    private final String tapped;
    private final Class<?> target;
    private SiteServer site;

    /** Opens the screen with the opener's intent; `listed` must show, a tap on `tapped` starts `target`. */
    ListScreenRows(String screen, Supplier<Intent> opener, String[] listed, String tapped, Class<?> target) {
        this.opener = opener;
        this.listed = listed;
        this.tapped = tapped;
        this.target = target;
    }

    static Object[] row(Class<? extends Activity> screen, String listed, String tapped, Class<?> target) {
        return row(screen.getSimpleName(), () -> new Intent(RuntimeEnvironment.getApplication(), screen), listed, tapped, target);
    }

    static Object[] row(String screen, Supplier<Intent> opener, String listed, String tapped, Class<?> target) {
        return new Object[]{screen, opener, listed.split(","), tapped, target};
    }

    @Before
    public void startSite() throws Exception {
        site = SiteTestSupport.startSite(CATALOG);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void listsTheFamilysTitlesAndATapOpensTheFlagsScreen() throws Exception {
        Intent intent = opener.get();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (String name : listed) {
            waitFor(() -> shownTexts(activity.getWindow().getDecorView()).contains(name));
        }
        Intent next = tapTitle(activity, tapped);
        assertEquals(target.getName(), next.getComponent().getClassName());
    }

    /** Opens a screen and taps a title in it; gives the intent that the tap started. */
    static Intent opened(Class<? extends Activity> screen, String title) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        waitFor(() -> shownTexts(activity.getWindow().getDecorView()).contains(title));
        return tapTitle(activity, title);
    }

    /** Clicks the list row that shows the title (its clickable view) and gives the started intent. */
    static Intent tapTitle(Activity activity, String title) {
        clickRow(activity.getWindow().getDecorView(), title);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the tap on " + title + " started nothing", next);
        return next;
    }

    /** Clicks the clickable view of the list row under `root` that shows the text. */
    static void clickRow(View root, String text) {
        View row = rowOf(root, text);
        assertNotNull("no row shows " + text, row);
        clickable(row).performClick();
    }

    private static View rowOf(View view, String title) {
        if (view.getParent() instanceof RecyclerView && view.getVisibility() == View.VISIBLE
                && shownTexts(view).contains(title)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.SiteServer;

/**
 * The start: the launcher opens the main screen with its four tabs, whose home tab loads the
 * stand-in site's catalog. It prints what the main screen shows, so it is also the README's start
 * command (with the catalog of stubs/standin).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SiteServer site;

    @Before
    public void startSite() throws Exception {
        SiteTestSupport.installPicasso();
        SiteTestSupport.trackTasks();
        site = SiteServer.start(SiteServer.DEFAULT_PORT, new File("stubs/standin/catalog.json"));
    }

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void launcherOpensTheMainScreenWithFourTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.vpMain);
        assertEquals(4, pager.getAdapter().getCount());
        RecyclerView grid = main.findViewById(R.id.rvVideoNew);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);

        System.out.println("=== main screen ===\n" + shownTexts(main.getWindow().getDecorView()));
    }
}

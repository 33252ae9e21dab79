package com.dravato.datota.animetv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.SiteServer;

/**
 * What the job tests share: the stand-in site on the port the remote-config defaults name, and
 * waiting for the app's AsyncTasks, which run on real threads and report on the main looper.
 */
public final class SiteTestSupport {
    private SiteTestSupport() {
    }

    /** The app's AsyncTasks from their submission until their background part has ended. */
    private static final AtomicInteger BUSY = new AtomicInteger();

    /** The pool the app hands its tasks to, counting them in BUSY before they reach a thread. */
    private static final Executor COUNTED_POOL = task -> {
        BUSY.incrementAndGet();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                BUSY.decrementAndGet();
            }
        });
    };

    /** Makes the app's AsyncTasks countable for waitFor; Robolectric undoes it after each test. */
    public static void trackTasks() {
        ShadowPausedAsyncTask.overrideExecutor(COUNTED_POOL);
    }

    /**
     * Starts the stand-in site with a catalog given as JSON (see stubs/standin/SiteServer; single
     * quotes stand for double ones), and Picasso's provider, which Robolectric creates only on use.
     */
    public static SiteServer startSite(String catalogJson) throws Exception {
        installPicasso();
        trackTasks();
        return SiteServer.start(SiteServer.DEFAULT_PORT, catalogJson.replace('\'', '"'));
    }

    public static void installPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Runs the main looper until the condition holds while no AsyncTask is at work (the app's loaders
     * fill their adapters' lists on the background threads, so views are only looked at between
     * loads); fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        assertTrue("call trackTasks (or startSite) before the app starts its tasks",
                ReflectionHelpers.getStaticField(ShadowPausedAsyncTask.class, "executorOverride") == COUNTED_POOL);
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (BUSY.get() == 0) {
                // the tasks' results, posted to the main looper, are taken in before looking
                shadowOf(Looper.getMainLooper()).idle();
                if (BUSY.get() == 0 && condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews under a view, one per line. */
    public static String shownTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A mail client on the device, so a message/rfc822 intent resolves. */
    public static void mailAppInstalled() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
    }
}

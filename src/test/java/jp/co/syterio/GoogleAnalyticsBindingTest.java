/*
 * Checks GoogleAnalyticsBinding under Robolectric by reading the hits that Tracker logs under its
 * tag. Each test starts the Unity activity, initializes the binding and adds trackers, then calls
 * the binding as Unity would and compares the logged hit strings in order. After each test,
 * restore puts back the default uncaught-exception handler and turns the debug log off. Both are
 * needed because starting the binding installs a crash handler and the debug flag is static state
 * shared across tests.
 */
package jp.co.syterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static testsupport.Host.logs;

import android.content.Intent;
import android.net.Uri;

import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.syterio.player.LKUnityPlayerNativeActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsBindingTest {

    /**
     * Captured when the test instance is created, before any test replaces it, so restore can undo
     * both the test's own handler and the one the binding installs.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        GoogleAnalyticsBinding.setDebuggingLog(false);
    }

    /** Starts the Unity activity with that intent, then initializes analytics with those trackers. */
    private static LKUnityPlayerNativeActivity start(Intent intent, String... trackers) {
        // setup drives the activity through create, start and resume, so the activity exists
        // before initialize runs.
        LKUnityPlayerNativeActivity activity = Robolectric.buildActivity(LKUnityPlayerNativeActivity.class, intent).setup().get();
        GoogleAnalyticsBinding.initialize();
        for (String tracker : trackers) {
            GoogleAnalyticsBinding.addTracker(tracker);
        }
        return activity;
    }

    private static List<String> hits() {
        return logs(Tracker.TAG);
    }

    @Test
    public void firstTrackerReportsCrashesThenHandsThemOn() {
        List<Throwable> handed = new ArrayList<>();
        // Installed before start, so the binding's crash reporter finds this handler already in
        // place and hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        start(new Intent(), "UA-crash-1", "UA-crash-2");

        Throwable crash = new IllegalStateException("boom");
        // Calls whichever handler is the default now, which after start is the binding's, on the
        // test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // Only the first tracker sends the exception hit. The description holds the exception's
        // simple class name and the thread name. The crash then reaches the earlier handler
        // exactly once.
        assertEquals(List.of("hit {&tid=UA-crash-1, &t=exception, &exd=IllegalStateException (@"
                + Thread.currentThread().getName() + "), &exf=1}"), hits());
        assertEquals(List.of(crash), handed);
    }

    @Test
    public void screenNameGoesToEveryTracker() {
        start(new Intent(), "UA-screen-1", "UA-screen-2");
        GoogleAnalyticsBinding.sendScreenName("Title");
        assertEquals(List.of("hit {&tid=UA-screen-1, &cd=Title, &t=appview}",
                "hit {&tid=UA-screen-2, &cd=Title, &t=appview}"), hits());
    }

    @Test
    public void eventFillsMissingFields() {
        start(new Intent(), "UA-event-1", "UA-event-2");
        // Null category, action and label become ui_action, action and label, while the value 5 is
        // kept. Each call produces one hit per tracker, in the order the trackers were added.
        GoogleAnalyticsBinding.sendEvent(null, null, null, 5);
        GoogleAnalyticsBinding.sendEvent("battle", "win", "stage-3", 1);
        assertEquals(List.of("hit {&tid=UA-event-1, &t=event, &ec=ui_action, &ea=action, &el=label, &ev=5}",
                "hit {&tid=UA-event-2, &t=event, &ec=ui_action, &ea=action, &el=label, &ev=5}",
                "hit {&tid=UA-event-1, &t=event, &ec=battle, &ea=win, &el=stage-3, &ev=1}",
                "hit {&tid=UA-event-2, &t=event, &ec=battle, &ea=win, &el=stage-3, &ev=1}"), hits());
    }

    @Test
    public void intentReferrerIsSentOncePerUri() {
        LKUnityPlayerNativeActivity activity = start(new Intent().setData(
                Uri.parse("http://game.example/?utm_source=news&utm_medium=email&utm_campaign=spring")), "UA-ref");
        // A second call for the same URI sends nothing.
        GoogleAnalyticsBinding.sendIntentReferrer();
        GoogleAnalyticsBinding.sendIntentReferrer();
        // A new intent whose URI has no campaign parameters: its host becomes the source and
        // referral becomes the medium.
        activity.setIntent(new Intent().setData(Uri.parse("http://partner.example/page")));
        GoogleAnalyticsBinding.sendIntentReferrer();

        // In the first hit, utm_source, utm_medium and utm_campaign appear as cs, cm and cn.
        assertEquals(List.of("hit {&tid=UA-ref, &t=appview, &cs=news, &cm=email, &cn=spring}",
                "hit {&tid=UA-ref, &t=appview, &cm=referral, &cs=partner.example}"), hits());
    }

    @Test
    public void sessionMarkGoesOutWithTheNextHit() {
        start(new Intent(), "UA-session");
        // sessionOpen sends nothing by itself; it marks the next hit with sc=start. sessionClose
        // likewise marks the following hit with sc=end.
        GoogleAnalyticsBinding.sessionOpen();
        assertEquals(List.of(), hits());
        GoogleAnalyticsBinding.sendEvent("a", "b", "c", 0);
        GoogleAnalyticsBinding.sessionClose();
        GoogleAnalyticsBinding.sendEvent("a", "b", "c", 0);
        assertEquals(List.of("hit {&tid=UA-session, &sc=start, &t=event, &ec=a, &ea=b, &el=c, &ev=0}",
                "hit {&tid=UA-session, &sc=end, &t=event, &ec=a, &ea=b, &el=c, &ev=0}"), hits());
    }

    @Test
    public void debuggingLogFollowsItsFlag() {
        start(new Intent(), "UA-debug");
        GoogleAnalyticsBinding.setDebuggingLog(true);
        GoogleAnalyticsBinding.sendScreenName("On");
        // Debug lines go under the Unity tag in the form Analytics:method:argument.
        assertEquals(List.of("Analytics:sendScreenName:On"), logs("Unity"));
        // Clears the earlier logs so that the second check sees only what was logged with the flag
        // off.
        ShadowLog.clear();
        GoogleAnalyticsBinding.setDebuggingLog(false);
        GoogleAnalyticsBinding.sendScreenName("Off");
        assertEquals(List.of(), logs("Unity"));
    }
}

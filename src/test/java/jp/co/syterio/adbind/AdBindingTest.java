/*
 * Checks the AdMob, Amazon and Samsung banner bindings against the activity's content view under
 * Robolectric. Each initialize adds a frame over the content, and start loads an ad once the main
 * looper idles. pause hides the frame. release, called from another thread as Unity does, removes
 * the banner and its frame once the UI thread runs. Assertions read the Unity messages and the Ads
 * log that the ad views write.
 */
package jp.co.syterio.adbind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static testsupport.Host.idle;
import static testsupport.Host.logs;
import static testsupport.Host.unityMessages;

import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdSize;

import java.util.List;

import jp.co.syterio.player.LKUnityPlayerNativeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdBindingTest {

    private ActivityController<LKUnityPlayerNativeActivity> controller;
    /**
     * The activity's content view. The bindings add their frames here, so its last child is always
     * the newest frame.
     */
    private ViewGroup content;

    @Before
    public void startActivity() {
        controller = Robolectric.buildActivity(LKUnityPlayerNativeActivity.class).setup();
        content = controller.get().findViewById(android.R.id.content);
    }

    /** The frame that the last initialize added over the content. */
    private ViewGroup frame() {
        // Relies on initialize adding its frame as the last child of content.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** Calls the binding from a thread of its own, as Unity does, then runs what it posted to the UI thread. */
    private static void fromUnityThread(Runnable call) throws Exception {
        // A one-element array lets the lambda hand back what it threw. join makes the value
        // visible once the thread has ended.
        Throwable[] thrown = new Throwable[1];
        Thread unity = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        unity.start();
        unity.join();
        // idle after join runs what the call posted to the UI thread. Anything thrown fails the
        // test as an AssertionError whose cause is the original.
        idle();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    @Test
    public void activityLifecycleReachesTheAdmobBanner() {
        // The activity's creation has already recorded it in AdBindObjects.
        assertSame(controller.get(), AdBindObjects.currentActivity);
        AdmobBinding admob = new AdmobBinding();
        admob.initialize("unit-1", 320, 50);
        ViewGroup frame = frame();
        ShadowLog.clear();

        // Each lifecycle step reaches the AdMob banner through AdBindObjects: pause, resume,
        // pause, then destroy, which also removes the banner and its frame. stop adds no log
        // entry.
        controller.pause().resume().pause().stop().destroy();

        assertEquals(List.of("AdView.pause unit-1", "AdView.resume unit-1", "AdView.pause unit-1",
                "AdView.destroy unit-1"), logs("Ads"));
        assertEquals(0, frame.getChildCount());
        assertEquals(-1, content.indexOfChild(frame));
    }

    @Test
    public void admobBannerLoadsOnceMoreAfterItsFirstAdAndFollowsItsUnit() throws Exception {
        AdmobBinding admob = new AdmobBinding();
        // The Unity object is set first, so the onInitialized sent by the second initialize
        // reaches Unity.
        admob.initialize("Banner", null);
        admob.initialize("unit-1", 320, 50);
        ViewGroup frame = frame();
        assertEquals(List.of("Banner.onInitialized()"), unityMessages());

        admob.start();
        idle();
        assertEquals(View.VISIBLE, frame.getVisibility());
        // After its first ad the banner loads once more, hence two onAdLoaded messages and two
        // loadAd lines.
        assertEquals(List.of("Banner.onInitialized()", "Banner.onAdLoaded()", "Banner.onAdLoaded()"), unityMessages());
        assertEquals(List.of("AdView.loadAd unit-1", "AdView.loadAd unit-1"), logs("Ads"));

        View first = frame.getChildAt(0);
        // Changing the unit replaces the banner view inside the same frame rather than adding a
        // second one.
        admob.setunitid("unit-2");
        assertEquals(1, frame.getChildCount());
        assertNotSame(first, frame.getChildAt(0));

        admob.pause();
        assertEquals(View.GONE, frame.getVisibility());
        fromUnityThread(admob::release);
        assertEquals(0, frame.getChildCount());
        assertEquals(-1, content.indexOfChild(frame));
        // The entries after the two loads: setunitid destroys the unit-1 view, pause pauses the
        // unit-2 view, and release destroys it.
        assertEquals(List.of("AdView.destroy unit-1", "AdView.pause unit-2", "AdView.destroy unit-2"),
                logs("Ads").subList(2, 5));
    }

    @Test
    public void admobBannerWithAnEmptyUnitFailsToLoad() {
        AdmobBinding admob = new AdmobBinding();
        admob.initialize("Banner", null);
        // An empty unit id still builds the banner; the load fails and the error name reaches
        // Unity.
        admob.initialize("", 320, 50);
        admob.start();
        idle();
        assertEquals(List.of("Banner.onInitialized()", "Banner.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST)"),
                unityMessages());
    }

    @Test
    public void amazonBannerPicksItsSizeLoadsAndCollapses() throws Exception {
        AmazonAdBinding amazon = new AmazonAdBinding();
        amazon.initialize("Amazon", null);
        // A request for 728 by 90 picks the matching fixed size.
        amazon.initialize("app-key", 728, 90, -1, -1);
        ViewGroup frame = frame();
        assertSame(AdSize.SIZE_728x90, ((AdLayout) frame.getChildAt(0)).getAdSize());

        amazon.start();
        idle();
        // Pausing the Amazon banner collapses the ad and hides the frame.
        amazon.pause();
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(List.of("Amazon.onInitialized()", "Amazon.onAdLoaded()"), unityMessages());
        assertEquals(List.of("AdLayout.loadAd", "AdLayout.collapseAd"), logs("Ads"));
        fromUnityThread(amazon::release);
        assertEquals(-1, content.indexOfChild(frame));

        // A fresh binding adds a new frame. A size with no match, 320 by 100, falls back to
        // SIZE_AUTO.
        new AmazonAdBinding().initialize("app-key", 320, 100, -1, -1);
        assertSame(AdSize.SIZE_AUTO, ((AdLayout) frame().getChildAt(0)).getAdSize());
    }

    @Test
    public void amazonBannerWithAnEmptyAppKeyAddsNothing() {
        AmazonAdBinding amazon = new AmazonAdBinding();
        amazon.initialize("Amazon", null);
        // An empty app key stops initialize before any frame is added, and no onInitialized is
        // sent.
        amazon.initialize("", 320, 50, -1, -1);
        assertEquals(0, content.getChildCount());
        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void samsungBannerLoadsPausesAndReleases() throws Exception {
        SamsungAdBinding samsung = new SamsungAdBinding();
        samsung.initialize("Samsung", null);
        samsung.initialize("inventory-1", -1, -1);
        ViewGroup frame = frame();

        samsung.start();
        idle();
        samsung.pause();
        assertEquals(View.GONE, frame.getVisibility());
        fromUnityThread(samsung::release);
        assertEquals(0, frame.getChildCount());
        assertEquals(-1, content.indexOfChild(frame));
        assertEquals(List.of("Samsung.onInitialized()", "Samsung.onAdLoaded()"), unityMessages());
        // stopAd is logged twice, once by pause and once by release.
        assertEquals(List.of("AdHubView.startAd inventory-1", "AdHubView.stopAd inventory-1",
                "AdHubView.stopAd inventory-1"), logs("Ads"));
    }

    @Test
    public void samsungBannerWithAnEmptyIdReportsTheFailure() {
        SamsungAdBinding samsung = new SamsungAdBinding();
        samsung.initialize("Samsung", null);
        // An empty inventory id fails on start, and the exception's toString reaches Unity as the
        // failure.
        samsung.initialize("", -1, -1);
        samsung.start();
        idle();
        assertEquals(List.of("Samsung.onInitialized()",
                "Samsung.onAdFailedToLoad(java.lang.IllegalArgumentException: No inventory id)"), unityMessages());
    }
}

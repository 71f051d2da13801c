/*
 * Helpers shared by the Robolectric tests. One CouponServer is created lazily and kept for the
 * whole run, and the Elvavio SDK's static init_done flag and coupon set are reset by reflection.
 * activateCouponSdk starts the Unity player activity, activates the SDK in development mode and
 * waits for its "init done" log line. Waiting is done by await, which idles the main looper and
 * polls a condition while background threads work. Tests usually call activateCouponSdk, then
 * loadedCoupon, then read private coupon fields with coupon().
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import couponserver.CouponServer;
import jp.co.syterio.player.LKUnityPlayerNativeActivity;
import jp.ne.elvavio.sdk.Elvavio;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the logs that stand-ins write, waiting on the main looper, the coupon server. */
public final class Host {

    /**
     * Held for every test in the run, so its records build up and are looked up by coupon uuid.
     */
    private static CouponServer server;

    /** The coupon server replacement on 127.0.0.1:2929, started once for all tests. */
    public static synchronized CouponServer couponServer() throws Exception {
        // synchronized plus this null check guarantee that only one server is created.
        if (server == null) {
            server = new CouponServer(CouponServer.PORT);
        }
        return server;
    }

    public static List<String> logs(String tag) {
        // Gives the message texts logged under that tag, in log order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Messages that the plug-in sent to Unity, as "object.method(message)". */
    public static List<String> unityMessages() {
        return logs(UnityPlayer.TAG);
    }

    /** Runs the main looper until the condition holds, while background work goes on; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before each check runs the main-looper tasks posted so far, so a condition
            // already met returns without sleeping.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            try {
                // Sleeping 10 ms between checks lets background threads progress, so the loop runs
                // about 1000 times at most.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        // Runs only tasks that are due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installPackage(String name) {
        // A PackageInfo with only the name is enough for the package manager to report the package
        // as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static Intent nextStartedService() {
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Forgets the coupon SDK's activation and coupon pool, which outlive a test in its static
     * fields, once the background work that earlier tests left has run.
     */
    public static void resetCouponSdk() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch opens only after
        // tasks queued earlier have finished. When the 10 s wait runs out, the reset goes ahead
        // anyway.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        // With init_done false, the next activate runs in full again.
        field(Elvavio.class, "init_done").set(null, false);
        ((java.util.Set<?>) field(Elvavio.class, "coupons").get(null)).clear();
    }

    /**
     * Starts the Unity activity and activates the coupon SDK afresh in development mode against
     * the coupon server replacement; returns once activation has completed.
     */
    public static Activity activateCouponSdk(String appId, String orientation) throws Exception {
        couponServer();
        resetCouponSdk();
        Activity activity = Robolectric.setupActivity(LKUnityPlayerNativeActivity.class);
        Elvavio.activate(activity, "company-1", appId, false, orientation);
        // Waits until the SDK logs that activation has finished.
        await(() -> logs(Elvavio.TAG).contains("init done"));
        return activity;
    }

    /** Waits for the coupon pool to hold a coupon with its image, and returns it. */
    public static Elvavio.Coupon loadedCoupon() {
        // Waits until the coupon's image has loaded as well as the coupon being pooled.
        await(() -> Elvavio.take() != null && Elvavio.take().hasDrawableLoaded());
        return Elvavio.take();
    }

    /** A private field of a coupon, such as its uuid or code. */
    public static String coupon(Elvavio.Coupon c, String name) throws Exception {
        // The named field must be a String field declared on Coupon itself, or the read throws.
        return (String) field(Elvavio.Coupon.class, name).get(c);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, not inherited ones, and setAccessible
        // opens private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

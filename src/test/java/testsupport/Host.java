package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import couponserver.CouponServer;
import jp.ne.elvavio.sdk.Elvavio;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the logs that stand-ins write, waiting on the main looper, the coupon server. */
public final class Host {

    private static CouponServer server;

    /** The coupon server replacement on 127.0.0.1:2929, started once for all tests. */
    public static synchronized CouponServer couponServer() throws Exception {
        if (server == null) {
            server = new CouponServer(CouponServer.PORT);
        }
        return server;
    }

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Messages that the plug-in sent to Unity, as "object.method(message)". */
    public static List<String> unityMessages() {
        return logs(UnityPlayer.TAG);
    }

    /** Runs the main looper until the condition holds, while background work goes on; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static Intent nextStartedService() {
        return shadowOf(app()).getNextStartedService();
    }

    /** Forgets the coupon SDK's activation and coupon pool, which outlive a test in its static fields. */
    public static void resetCouponSdk() throws Exception {
        field(Elvavio.class, "init_done").set(null, false);
        ((java.util.Set<?>) field(Elvavio.class, "coupons").get(null)).clear();
    }

    /** A private field of a coupon, such as its uuid or code. */
    public static String coupon(Elvavio.Coupon c, String name) throws Exception {
        return (String) field(Elvavio.Coupon.class, name).get(c);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

/*
 * Checks the Elvavio coupon SDK end to end against the CouponServer: activation and preloading,
 * the network-country gate, fetching and releasing from the pool, impressions, and sending a
 * coupon by email or to the wallet app. Each test first resets the SDK's static state through
 * Host, so results from earlier tests do not leak in. Coupon fields are read by reflection and
 * matched with what the server recorded under the same uuid. walletBroadcastCarries is shared with
 * CouponActivityTest for checking the sticky wallet broadcast.
 */
package jp.ne.elvavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.activateCouponSdk;
import static testsupport.Host.app;
import static testsupport.Host.await;
import static testsupport.Host.coupon;
import static testsupport.Host.couponServer;
import static testsupport.Host.installPackage;
import static testsupport.Host.loadedCoupon;
import static testsupport.Host.logs;
import static testsupport.Host.resetCouponSdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import couponserver.CouponServer;
import jp.co.syterio.elvavio.ElvaVioBinding;
import jp.co.syterio.player.LKUnityPlayerNativeActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElvavioTest {

    /** True when the sticky wallet broadcast carries that coupon's uuid and code under one index. */
    static boolean walletBroadcastCarries(Elvavio.Coupon c) throws Exception {
        // Passing a null receiver only returns the current sticky intent for that action, or null
        // when none was sent.
        Intent sticky = app().registerReceiver(null, new IntentFilter("jp.ne.elvavio.intent.BIND_COUPON"));
        // Extras are indexed as uuid0/code0, uuid1/code1 and so on, and indices 0 to 51 are
        // scanned. A coupon stored at index 1 matches only when both uuid1 and code1 equal its
        // fields. A missing broadcast gives false at once.
        for (int n = 0; sticky != null && n <= 51; n++) {
            if (coupon(c, "uuid").equals(sticky.getStringExtra("uuid" + n))
                    && coupon(c, "code").equals(sticky.getStringExtra("code" + n))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void activationPreloadsOneCoupon() throws Exception {
        CouponServer server = couponServer();
        resetCouponSdk();
        Activity activity = Robolectric.setupActivity(LKUnityPlayerNativeActivity.class);
        // The final false skips the production network-country check that
        // productionServesOnlyJapaneseNetworks turns on with true.
        ElvaVioBinding.Initialize(activity, "company-1", "app-1", false);
        // Loading runs in the background, so the pool is still empty right after Initialize
        // returns.
        assertNull(Elvavio.take());

        Elvavio.Coupon c = loadedCoupon();
        assertEquals(1, Elvavio.countImages());
        // The server keeps the request JSON by coupon uuid: uaid carries the app id, myid the
        // company id and a 300 s lifetime. The orientation is landscape although Initialize was
        // given none.
        JSONObject asked = server.takeRequest(coupon(c, "uuid"));
        assertEquals("app-1", asked.getString("uaid"));
        assertEquals("company-1", asked.getString("myid"));
        assertEquals("landscape", asked.getString("orientation"));
        assertEquals(300, asked.getInt("lifetime"));
        assertTrue(coupon(c, "code").startsWith("CODE-"));
    }

    @Test
    public void productionServesOnlyJapaneseNetworks() throws Exception {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The check accepts case variants and the three-letter, language and full-name forms
        // alike.
        for (String country : new String[] { "jp", "JP", "jpn", "ja", "japan" }) {
            shadowOf(tm).setNetworkCountryIso(country);
            assertTrue(country, CountryDetection.isWakuCompatible(app()));
        }
        // An unknown country counts as not served.
        shadowOf(tm).setNetworkCountryIso(null);
        assertFalse(CountryDetection.isWakuCompatible(app()));

        resetCouponSdk();
        shadowOf(tm).setNetworkCountryIso("us");
        // true selects production mode, and with the "us" country the SDK only logs the refusal
        // and pools nothing.
        Elvavio.activate(Robolectric.setupActivity(LKUnityPlayerNativeActivity.class), "company-1", "app-1", true, "landscape");
        assertTrue(logs(Elvavio.TAG).contains(
                "This device is not running on a network served by WAKU WAKU. The SDK will not serve coupons."));
        assertNull(Elvavio.take());
    }

    @Test
    public void fetchAddsCouponsAndAwaitFetchAndTakeWaitsForOne() throws Exception {
        activateCouponSdk("app-1", "landscape");
        loadedCoupon();
        // The one preloaded coupon plus two fetched gives the count of 3.
        Elvavio.fetch(2);
        await(() -> Elvavio.countImages() == 3);

        // This stops the release of the last coupon from fetching a new one, so the pool can run
        // dry.
        Elvavio.whenNoCouponLeftDoNothing();
        for (int i = 0; i < 3; i++) {
            Elvavio.release(Elvavio.take());
        }
        assertNull(Elvavio.take());
        // Fetches one coupon and waits at most 5 s to take it.
        assertNotNull(Elvavio.Helpers.awaitFetchAndTake(5, TimeUnit.SECONDS, 1));
    }

    @Test
    public void appWithoutCouponsGetsNone() throws Exception {
        // The server answers this app id with no coupon, which the SDK logs.
        couponServer().noCouponsFor("app-empty");
        activateCouponSdk("app-empty", "landscape");
        await(() -> logs(Elvavio.TAG).contains("No coupon available at this time."));
        assertNull(Elvavio.take());
    }

    @Test
    public void releasingTheLastCouponFetchesAnother() throws Exception {
        activateCouponSdk("app-1", "landscape");
        Elvavio.Coupon first = loadedCoupon();
        // Releasing the only coupon fetches a replacement with a different uuid.
        Elvavio.release(first);
        Elvavio.Coupon next = loadedCoupon();
        assertNotEquals(coupon(first, "uuid"), coupon(next, "uuid"));

        CountDownLatch called = new CountDownLatch(1);
        // A callback given here runs instead of a refetch when the last coupon is released, so the
        // pool then stays empty.
        Elvavio.whenNoCouponLeft(called::countDown);
        Elvavio.release(next);
        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertNull(Elvavio.take());
    }

    @Test
    public void showingACouponRegistersItsImpressions() throws Exception {
        CouponServer server = couponServer();
        activateCouponSdk("app-1", "landscape");
        Elvavio.Coupon c = loadedCoupon();
        String uuid = coupon(c, "uuid");
        assertNotNull(c.getDrawable());
        // Each getDrawable call counts as one impression, so two calls must reach a server count
        // of 2.
        assertNotNull(c.getDrawable());
        await(() -> server.impressions(uuid) == 2);
    }

    @Test
    public void emailIsStoredAndCouponsAreBoundToIt() throws Exception {
        CouponServer server = couponServer();
        activateCouponSdk("app-1", "landscape");
        assertFalse(Elvavio.hasEmail());
        Elvavio.setEmail("player@example.com");
        // The email outlives reactivation, since resetCouponSdk clears only the init flag and the
        // coupon set.
        activateCouponSdk("app-1", "landscape");
        assertEquals("player@example.com", Elvavio.getEmail());
        assertTrue(Elvavio.hasEmail());

        Elvavio.whenNoCouponLeftDoNothing();
        Elvavio.Coupon c = loadedCoupon();
        String uuid = coupon(c, "uuid");
        // A successful send removes the coupon from the pool, and the do-nothing handler keeps it
        // empty.
        assertTrue(c.toEmail());
        assertNull(Elvavio.take());
        await(() -> server.bind(uuid) != null);
        JSONObject bind = server.bind(uuid);
        // The bind record has type email, the address as uid, the app id as gid and the coupon's
        // own code.
        assertEquals("email", bind.getString("type"));
        assertEquals("player@example.com", bind.getString("uid"));
        assertEquals("app-1", bind.getString("gid"));
        assertEquals(coupon(c, "code"), bind.getString("code"));

        // After an empty address is stored, toEmail throws, as when no email was set.
        Elvavio.setEmail("");
        assertThrows(Elvavio.NoEmailProvidedException.class, () -> c.toEmail());
    }

    @Test
    public void walletGetsTheCouponOnceInstalled() throws Exception {
        CouponServer server = couponServer();
        activateCouponSdk("app-1", "landscape");
        Elvavio.Coupon c = loadedCoupon();
        // Without the wallet package, toWallet throws, and installWallet opens the market page of
        // that package.
        assertThrows(Elvavio.NoWalletInstalledException.class, () -> c.toWallet());
        Elvavio.installWallet();
        assertEquals("market://details?id=jp.ne.elvavio.wallet",
                shadowOf(app()).getNextStartedActivity().getDataString());

        installPackage("jp.ne.elvavio.wallet");
        Elvavio.whenNoCouponLeftDoNothing();
        assertTrue(c.toWallet());
        // Sending to the wallet asks the server for 604800 s, that is 60 × 60 × 24 × 7, one week.
        assertEquals(60 * 60 * 24 * 7, server.takeRequest(coupon(c, "uuid")).getInt("lifetime"));
        assertNull(Elvavio.take());
        assertTrue(walletBroadcastCarries(c));

        Elvavio.fetch(1);
        Elvavio.Coupon other = loadedCoupon();
        // The second coupon is added to the sticky broadcast beside the first, and its n extra
        // counts both, 2.
        Elvavio.installWalletWithCoupon(other);
        assertTrue(walletBroadcastCarries(other));
        assertTrue(walletBroadcastCarries(c));
        assertEquals(2, app().registerReceiver(null, new IntentFilter("jp.ne.elvavio.intent.BIND_COUPON")).getIntExtra("n", 0));
    }

    @Test
    public void couponLifetimeIsExtendedWhenItRunsOut() throws Exception {
        CouponServer server = couponServer();
        activateCouponSdk("app-1", "landscape");
        // fetch_coupon is private and static, so it is invoked by reflection with a null receiver,
        // a uuid and a lifetime in seconds.
        Method fetchCoupon = Elvavio.class.getDeclaredMethod("fetch_coupon", String.class, int.class);
        fetchCoupon.setAccessible(true);
        // 16 s from the server leave 1 s once the SDK has taken its 15 s margin off.
        Elvavio.Coupon c = (Elvavio.Coupon) fetchCoupon.invoke(null, "short-lived", 16);
        // The request recorded for short-lived asks again for its 16 s once the coupon is made
        // available.
        await(() -> logs(Elvavio.TAG).contains("Marking coupon as available: short-lived"));
        assertEquals(16, server.takeRequest("short-lived").getInt("lifetime"));
        Elvavio.release(c);
    }
}

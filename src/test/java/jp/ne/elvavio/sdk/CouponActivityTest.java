/*
 * Drives CouponActivity under Robolectric, either opened from the game activity through
 * Elvavio.couponActivity or created on its own with no activated SDK. launchFromGame activates the
 * SDK, keeps the loaded coupon in shown, builds the activity from the intent the game started and
 * waits until it shows that coupon. The email and wallet tests then click the activity's buttons
 * and check what reached the coupon server or the sticky wallet broadcast.
 */
package jp.ne.elvavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.activateCouponSdk;
import static testsupport.Host.await;
import static testsupport.Host.coupon;
import static testsupport.Host.couponServer;
import static testsupport.Host.installPackage;
import static testsupport.Host.loadedCoupon;
import static testsupport.Host.logs;
import static testsupport.Host.resetCouponSdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import couponserver.CouponServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    /**
     * Set by launchFromGame, so it is only valid in tests that call it first.
     */
    private Elvavio.Coupon shown;

    /** Opens the coupon activity from the game, as Elvavio.couponActivity does, once it shows its coupon. */
    private CouponActivity launchFromGame() throws Exception {
        Activity game = activateCouponSdk("app-1", "landscape");
        shown = loadedCoupon();
        assertTrue(Elvavio.couponActivity(game));
        // The intent that couponActivity started is replayed here, and setup() takes the activity
        // through create, start and resume.
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        await(() -> activity.coupon_image.getDrawable() != null);
        // assertSame demands the very Drawable object of the pooled coupon, not an equal image
        // loaded again.
        assertSame(shown.getDrawable(), activity.coupon_image.getDrawable());
        return activity;
    }

    @Test
    public void emailButtonAsksForAnAddressThenSends() throws Exception {
        CouponServer server = couponServer();
        CouponActivity activity = launchFromGame();
        // The server's bind record is looked up later by this uuid.
        String uuid = coupon(shown, "uuid");
        activity.findViewById(R.id.coupon_email).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("fan@example.com");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending through the dialog finishes the activity, and the address is also stored as the
        // SDK's email.
        await(activity::isFinishing);
        assertEquals("fan@example.com", Elvavio.getEmail());
        await(() -> server.bind(uuid) != null);
        assertEquals("fan@example.com", server.bind(uuid).getString("uid"));
    }

    @Test
    public void walletButtonSendsToTheWalletAppOnly() throws Exception {
        CouponActivity activity = launchFromGame();
        activity.findViewById(R.id.coupon_wallet).performClick();
        // With no wallet package installed, the click only shows this failure toast and leaves the
        // activity open.
        await(() -> "Failed to send coupon!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // Registering the wallet package lets the same button succeed and finish the activity.
        installPackage("jp.ne.elvavio.wallet");
        activity.findViewById(R.id.coupon_wallet).performClick();
        await(activity::isFinishing);
        assertTrue(ElvavioTest.walletBroadcastCarries(shown));
    }

    @Test
    public void launchedOnItsOwnActivatesTheSdkAndShowsACouponLater() throws Exception {
        couponServer();
        // With no activation left over, the activity has to activate the SDK itself.
        resetCouponSdk();
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class).setup().get();
        // Init can finish and one coupon can be pooled while the image view is still empty.
        await(() -> logs(Elvavio.TAG).contains("init done") && Elvavio.countImages() == 1);
        assertNull(activity.coupon_image.getDrawable());
        // Advancing the main looper's clock by 1500 ms runs delayed tasks, which plain idling
        // would not, and only then does the coupon appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        await(() -> activity.coupon_image.getDrawable() != null);
    }
}

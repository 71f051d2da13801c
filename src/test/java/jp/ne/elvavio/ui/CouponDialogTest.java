/*
 * Exercises the coupon dialog that ElvaVioBinding.Open shows for Unity. open activates the SDK in
 * the given orientation, keeps the loaded coupon in shown and returns the dialog Robolectric saw
 * last. The tests then press its send, wallet, link and close views and read the toast, the
 * started intent, the stored email or the server's bind record. orientation() reads the layout
 * direction from the LinearLayout that holds the action background.
 */
package jp.ne.elvavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.activateCouponSdk;
import static testsupport.Host.app;
import static testsupport.Host.await;
import static testsupport.Host.coupon;
import static testsupport.Host.couponServer;
import static testsupport.Host.loadedCoupon;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import couponserver.CouponServer;
import jp.co.syterio.elvavio.ElvaVioBinding;
import jp.ne.elvavio.sdk.Elvavio;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponDialogTest {

    private Activity activity;
    private Elvavio.Coupon shown;

    /** Activates the SDK in that orientation and opens the dialog on its coupon, as Unity does. */
    private Dialog open(String orientation) throws Exception {
        activity = activateCouponSdk("app-1", orientation);
        shown = loadedCoupon();
        assertTrue(ElvaVioBinding.Open(activity));
        // Robolectric keeps the last dialog shown, and openWithNoCouponShowsNothing relies on it
        // being null when none was shown.
        return ShadowDialog.getLatestDialog();
    }

    private static int orientation(Dialog dialog) {
        // Landscape gives this parent LinearLayout HORIZONTAL and portrait gives VERTICAL.
        return ((LinearLayout) dialog.findViewById(CouponDialogElements.ACTION_BG).getParent()).getOrientation();
    }

    @Test
    public void openShowsTheCouponInTheActivatedOrientation() throws Exception {
        Dialog dialog = open("landscape");
        assertTrue(dialog.isShowing());
        assertSame(shown.getDrawable(), ((ImageView) dialog.findViewById(CouponDialogElements.COUPON_VIEW)).getDrawable());
        // Opening also shows the congratulation toast.
        assertEquals(WakuS.elvavio_text_congratulation_you_won_a_coupon, ShadowToast.getTextOfLatestToast());
        assertEquals(LinearLayout.HORIZONTAL, orientation(dialog));

        // A second open reactivates the SDK, this time in portrait.
        assertEquals(LinearLayout.VERTICAL, orientation(open("portrait")));
    }

    @Test
    public void openWithNoCouponShowsNothing() throws Exception {
        activity = activateCouponSdk("app-1", "landscape");
        // The pool is emptied by releasing its coupon with refetching off, so Open returns false
        // and shows no dialog.
        await(() -> Elvavio.take() != null);
        Elvavio.whenNoCouponLeftDoNothing();
        Elvavio.release(Elvavio.take());
        assertFalse(ElvaVioBinding.Open(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void validAddressIsStoredAndGetsTheCoupon() throws Exception {
        CouponServer server = couponServer();
        Dialog dialog = open("landscape");
        String uuid = coupon(shown, "uuid");
        ((EditText) dialog.findViewById(CouponDialogElements.EMAIL_FIELD)).setText("player@example.com");
        dialog.findViewById(CouponDialogElements.SEND_BUTTON).performClick();

        // A valid address is stored as the SDK email, confirmed in a toast that names it, and the
        // dialog is dismissed before the server binds the coupon.
        assertEquals("player@example.com", Elvavio.getEmail());
        assertEquals("クーポンはplayer@example.comに送られました。", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        await(() -> server.bind(uuid) != null);
        assertEquals("player@example.com", server.bind(uuid).getString("uid"));
    }

    @Test
    public void otherButtons() throws Exception {
        Dialog dialog = open("landscape");
        ((EditText) dialog.findViewById(CouponDialogElements.EMAIL_FIELD)).setText("foo@");
        dialog.findViewById(CouponDialogElements.SEND_BUTTON).performClick();
        assertEquals(WakuS.elvavio_text_invalid_email_address, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A plus in the local part and a long top-level domain are accepted.
        assertTrue(AbstractDialog.isEmailValid("player+coupon@example.travel"));

        // The wallet button only toasts, while the terms and homepage views start intents whose
        // data is the matching WakuS URL.
        dialog.findViewById(CouponDialogElements.WALLET_BUTTON).performClick();
        assertEquals(WakuS.elvavio_text_wallet_coming_soon, ShadowToast.getTextOfLatestToast());
        dialog.findViewById(CouponDialogElements.TERMS_OF_USE).performClick();
        assertEquals(WakuS.elvavio_terms_of_use_url, shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(CouponDialogElements.WAKU_BUTTON).performClick();
        assertEquals(WakuS.elvavio_homepage, shadowOf(activity).getNextStartedActivity().getDataString());

        dialog.findViewById(CouponDialogElements.CLOSE_BUTTON).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void discardConfirmationCanBeRecreatedByTheSystem() {
        // Fragment.instantiate builds the class by reflection through its public no-argument
        // constructor, as the system does when it recreates a fragment. It fails for a class
        // lacking one.
        assertTrue(Fragment.instantiate(app(), AbstractDialog.CancelConfirmation.class.getName(), null)
                instanceof AbstractDialog.CancelConfirmation);
    }
}

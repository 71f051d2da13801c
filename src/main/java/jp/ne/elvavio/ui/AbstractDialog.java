/*
 * Base class for the coupon dialogs. Subclasses build the dialog in createDialog, fill the
 * protected view and layout fields, and set up the coupon in onShow. showDialog runs that hook
 * first, then shows the dialog with a congratulation toast. The email path reads the address,
 * checks it, stores it with Elvavio, sends the current coupon and closes the dialog through
 * cancel. cancel runs CallBackWhenCloseDialog only while mTerminate is false, so clearing that
 * flag decides whether the callback runs on close.
 */
package jp.ne.elvavio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jp.ne.elvavio.sdk.Elvavio;

public abstract class AbstractDialog {


    protected static final String TAG = "elvavio-dialog";
    /**
     * Used to start the browser in displayPage, and checked in couponToEmail before the
     * invalid-address toast; this class does not assign it, so a subclass must set it before those
     * calls.
     */
    protected          Activity   activity;
    @Nullable
    protected          Dialog     dialog            = null;
    @Nullable
    protected          Context    context           = null;
    /**
     * cancel runs CallBackWhenCloseDialog only while this is false and then resets it to true, so
     * each clearing of the flag allows at most one callback.
     */
    protected          boolean    mTerminate        = true;
    @Nullable
    protected Elvavio.Coupon current_coupon_displayed = null;
    @Nullable
    protected ImageView       coupon_image;
    @Nullable
    protected EditText        editTextEmail;
    /**
     * Screen and area sizes in pixels, all 0 until a subclass measures them; showDialog reads
     * ScreenHeight, so at 0 the toast sits at the top edge.
     */
    protected int             ScreenWidth             = 0;
    protected int             ScreenHeight            = 0;
    protected int             mainLayoutW             = 0;
    protected int             couponAreaStartY        = 0;
    protected int             couponAreaHeight        = 0;
    protected int             buttonAreaStartY        = 0;
    protected int             mainLayoutH             = 0;
    protected int             couponAreaStartX        = 0;
    protected int             couponAreaWidth         = 0;
    protected int             buttonAreaHeight        = 0;
    protected String          emailAddress;

    /**
     * Only the context is stored here, and report passes it to Toast.
     */
    public AbstractDialog(@Nullable Context c) {
        context = c;
    }


    /**
     * Subclasses build dialog here; showDialog only logs an error while dialog is still null.
     */
    public abstract AbstractDialog createDialog();


    public void report(String text) {
        final Toast t = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        t.show();
    }

    public void report(String text, int length, int gravity, int xoff, int yoff) {
        final Toast t = Toast.makeText(context, text, length);
        t.setGravity(gravity, xoff, yoff);
        t.show();
    }


    /**
     * onShow runs before the null check, so subclass setup happens even when no dialog exists;
     * with ScreenHeight 1920 the toast sits 576 px below the top.
     */
    public void showDialog() {
        onShow();
        if (dialog != null) {
            dialog.show();
            report(WakuS.elvavio_text_congratulation_you_won_a_coupon, Toast.LENGTH_SHORT, Gravity.TOP, 0, (int) (this.ScreenHeight * 0.3));
        } else {
            Log.e(TAG, "tried to show null dialog.");
        }
    }

    public void hideDialog() {
        // hide keeps the dialog for a later show, unlike cancel, which also runs the close logic.
        dialog.hide();
    }

    /**
     * Hook that does nothing here; cancel calls it only while mTerminate is false.
     */
    public void CallBackWhenCloseDialog() {
        //for user callback.
    }

    public abstract void onShow();

    protected abstract float referenceLayoutHeight();

    protected abstract float referenceLayoutWidth();


    public static boolean isEmailValid(String email) {
        boolean isValid = false;


        String expression    = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr    = email;
        Pattern      pattern     = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher      matcher     = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
     * returns null when the bytes are not an image.
     */
    protected Bitmap makeBitmapOfBase64(String b64encoded) {
        byte[] decodedString = Base64.decode(b64encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    protected void displayTermsOfUse() {
        displayPage(WakuS.elvavio_terms_of_use_url);
    }

    protected void displayHomePage() {
        displayPage(WakuS.elvavio_homepage);
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles the URL.
     */
    protected void displayPage(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    /**
     * Returns true only when the drawable was set; any runtime exception, for example from a null
     * coupon_image, is logged and yields false, so the caller can abort the dialog.
     */
    protected boolean displayCoupon() {
        boolean res = false;
        try {
            if (current_coupon_displayed != null) {
                coupon_image.setImageDrawable(current_coupon_displayed.getDrawable());
                res = true;
            } else {
                Log.w(TAG, "No coupon to display. Abort coupon dialog.");
            }
        } catch (RuntimeException e) {
            final String err = "A runtime exception was thrown while executing code in a runnable";
            Log.e(TAG, err, e);
        }
        return res;
    }

    /**
     * The dialog is cancelled before the callback runs, and the flag is reset last so a second
     * cancel skips the callback.
     */
    public void cancel() {
        dialog.cancel();
        if (!mTerminate) {
            CallBackWhenCloseDialog();
        }
        mTerminate = true;
    }


    /**
     * Does nothing without an email field. On an invalid address the dialog stays open and a
     * toast, or a log line when activity is null, reports it.
     */
    protected void couponToEmail() {
        if (editTextEmail != null) {
            String emailAddress = null;
            try {
                // A failure here leaves the address null, which is then treated as invalid.
                emailAddress = editTextEmail.getText().toString();
            } catch (Exception e) {
            }

            boolean emailIsValid = false;
            if (emailAddress != null) {
                emailIsValid = isEmailValid(emailAddress);
            }
            if (!emailIsValid) {
                if (activity == null) {
                    Log.e(TAG, "No activity available to send email to " + emailAddress);
                } else {
                    report(WakuS.elvavio_text_invalid_email_address);
                }
            } else {
                // Elvavio is updated only when it has no email yet or holds a different one.
                if (!Elvavio.hasEmail() || !Elvavio.getEmail().equals(emailAddress)) {
                    Log.i(TAG, "Set user email to " + emailAddress);
                    Elvavio.setEmail(emailAddress);
                }
                if (current_coupon_displayed != null) {
                    try {
                        current_coupon_displayed.toEmail();
                        report(WakuS.elvavio_text_coupon_sent_to.replace("VALUE", emailAddress));
                    } catch (Elvavio.NoEmailProvidedException e) {
                        /*
                         * This should not happen since we already check validity of email adress.
                         */
                    }
                }
                // Reached for any valid address, even when no coupon was sent.
                this.cancel();
            }
        }

    }

    protected void reportWalletComingSoon() {
        report(WakuS.elvavio_text_wallet_coming_soon);
    }

    /**
     * Confirms discarding the coupon. "Yes" closes couponDialog through cancel, and "No" only
     * dismisses this confirmation. Static with a public no-argument constructor, so that the
     * system can re-create it; a re-created one has no couponDialog left to close.
     */
    public static class CancelConfirmation extends DialogFragment {
        /**
         * The creator must assign this before the user taps the positive button.
         */
        @Nullable
        public AbstractDialog couponDialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The positive button goes through cancel, so the close callback runs there if
            // mTerminate is false.
            builder.setMessage("クーポンを捨てますか。")
                    .setPositiveButton("はい、捨てる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (couponDialog != null) {
                                couponDialog.cancel();
                            }
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        // AlertDialog dismisses itself after any button click, so nothing else is
                        // needed here.
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}

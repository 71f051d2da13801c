/*
 * Builds the coupon dialog's view tree for a given reference layout size and hands it to an
 * Android Dialog. The constructor stores the coupon, activity, screen size and e-mail in fields
 * inherited from AbstractDialog. createDialog fills coupon_image, editTextEmail, mainLayoutW,
 * mainLayoutH and dialog, so it has to run before anything shows the dialog or reads those fields.
 * Clicks are wired to the inherited cancel, couponToEmail, reportWalletComingSoon, displayHomePage
 * and displayTermsOfUse.
 */
package jp.ne.elvavio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.annotation.Nullable;

import jp.ne.elvavio.sdk.Elvavio;

/**
 * The coupon dialog of both orientations: the coupon area (the coupon image with a close button)
 * and the action area (messages, e-mail field and buttons): side by side in a reference layout
 * wider than high, one above the other otherwise. The whole is scaled from the reference layout
 * size to fit the screen.
 */
abstract class DefaultCouponDialog extends AbstractDialog {

    /**
     * Size of the reference layout. Only the ratio of width to height and their size against the
     * screen matter, both read in createDialog.
     */
    private final float referenceWidth;
    private final float referenceHeight;

    DefaultCouponDialog(Elvavio.Coupon coupon, Activity activity, Context context, int screenWidth,
                        int screenHeight, @Nullable String email, float referenceWidth, float referenceHeight) {
        super(context);
        this.current_coupon_displayed = coupon;
        this.activity = activity;
        this.ScreenWidth = screenWidth;
        this.ScreenHeight = screenHeight;
        // A null e-mail becomes an empty string, so emailAddress is never null for the rest of the
        // dialog.
        this.emailAddress = email == null ? "" : email;
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
    }

    @Override
    protected float referenceLayoutHeight() {
        return referenceHeight;
    }

    @Override
    protected float referenceLayoutWidth() {
        return referenceWidth;
    }

    @Override
    public AbstractDialog createDialog() {
        // The smaller ratio is used so the whole reference layout fits in both directions and
        // keeps its aspect. For example, a 1280 by 720 screen with the 800 by 480 reference gives
        // min(1.6, 1.5) = 1.5, so the layout becomes 1200 by 720. ScreenWidth is an int but the
        // reference is a float, so the division is not truncated.
        float scale = Math.min(ScreenWidth / referenceLayoutWidth(), ScreenHeight / referenceLayoutHeight());
        // The int cast truncates, so each side can come out up to one pixel below the exact scaled
        // size.
        mainLayoutW = (int) (referenceLayoutWidth() * scale);
        mainLayoutH = (int) (referenceLayoutHeight() * scale);

        // The arrangement follows only the reference shape, never the actual screen: 800 by 480
        // puts the halves side by side, while 480 by 800 stacks them.
        boolean sideBySide = referenceWidth > referenceHeight;
        LinearLayout main = new LinearLayout(context);
        main.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // A size of zero along the main axis with weight 1 makes the coupon area and the action
        // area share that axis equally. The same params object serves both children.
        LinearLayout.LayoutParams half = sideBySide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        FrameLayout couponArea = new FrameLayout(context);
        coupon_image = new ImageView(context);
        coupon_image.setId(CouponDialogElements.COUPON_VIEW);
        couponArea.addView(coupon_image);
        // The close button is laid over the image in the coupon area's top right corner and
        // cancels the dialog.
        couponArea.addView(button(CouponDialogElements.CLOSE_BUTTON, WakuS.elvavio_text_cancel, new View.OnClickListener() {
            public void onClick(View v) { cancel(); }
        }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        main.addView(couponArea, half);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setId(CouponDialogElements.ACTION_BG);
        actions.setBackgroundColor(Color.rgb(255, 243, 196));
        actions.addView(text(CouponDialogElements.ENCOURAGING_MSG, WakuS.elvavio_text_set_an_email_address_to_receive_coupons));
        actions.addView(text(CouponDialogElements.EXPLANATION, WakuS.elvavio_explanatory_text));
        editTextEmail = new EditText(context);
        editTextEmail.setId(CouponDialogElements.EMAIL_FIELD);
        // Text input with the e-mail variation, so the soft keyboard offers the e-mail layout.
        editTextEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editTextEmail.setHint(WakuS.elvavio_email_hint_text);
        // Prefilled with the e-mail given to the constructor, empty when none was given.
        editTextEmail.setText(emailAddress);
        actions.addView(editTextEmail);
        actions.addView(button(CouponDialogElements.SEND_BUTTON, WakuS.elvavio_text_receive_your_coupon_by, new View.OnClickListener() {
            public void onClick(View v) { couponToEmail(); }
        }));
        actions.addView(button(CouponDialogElements.WALLET_BUTTON, WakuS.elvavio_text_wallet, new View.OnClickListener() {
            public void onClick(View v) { reportWalletComingSoon(); }
        }));
        actions.addView(button(CouponDialogElements.WAKU_BUTTON, WakuS.elvavio_text_waku_waku_reward, new View.OnClickListener() {
            public void onClick(View v) { displayHomePage(); }
        }));
        actions.addView(button(CouponDialogElements.TERMS_OF_USE, WakuS.elvavio_text_terms_of_use, new View.OnClickListener() {
            public void onClick(View v) { displayTermsOfUse(); }
        }));
        main.addView(actions, half);

        // The dialog is built on the activity rather than on context. The title feature has to be
        // turned off before setContentView, as Android requires.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The root gets the scaled pixel size computed above instead of wrapping its content.
        dialog.setContentView(main, new ViewGroup.LayoutParams(mainLayoutW, mainLayoutH));
        return this;
    }

    @Override
    public void onShow() {
        // displayCoupon runs on every show, before mTerminate is set back to false.
        displayCoupon();
        mTerminate = false;
    }

    /**
     * Black text on the action area's background. The id lets a CouponDialogElements constant find
     * the view.
     */
    private TextView text(int id, String text) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        return view;
    }

    /**
     * Built without layout params; inside the vertical action list each button takes that list's
     * default params.
     */
    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}

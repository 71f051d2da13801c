/*
 * Portrait coupon dialog. It passes a 480 by 800 reference layout, higher than it is wide, so
 * DefaultCouponDialog stacks the coupon above the actions and scales the 3:5 layout to the screen.
 */
package jp.ne.elvavio.ui;

import android.app.Activity;
import android.content.Context;

import javax.annotation.Nullable;

import jp.ne.elvavio.sdk.Elvavio;

/**
 * Coupon dialog for portrait games: the coupon above the actions.
 */
public class DefaultPortraitCouponDialog extends DefaultCouponDialog {

    public DefaultPortraitCouponDialog(Elvavio.Coupon coupon, Activity activity, Context context,
                                       int screenWidth, int screenHeight, @Nullable String email) {
        super(coupon, activity, context, screenWidth, screenHeight, email, 480, 800);
    }
}

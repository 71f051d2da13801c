/*
 * Landscape coupon dialog. It passes an 800 by 480 reference layout, wider than it is high, so
 * DefaultCouponDialog places the coupon and the actions side by side and scales the 5:3 layout to
 * the screen.
 */
package jp.ne.elvavio.ui;

import android.app.Activity;
import android.content.Context;

import javax.annotation.Nullable;

import jp.ne.elvavio.sdk.Elvavio;

/**
 * Coupon dialog for landscape games: the coupon and the actions side by side.
 */
public class DefaultLandscapeCouponDialog extends DefaultCouponDialog {

    public DefaultLandscapeCouponDialog(Elvavio.Coupon coupon, Activity activity, Context context,
                                        int screenWidth, int screenHeight, @Nullable String email) {
        super(coupon, activity, context, screenWidth, screenHeight, email, 800, 480);
    }
}

package jp.co.syterio.elvavio;

import android.app.Activity;

import jp.ne.elvavio.sdk.Elvavio;

/**
 * Class that acts as a binding between the host application and the Waku-Waku SDK.
 * 
 */
public class ElvaVioBinding
{
    /**
     * Initializes the Waku-Waku SDK with following params.
     * @param rootacty  Root activity of the application.
     * @param companyID Company ID assigned by Waku-Waku.
     * @param appID     Application ID assigned by Waku-Waku.
     * @param isProduction  Flag that indicates whether to use PRODUCTION or DEVELOPMENT endpoints.
     */
    public static void Initialize(Activity rootacty, String companyID, String appID, boolean isProduction)
    {
        // Always passes "landscape" as the orientation argument; callers of this binding cannot
        // choose another one.
        Elvavio.activate(rootacty, companyID, appID, isProduction, "landscape");
    }
    
    /**
     * Opens coupon dialog.
     * @param rootacty Root activity of the application.
     * @return the result of the SDK's coupon dialog call.
     */
    public static boolean Open(Activity rootacty) 
    {
        // Returns the SDK's result unchanged; the caller decides what false means.
        return Elvavio.couponDialog(rootacty);
    }
}

/*
 * Runs the plug-in once the way Unity drives it and prints what came out; it is an example to run,
 * not a check. It starts the manifest's launcher activity first, so the bindings find it. It then
 * brings up the AdMob banner, registers for GCM and answers as the push service, and sends one
 * analytics event. Finally it opens the coupon dialog through ElvaVioBinding and prints the Unity
 * and Tracker log lines.
 */
package jp.co.syterio;

import static testsupport.Host.app;
import static testsupport.Host.couponServer;
import static testsupport.Host.idle;
import static testsupport.Host.installPackage;
import static testsupport.Host.loadedCoupon;

import android.app.Activity;
import android.content.Intent;

import com.google.analytics.tracking.android.Tracker;
import com.unity3d.player.UnityPlayer;

import jp.co.syterio.adbind.AdmobBinding;
import jp.co.syterio.elvavio.ElvaVioBinding;
import jp.co.syterio.lk0013td.sengokudefense.GCMIntentService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The plug-in as Unity loads it: Android (Robolectric) starts the launcher activity from the
 * manifest, then this plays the part of Unity's scripts and prints every message that Unity
 * receives and every hit that analytics sends. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Prepares the coupon server through Host before the activity starts.
        couponServer();
        // The launcher activity is looked up from the manifest rather than named, so the example
        // follows whatever the manifest launches.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        AdmobBinding admob = new AdmobBinding();
        // The two initialize overloads: first the Unity object and test device id, then the unit
        // id and the 320 by 50 banner size.
        admob.initialize("AdmobManager", null);
        admob.initialize("banner-unit", 320, 50);
        admob.start();
        // idle runs what start posted to the main looper, so the banner has loaded before the next
        // step.
        idle();

        // register asks for a registration only once the Google services package is present, as
        // PushTest shows.
        installPackage("com.google.android.gsf");
        GCMBinding.initialize("PushManager", "sender-1");
        GCMBinding.register(activity);
        // The push service answers the registration that register asked for.
        Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "device-registration-1")).create().handleIntent();

        GoogleAnalyticsBinding.initialize();
        GoogleAnalyticsBinding.addTracker("UA-0000-1");
        GoogleAnalyticsBinding.sendEvent("game", "start", "stage-1", 1);

        ElvaVioBinding.Initialize(activity, "company-1", "app-1", false);
        loadedCoupon();
        // Prints Open's result together with whether the latest dialog is showing and the latest
        // toast text, so either outcome can be seen.
        System.out.println("ElvaVioBinding.Open: " + ElvaVioBinding.Open(activity));
        System.out.println("Coupon dialog showing: " + ShadowDialog.getLatestDialog().isShowing()
                + ", toast: " + ShadowToast.getTextOfLatestToast());

        // Filters the whole Robolectric log down to the Unity and Tracker tags, which carry the
        // messages sent to Unity and the analytics hits.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(UnityPlayer.TAG) || item.tag.equals(Tracker.TAG)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}

/*
 * Checks the GCM and ADM bindings end to end under Robolectric. A binding's register or unregister
 * starts the push service's intent, and the test then plays the push service by delivering
 * REGISTRATION or RECEIVE intents to the app's handlers. The results show up as messages to the
 * Unity object Push and as notifications. startActivity runs before each test so both bindings
 * have an activity and their Unity object. The Host helpers supply the started services, the Unity
 * messages and package installs.
 */
package jp.co.syterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.app;
import static testsupport.Host.idle;
import static testsupport.Host.installPackage;
import static testsupport.Host.nextStartedService;
import static testsupport.Host.unityMessages;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.util.List;

import jp.co.syterio.lk0013td.amazon.ADMMessageHandler;
import jp.co.syterio.lk0013td.sengokudefense.GCMIntentService;
import jp.co.syterio.player.LKUnityPlayerNativeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The GCM service answers register and unregister requests and reports errors, all on this one
     * action.
     */
    private static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ADM_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.setupActivity(LKUnityPlayerNativeActivity.class);
        GCMBinding.initialize("Push", "sender-1");
        ADMBinding.initialize("Push");
    }

    /** Hands an intent to a service as the device does. */
    private static void deliver(Class<? extends IntentService> service, Intent intent) {
        // create followed by handleIntent runs the service's onHandleIntent synchronously on the
        // test thread.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** Broadcasts an ADM intent; the manifest's receiver starts the handler, which gets it. */
    private static void broadcastAdm(Intent intent) {
        // The app's package is added as a category; idle then lets the manifest's receiver run and
        // start ADMMessageHandler. The assertion checks that this service was the one started
        // before the intent is delivered to it.
        app().sendBroadcast(intent.addCategory(app().getPackageName()));
        idle();
        Intent started = nextStartedService();
        assertEquals(ADMMessageHandler.class.getName(), started.getComponent().getClassName());
        deliver(ADMMessageHandler.class, started);
    }

    private static Notification notification() {
        // The notification with id 0, which is the one the push handlers post.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void gcmRegistrationReachesUnityAndIsKept() {
        // Without the Google services package, register returns 1 and starts nothing.
        assertEquals(1, GCMBinding.register(activity));
        installPackage("com.google.android.gsf");

        // Once that package is installed, register returns 0 and starts a REGISTER intent carrying
        // the sender given to initialize.
        assertEquals(0, GCMBinding.register(activity));
        Intent asked = nextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", asked.getAction());
        assertEquals("sender-1", asked.getStringExtra("sender"));
        deliver(GCMIntentService.class, new Intent(GCM_REGISTRATION).putExtra("registration_id", "reg-1"));
        // After the id has arrived, register still returns 0 but starts no service and reports the
        // kept id again, hence OnRegistered twice.
        assertEquals(0, GCMBinding.register(activity));

        assertNull(nextStartedService());
        assertEquals(List.of("Push.OnRegistered(reg-1)", "Push.OnRegistered(reg-1)"), unityMessages());
    }

    @Test
    public void gcmUnregistrationAndErrorsReachUnity() {
        installPackage("com.google.android.gsf");
        deliver(GCMIntentService.class, new Intent(GCM_REGISTRATION).putExtra("registration_id", "reg-1"));

        assertEquals(0, GCMBinding.unregister(activity));
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextStartedService().getAction());
        // The unregistered extra makes the handler report OnUnregistered with the kept id; the
        // error extra reports OnError with its code.
        deliver(GCMIntentService.class, new Intent(GCM_REGISTRATION).putExtra("unregistered", app().getPackageName()));
        deliver(GCMIntentService.class, new Intent(GCM_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));

        assertEquals(List.of("Push.OnRegistered(reg-1)", "Push.OnUnregistered(reg-1)", "Push.OnError(SERVICE_NOT_AVAILABLE)"),
                unityMessages());
        // After unregistering, register asks the service again instead of reusing the old id.
        assertEquals(0, GCMBinding.register(activity));
        assertEquals("com.google.android.c2dm.intent.REGISTER", nextStartedService().getAction());
    }

    @Test
    public void gcmMessageReachesUnityAndIsNotified() {
        deliver(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello"));

        assertEquals(List.of("Push.OnMessage(Hello)"), unityMessages());
        Notification note = notification();
        // The title comes from the app_name string resource and the text from the message extra.
        // The auto-cancel flag makes the notification go away when tapped.
        assertEquals("Game", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.FLAG_AUTO_CANCEL, note.flags & Notification.FLAG_AUTO_CANCEL);
        // A tap opens the proxy activity, which the manifest resolves to the Unity native
        // activity.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals("com.unity3d.player.UnityPlayerProxyActivity", tap.getComponent().getClassName());
        assertEquals(LKUnityPlayerNativeActivity.class.getName(),
                app().getPackageManager().resolveActivity(tap, 0).activityInfo.targetActivity);
    }

    @Test
    public void otherGcmServiceNotifiesEvenWithoutAUnityObject() {
        // With no Unity object, the other package's service sends no message, yet it still posts a
        // notification, and that one lacks the auto-cancel flag.
        GCMBinding.gameObjectName = null;
        deliver(com.quabelia.samuraiwarriors.GCMIntentService.class,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hi"));

        assertEquals(List.of(), unityMessages());
        Notification note = notification();
        assertEquals("Hi", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, note.flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void getTextReadsAStringResourceByName() {
        assertEquals("Game", GCMIntentService.getText("app_name", activity));
        // An unknown name throws instead of returning a default.
        assertThrows(Resources.NotFoundException.class, () -> GCMIntentService.getText("no_such_text", activity));
    }

    @Test
    public void admRegistrationReachesUnityAndIsKept() {
        // ADM counts as supported here, and register asks the ADM service straight away.
        assertTrue(ADMBinding.issupport());
        assertEquals(0, ADMBinding.register(activity));
        assertEquals("com.amazon.device.messaging.intent.REGISTER", nextStartedService().getAction());

        broadcastAdm(new Intent(ADM_REGISTRATION).putExtra("registration_id", "adm-1"));
        // As with GCM, register after the id has arrived starts nothing and repeats OnRegistered.
        assertEquals(0, ADMBinding.register(activity));
        assertNull(nextStartedService());
        assertEquals(List.of("Push.OnRegistered(adm-1)", "Push.OnRegistered(adm-1)"), unityMessages());

        assertEquals(0, ADMBinding.unregister(activity));
        assertEquals("com.amazon.device.messaging.intent.UNREGISTER", nextStartedService().getAction());
    }

    @Test
    public void admMessageAndErrorReachUnity() {
        broadcastAdm(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("message", "Sale"));
        // On ADM an error arrives on the registration action and becomes OnError.
        broadcastAdm(new Intent(ADM_REGISTRATION).putExtra("error", "INVALID_SENDER"));

        assertEquals(List.of("Push.OnMessage(Sale)", "Push.OnError(INVALID_SENDER)"), unityMessages());
        // After the error, notification 0 still holds the message text.
        assertEquals("Sale", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

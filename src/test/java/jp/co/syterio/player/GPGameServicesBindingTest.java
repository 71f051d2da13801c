/*
 * Checks GPGameServicesBinding on the GPGS variant of the Unity activity. Sign-in succeeds only
 * when the device has a Google account, and the player id and display name then come from that
 * account. The screens, achievements and scores all refuse until the player is signed in. Before
 * each test the activity starts and the binding targets the Unity object Games. After each test
 * the debug log is turned off, because its flag is static.
 */
package jp.co.syterio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.idle;
import static testsupport.Host.logs;
import static testsupport.Host.unityMessages;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GPGameServicesBindingTest {

    private LKUnityPlayerNativeActivityWithGPGS activity;

    @Before
    public void startActivity() {
        activity = Robolectric.setupActivity(LKUnityPlayerNativeActivityWithGPGS.class);
        GPGameServicesBinding.initialize("Games");
    }

    @After
    public void quiet() {
        GPGameServicesBinding.setDebuggingLog(false);
    }

    private void signIn() {
        // Adds a com.google account through the shadow AccountManager, then idles so that what
        // signin posted runs.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("hero@example.com", "com.google"));
        GPGameServicesBinding.signin();
        idle();
    }

    @Test
    public void signInWithTheDeviceAccount() {
        signIn();
        assertEquals(List.of("Games.OnSignInSucceeded(hero@example.com)"), unityMessages());
        assertTrue(GPGameServicesBinding.isSignin());
        assertEquals("hero@example.com", GPGameServicesBinding.getPlayerId());
        // The display name here is the account name up to its at sign.
        assertEquals("hero", GPGameServicesBinding.getDisplayName());
    }

    @Test
    public void signInWithoutAnAccountFails() {
        GPGameServicesBinding.signin();
        idle();
        assertEquals(List.of("Games.OnSignInFailed()"), unityMessages());
        assertFalse(GPGameServicesBinding.isSignin());
        // When not signed in, the player id is an empty string rather than null.
        assertEquals("", GPGameServicesBinding.getPlayerId());
    }

    @Test
    public void screensOpenForAResultThatReachesUnity() {
        BooleanSupplier[] shows = { GPGameServicesBinding::showLeaderboard, GPGameServicesBinding::showAchievements,
                GPGameServicesBinding::showInventories, GPGameServicesBinding::showSettings };
        ShadowActivity shadow = shadowOf(activity);
        for (BooleanSupplier show : shows) {
            // While signed out, each screen returns false and starts nothing.
            assertFalse(show.getAsBoolean());
        }
        assertNull(shadow.getNextStartedActivityForResult());

        signIn();
        for (BooleanSupplier show : shows) {
            assertTrue(show.getAsBoolean());
            // Closing each screen with a cancelled result sends OnIntentClosed with that screen's
            // name, in the order the screens were opened.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        }
        // A direct call with this request code adds nothing to the Unity messages, as the final
        // list shows.
        GPGameServicesBinding.OnStaticActivityResult(0x1234, Activity.RESULT_OK, null);

        assertEquals(List.of("Games.OnSignInSucceeded(hero@example.com)", "Games.OnIntentClosed(leaderboard)",
                "Games.OnIntentClosed(achievement)", "Games.OnIntentClosed(inventory)", "Games.OnIntentClosed(settings)"),
                unityMessages());
    }

    @Test
    public void achievementsAndScoresNeedASignedInPlayer() {
        assertFalse(GPGameServicesBinding.unlockAchievement("ach-1"));
        assertFalse(GPGameServicesBinding.submitLeaderboardScore("board-1", 100));
        signIn();
        assertTrue(GPGameServicesBinding.unlockAchievement("ach-1"));
        assertTrue(GPGameServicesBinding.submitLeaderboardScore("board-1", 100));
        // The GamesClient log records each call together with the signed-in player's id.
        assertEquals(List.of("unlockAchievement ach-1 for hero@example.com", "submitScore board-1 100 for hero@example.com"),
                logs("GamesClient"));
    }

    @Test
    public void signOutAndDebugLog() {
        GPGameServicesBinding.setDebuggingLog(true);
        signIn();
        GPGameServicesBinding.signout();
        assertFalse(GPGameServicesBinding.isSignin());
        // With the flag on, the GameHelper signOut line appears under the Unity tag.
        assertTrue(logs("Unity").contains("GameHelper: signOut"));

        GPGameServicesBinding.setDebuggingLog(false);
        int logged = logs("Unity").size();
        // Signing in again works because the account is still present, and with the flag off
        // nothing more is logged.
        GPGameServicesBinding.signin();
        idle();
        assertTrue(GPGameServicesBinding.isSignin());
        assertEquals(logged, logs("Unity").size());
    }
}

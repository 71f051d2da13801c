/*
 * Static bridge between Unity and Google Play game services. Sign-in, screen and submission calls
 * act through LKUnityPlayerNativeActivityWithGPGS.currentActivity; while it is null they do
 * nothing, or return false or an empty string. Results go back as UnitySendMessage calls to the
 * game object set by initialize, and the activity forwards sign-in outcomes and activity results
 * here. Each screen opens with its own request code so its closing can be reported by name.
 */
package jp.co.syterio.player;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.Player;
import com.unity3d.player.UnityPlayer;

public class GPGameServicesBinding
{

	private static String TAG = "Unity";

	/**
	 * Stays null until initialize is called, and while null OnCallback sends nothing, so
	 * initialize must come before any expected callback.
	 */
	private static String CallbackGameObjectName=null;
	private static boolean IsDebuggingLog=false;

	// 各画面から戻った時のリクエストコード
	static final int RC_ACHIEVEMENT_RETURN = 0x41a0;
	/**
	 * Each screen has a distinct code that OnStaticActivityResult maps back to a name; for
	 * example, 0x41a1 reports leaderboard.
	 */
	static final int RC_LEADERBOARD_RETURN = 0x41a1;
	static final int RC_INVENTORY_RETURN = 0x41a2;
	static final int RC_SETTINGS_RETURN = 0x41a3;


	public static void initialize(String gameobjectname){
		CallbackGameObjectName=gameobjectname;
	}
	/**
	 * Also switches the activity's own debug logging when an activity exists; otherwise only this
	 * class's flag changes.
	 */
	public static void setDebuggingLog(boolean mode){
		IsDebuggingLog=mode;
		Log("ChangeDebugglingLog:" + mode);
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if(context!=null){
			context.enableDebugLog(mode,TAG);
		}
	}
	
	
	public static void Log(String text){
		if(IsDebuggingLog){ Log.i(TAG,text); }
	}
	public static void OnCallback(String funcname,String message){
		if(CallbackGameObjectName!=null){
			Log(funcname + ":" +message);
			UnityPlayer.UnitySendMessage( CallbackGameObjectName,funcname,message);
		}
	}

	/**
	 * Codes outside the four screen codes are ignored, and responseCode is not read, so closing a
	 * screen reports the same callback whatever its result.
	 */
	public static void OnStaticActivityResult(int requestCode, int responseCode,Intent intent){
		Log("OnActivityResult GameServicesBinding");
		if ( requestCode == RC_ACHIEVEMENT_RETURN ) {
			OnCallback("OnIntentClosed","achievement");
		}else if ( requestCode == RC_LEADERBOARD_RETURN ) {
			OnCallback("OnIntentClosed","leaderboard");
		}else if ( requestCode == RC_INVENTORY_RETURN ) {
			OnCallback("OnIntentClosed","inventory");
		}else if ( requestCode == RC_SETTINGS_RETURN ) {
			OnCallback("OnIntentClosed","settings");
		}
	}

	public static void OnSignInFailed(){
		Log("OnSignInFailed:");
		OnCallback("OnSignInFailed","");

	}
	/**
	 * Sends the player id, which is empty when there is no current player; nothing is sent when no
	 * activity exists.
	 */
	public static void OnSignInSucceeded(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if(context!=null){
			Log("OnSignInSucceeded:");
			String pid = getPlayerId();
			OnCallback("OnSignInSucceeded",pid);
		}
	}

	public static boolean isSignin(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if(context==null){ return false; }
		return context.isSignedIn();
	}
	/**
	 * Starts user sign-in only when not already signed in, so repeated calls while signed in have
	 * no effect.
	 */
	public static void signin(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if(context!=null){
			if(!isSignin()){
				Log("signin: beginUserInitiatedSignIn");
				context.beginUserInitiatedSignIn();
			}
		}
	}
	public static void signout(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if(context!=null){
			Log("signout");
			context.signOut();
		}
	}
	/**
	 * Returns true once the screen is launched; its closing is reported later through
	 * OnStaticActivityResult.
	 */
	public static boolean showLeaderboard(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if((context!=null)&&(isSignin())){
			Log("showLeaderboard");
			context.startActivityForResult(context.getGamesClient().getAllLeaderboardsIntent(), RC_LEADERBOARD_RETURN);
			return true;
		}
		return false;
	}
	
	public static boolean showAchievements(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if((context!=null)&&(isSignin())){
			Log("showAchievements");
			context.startActivityForResult(context.getGamesClient().getAchievementsIntent(), RC_ACHIEVEMENT_RETURN);
			return true;
		}
		return false;
	}
	
	public static boolean showInventories(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if((context!=null)&&(isSignin())){
			Log("showInventories");
			// Opens the games client's invitation inbox, reported as inventory when it closes.
			context.startActivityForResult(context.getGamesClient().getInvitationInboxIntent(), RC_INVENTORY_RETURN);
			return true;
		}
		return false;
	}
	public static boolean showSettings(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if((context!=null)&&(isSignin())){
			Log("showSettings");
			context.startActivityForResult(context.getGamesClient().getSettingsIntent(), RC_SETTINGS_RETURN);
			return true;
		}
		return false;
	}
	
	/**
	 * True means the unlock request was issued, not that it was confirmed.
	 */
	public static boolean unlockAchievement(String aid){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if((context!=null)&&(isSignin())){
			Log("unlockAchievement:" + aid);
			context.getGamesClient().unlockAchievement(aid);
			return true;
		}
		return false;
	}
	public static boolean submitLeaderboardScore(String lid,int score){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if((context!=null)&&(isSignin())){
			Log("submitLeaderboardScore:" + lid + "/" + score);
			context.getGamesClient().submitScore(lid,score);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns an empty string when there is no activity or no current player.
	 */
	public static String getPlayerId(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if(context==null){
			return "";
		}
		Player p = context.getGamesClient().getCurrentPlayer();
		String id="";
		if(p!=null){
			id = p.getPlayerId();
		}
		return id;
	}
	public static String getDisplayName(){
		LKUnityPlayerNativeActivityWithGPGS context = LKUnityPlayerNativeActivityWithGPGS.currentActivity;
		if(context==null){
			return "";
		}
		Player p = context.getGamesClient().getCurrentPlayer();
		String name="";
		if(p!=null){
			name = p.getDisplayName();
		}
		return name;
	}
}

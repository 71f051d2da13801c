/*
 * Handles Google Cloud Messaging callbacks for registration, unregistration and errors by relaying
 * each to the Unity game object named in GCMBinding.gameObjectName. A pushed message is relayed
 * too, and it is also shown as a notification that opens the Unity proxy activity. Relays are
 * skipped while that name is null. getText is a separate helper that looks up a string resource by
 * its name.
 */
package jp.co.syterio.lk0013td.sengokudefense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import jp.co.syterio.GCMBinding;

/**
 * GCM用拡張クラス.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * コンストラクタ.
	 */
	public GCMIntentService() {
		// The sender ID is read from GCMBinding when the service is constructed, so a value set
		// later is not seen by a service already created.
		super(GCMBinding.senderID);
	}
	
	/**
	 * デバイスをGCMサーバーで登録後に呼ばれる. レジストレーションIDが含まれる。
	 * デバイス毎に割り当てられるため、PUSHの配信にはこの登録IDが必要となる。
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {
		if(GCMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(GCMBinding.gameObjectName,  "OnRegistered", registrationId );
		}
	}
	
	/**
	 * 登録解除成功.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if(GCMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(GCMBinding.gameObjectName,  "OnUnregistered", registrationId );
		}
	}
	
	/**
	 * 登録エラー
	 */
	@Override
	public void onError(Context context, String errorId) {
		if(GCMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(GCMBinding.gameObjectName,  "OnError", errorId );
		}
	}
	
	/**
	 * GCMサーバからPUSHメッセージを受信した時に呼ばれる.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// The message extra carries the pushed text; the notification is posted even when no game
		// object is registered.
		String message = intent.getStringExtra("message");
		if(GCMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(GCMBinding.gameObjectName,  "OnMessage", message );
		}
		Resources res = context.getResources();
		String packname = context.getPackageName();
		
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.setClassName(packname, "com.unity3d.player.UnityPlayerProxyActivity");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		int appname_id = res.getIdentifier("app_name", "string", packname);
		String appname_string = res.getString(appname_id);
		// A null app_name string is replaced by a fixed title.
		if(appname_string==null)appname_string="samurai defender";
		
		int appicon_id = res.getIdentifier("app_icon", "drawable", packname);
		final Notification note = new Notification(
			appicon_id, message,
			System.currentTimeMillis());
		note.setLatestEventInfo(context, appname_string, message, pendingIntent);
		note.flags = Notification.FLAG_AUTO_CANCEL;
		// Notifying with the fixed id 0 means each new message replaces the previous notification.
		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(
			    Context.NOTIFICATION_SERVICE);
		
		/* 通知 */
		notificationManager.notify(0,note);
	}
	
	/**
	 * 指定されたテキストIDでラベルを取得する
	 */
	public static String getText(String target_string_name,Context activity_instance)
	{
		Resources res = activity_instance.getResources();
		// The name is resolved against this package's string resources, so passing app_name yields
		// the app's title string.
		int target_string_id = res.getIdentifier(target_string_name, "string", activity_instance.getPackageName());
		String target_string = res.getString(target_string_id);
		return target_string;
	}
}

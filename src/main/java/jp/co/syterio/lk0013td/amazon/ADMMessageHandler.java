/*
 * Receives Amazon Device Messaging events and relays each one to the Unity game object named in
 * ADMBinding.gameObjectName, skipping the relay while that name is null. An incoming message also
 * posts a status-bar notification, and tapping it opens the Unity proxy activity in this package.
 * The nested receiver binds incoming broadcasts to this handler class.
 */
package jp.co.syterio.lk0013td.amazon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.unity3d.player.UnityPlayer;

import jp.co.syterio.ADMBinding;

public class ADMMessageHandler extends ADMMessageHandlerBase {
	public ADMMessageHandler() {
		super(ADMMessageHandler.class.getName());
	}
	
	public ADMMessageHandler(String className) {
		super(className);
	}

	@Override
	protected void onMessage(Intent intent) {
		/* 情報を取り出す */
		final Bundle extras = intent.getExtras();
	    // The push payload is read from the message extra; its text is both the Unity argument and
	    // the notification text.
	    final String message = extras.getString("message");
		if(ADMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(ADMBinding.gameObjectName,  "OnMessage", message );
		}
		/* 受信したメッセージから通知を生成 */
		Context context = getApplicationContext();
		Resources res = context.getResources();
		String packname = context.getPackageName();
		
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.setClassName(packname, "com.unity3d.player.UnityPlayerProxyActivity");
		// These flags bring an existing instance of the activity to the top instead of stacking a
		// new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		int appname_id = res.getIdentifier("app_name", "string", packname);
		String appname_string = res.getString(appname_id);
		// Falls back to a fixed title when the app_name string resolves to null.
		if(appname_string==null)appname_string="samurai defender";
		
		int appicon_id = res.getIdentifier("app_icon", "drawable", packname);
		final Notification note = new Notification(
				appicon_id, message,
				System.currentTimeMillis());
		note.setLatestEventInfo(context, appname_string, message, pendingIntent);
		// Auto-cancel removes the notification once the user taps it.
		note.flags = Notification.FLAG_AUTO_CANCEL;
		
		/* 通知 */
		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(
		        Context.NOTIFICATION_SERVICE);
		// Every message uses id 0, so a new message replaces the previous notification instead of
		// adding another.
		notificationManager.notify(0,note);
	}

	/**
	 * 登録エラー
	 */
	@Override
	protected void onRegistrationError(String error) {
		if(ADMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(ADMBinding.gameObjectName,  "OnError", error );
		}
	}
	
	/**
	 * 登録成功
	 */
	@Override
	protected void onRegistered(String registrationId) {
		if(ADMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(ADMBinding.gameObjectName,  "OnRegistered", registrationId );
		}
	}
	
	/**
	 * 登録解除成功
	 */
	@Override
	protected void onUnregistered(String registrationId) {
		if(ADMBinding.gameObjectName!=null){
			UnityPlayer.UnitySendMessage(ADMBinding.gameObjectName,  "OnUnregistered", registrationId );
		}
	}

	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			super(ADMMessageHandler.class);
		}
	}
	
}

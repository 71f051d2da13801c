/*
 * Unity activity that hands itself to AdBindObjects on creation and notifies it of pause, resume
 * and destroy. Each notice comes before the superclass handles the event, so the ad views follow
 * the activity lifecycle.
 */
package jp.co.syterio.player;

import android.os.Bundle;

import com.prime31.UnityPlayerNativeActivity;

import jp.co.syterio.adbind.AdBindObjects;

public class LKUnityPlayerNativeActivity extends UnityPlayerNativeActivity 
{
	@Override
    protected void onCreate (Bundle bundle)
    {
        // 通常のアクティビティの初期化
        super.onCreate(bundle);
        // アクティビティをセット
        AdBindObjects.OnCreate(this);
    }

    // 終了
    @Override
    protected void onDestroy ()
    {
        AdBindObjects.OnDestroy();
        super.onDestroy();
    }

    // 広告停止
    @Override
    public void onPause()
    {
        AdBindObjects.OnPause();
        super.onPause();
    }

    // 広告再開
   @Override
    public void onResume()
    {
        AdBindObjects.OnResume();
        super.onResume();
    }
    
}

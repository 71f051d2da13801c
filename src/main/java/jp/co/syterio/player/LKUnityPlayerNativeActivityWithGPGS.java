/*
 * Game-services activity that publishes itself in a static field for GPGameServicesBinding and
 * forwards sign-in outcomes and activity results to it.
 */
package jp.co.syterio.player;

import android.content.Intent;
import android.os.Bundle;

public class LKUnityPlayerNativeActivityWithGPGS extends BaseGameActivity 
{
    /**
     * Set in onCreate and cleared in onDestroy; null means no live activity, which the binding's
     * service methods check before acting.
     */
    public static LKUnityPlayerNativeActivityWithGPGS currentActivity=null;

    @Override
    protected void onCreate (Bundle bundle)
    {
        // 通常のアクティビティの初期化
        super.onCreate(bundle);
        currentActivity=this;
    }
	@Override
    protected void onDestroy ()
    {
		currentActivity=null;
        super.onDestroy();
    }

	 // Intent終了処理
    @Override
    protected void onActivityResult(int requestCode, int responseCode,Intent intent)
    {
    	// The binding sees the result before the superclass handles it.
    	GPGameServicesBinding.OnStaticActivityResult(requestCode,responseCode,intent);
        super.onActivityResult(requestCode, responseCode, intent);
    }
	@Override
	public void onSignInFailed() {
		GPGameServicesBinding.OnSignInFailed();
	}
	@Override
	public void onSignInSucceeded() {
		GPGameServicesBinding.OnSignInSucceeded();
	}

}

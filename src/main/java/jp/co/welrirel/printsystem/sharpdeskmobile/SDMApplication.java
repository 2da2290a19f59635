/*
 * Holds a weak reference to the application context so code can look it up statically. At startup
 * it requests a network through NetworkManager on API 21 and above, then sets up the directory
 * paths. On termination it unregisters the same network callback before calling the superclass.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.ref.WeakReference;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;

/**
 * Sharpdesk Mobile
 * SDMApplication
 */
public class SDMApplication extends Application {

    private static WeakReference<Context> mContext;

    /**
     * Returns null before onCreate has run, or after the referenced context has been garbage
     * collected.
     */
    public static Context getContext(){

        if (mContext != null){
            return mContext.get();
        }else{
            return null;
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = new WeakReference<Context>(getApplicationContext());

		// Android5.0以上の場合
		if (Build.VERSION.SDK_INT >= 21){
			// ネットワークAPI設定
			NetworkManager.getInstance().requestNetwork( (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE) );
		}
		//ディレクトリパス設定
		PathConstants.initializePath(this);
	}
	
	@Override
	public void onTerminate() {
		// Android5.0以上の場合
		if (Build.VERSION.SDK_INT >= 21){
			// ネットワークAPI解除
	        NetworkManager.getInstance().unregisterNetworkCallback( (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE) );
		}
		
		super.onTerminate();
	}
}

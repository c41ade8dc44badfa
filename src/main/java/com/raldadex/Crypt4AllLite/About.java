/*
 * Shows the bundled about.html asset in a WebView and applies the shared fullscreen flag. Any
 * failure during setup is logged through CommonClass.LogFunction instead of being thrown.
 */
package com.raldadex.Crypt4AllLite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

public class About extends Activity {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);	

			// fullscreenApp is shared static state read once at creation, so changing it affects
			// only activities created afterwards.
			if (CommonClass.fullscreenApp)
            {
        		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
			setContentView(R.layout.activity_about);        
	
			WebView webView = (WebView)findViewById(R.id.webView1);
			webView.getSettings().setJavaScriptEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
            	// setLayerType with a software layer needs API 11, hence the version check.
            	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
	        webView.loadUrl("file:///android_asset/about.html");
		}
		catch (Exception e) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}
}

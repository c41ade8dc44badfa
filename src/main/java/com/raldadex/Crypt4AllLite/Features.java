/*
 * Displays the packaged features.html page in a WebView with JavaScript turned off. It uses the
 * same fullscreen check and error logging as About.
 */
package com.raldadex.Crypt4AllLite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

public class Features extends Activity {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			        
			if (CommonClass.fullscreenApp)
            {
        		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
			
			setContentView(R.layout.activity_features);   
	
			// The layout must contain a WebView with id webView1; if it does not, the call fails
			// and the exception is only logged.
			WebView webView = (WebView)findViewById(R.id.webView1);
			webView.getSettings().setJavaScriptEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
            	// The version check guarantees API 11, which setLayerType requires.
            	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
	        webView.loadUrl("file:///android_asset/features.html");
		}
		catch (Exception e) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}
}

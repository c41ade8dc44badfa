// Stand-in for the ad SDK's entry point: ad services are not rebuilt here, so nothing starts.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}
}

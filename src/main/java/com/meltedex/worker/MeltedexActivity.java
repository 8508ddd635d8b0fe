/*
 * Shows the URL from its launch intent in an AppWebView built with the SDK's cookie and API key.
 * When closed, it shows any pending cachedInfo text once as a long toast and then clears it.
 */
package com.meltedex.worker;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

public class MeltedexActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Meltedex.init must have run first, because getReference is null until then.
		Meltedex meltedex = Meltedex.getReference();
		String url = getIntent().getStringExtra("url");
		setContentView(new AppWebView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, url, meltedex.getCookie(), meltedex.getApiKey(), "android"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MeltedexConfig.cachedInfo != null) {
			Toast.makeText(getApplicationContext(), MeltedexConfig.cachedInfo, Toast.LENGTH_LONG).show();
			MeltedexConfig.cachedInfo = null;
		}
	}
}

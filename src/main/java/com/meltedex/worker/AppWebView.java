/*
 * Hosts a full-size WebView inside a LinearLayout, sets the given cookie for the URL and loads it
 * with JSON Content-Type and Accept headers. Page script reaches native code through four named
 * bridge objects: one opens a share chooser, one stores a message in MeltedexConfig.cachedInfo,
 * one finishes the hosting activity, and one is a MeltedexJsInterface. Links with the market
 * scheme go to an activity through an intent, and load an https store page when no activity
 * handles them. Any load error replaces the WebView with a centred apology message.
 */
package com.meltedex.worker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The context must be an Activity for market links and a MeltedexActivity for the play-now bridge,
 * because both cast it without a check.
 */
@SuppressLint("ViewConstructor") class AppWebView extends LinearLayout {

	private Context		context;
	private WebView	webView;

	@SuppressLint("SetJavaScriptEnabled")
	public AppWebView(Context context, int width, int height, String url, String cookie, String key, String deviceOs) {
				super(context);
				// The cookie is set before loadUrl so that the first request already carries it.
				CookieManager.getInstance().setCookie(url, cookie);

				this.context = context;
				webView = new WebView(context);

				LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); // w/h
				webView.setLayoutParams(_params);
				addView(webView);

				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean isOverriden = false;
						// Only market links are intercepted; returning false for every other URL
						// lets the WebView load it itself.
						if (Uri.parse(url).getScheme().equals("market")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								Activity host = (Activity) view.getContext();
								host.startActivity(intent);
								isOverriden = true;
							} catch (ActivityNotFoundException anfe) {
								Uri uri = Uri.parse(url);
								view.loadUrl("https://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
								isOverriden = true;
							}
						}
						return isOverriden;
					}

					@Override
					public void onLoadResource(WebView view, String url) {
						super.onLoadResource(view, url);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						// Swaps the page for the static message panel; the page is not retried
						// automatically.
						removeSubview();
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
					}
				});
				// JavaScript must be on, or page script cannot call any of the bridge objects
				// added below.
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setUseWideViewPort(true);


				// Page script sees these objects as globals under these names, e.g.
				// MeltedexShare.showShareOption(title, msg, url).
				webView.addJavascriptInterface(new ShareBridge(context), "MeltedexShare");
				webView.addJavascriptInterface(new ToastBridge(context), "MeltedexToast");
				webView.addJavascriptInterface(new MeltedexJsInterface(context), "Meltedex");
				webView.addJavascriptInterface(new PlayNowBridge(context), "MeltedexPlayNow");

				Map<String, String> extraHeaders = formHeaders();
				webView.loadUrl(url, extraHeaders);
	}

	private Map<String, String> formHeaders() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Content-Type", "application/json");
		map.put("Accept", "application/json");

		return map;
	}

	/**
	 * Detaches the WebView and adds a white, full-size vertical layout that centres a black
	 * TextView with the fixed apology text.
	 */
	private void removeSubview() {
		removeView(webView);
		LinearLayout _subView = new LinearLayout(context);
		LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); // w/h
		_subView.setLayoutParams(_params);
		_subView.setGravity(Gravity.CENTER);
		_subView.setBackgroundColor(Color.WHITE);
		_subView.setOrientation(VERTICAL);
		addView(_subView);

		TextView _textView = new TextView(context);
		_subView.addView(_textView);
		_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); // w/h
		_textView.setLayoutParams(_params);
		_textView.setGravity(Gravity.CENTER);
		_textView.setText("Apologies for any inconvenience.\nTry reloading this in a few moments.");
		_textView.setTextColor(Color.BLACK);
	}
	
	/**
	 * Bridge methods run on a WebView background thread, not the UI thread.
	 */
	private class ShareBridge {
		private Context	context;

		ShareBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showShareOption(String title, String msg, String url) {
			shareIntent(context, title, msg, url);
		}
	}
	
	private class ToastBridge {
		ToastBridge(Context context) {
			// noop;
		}
		
		@JavascriptInterface
		public void saveToastMsg(String message) {
			// Overwrites a shared static field, so the last message sent by the page wins.
			MeltedexConfig.cachedInfo = message;
		}
	}
	
	private class PlayNowBridge {
		Context	context;
		
		PlayNowBridge(Context context) {
			this.context = context;
		}
		
		@JavascriptInterface
		public void playNow() {
			((MeltedexActivity) this.context).finish();
		}
	}
	
	
	
	/**
	 * The chooser wraps an email-typed send intent. Its initial-intents list holds one explicit
	 * intent per activity that handles text/plain send, each with text shaped for that package, so
	 * those targets appear next to the email handlers.
	 */
	private void shareIntent(Context context, String subject, String text, String url){
		   Intent i=new Intent();
		   i.setAction(Intent.ACTION_SEND);
		   i.putExtra(Intent.EXTRA_TEXT, text);
		   i.putExtra(Intent.EXTRA_SUBJECT, subject);
		   i.setType("message/rfc822");
		   PackageManager pm = context.getPackageManager();
		   Intent mainIntent = new Intent(Intent.ACTION_SEND);
		   mainIntent.setType("text/plain");

		   Intent chooseIntent = Intent.createChooser(i, "Share Via");

		   List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);
		   List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		   for(int j=0;j<launchables.size();j++){
			    ResolveInfo ri = launchables.get(j);
			    String packName = ri.activityInfo.packageName;
			    Intent intent = new Intent();
			    intent.setComponent(new ComponentName(packName, ri.activityInfo.name));
			    intent.setAction(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    // Matching is by substring of the package name, and the first branch that matches
			    // wins; every package that matches none of them gets subject, text and url on
			    // separate lines.
			    if(packName.contains("twitter")) {
			     intent.putExtra(Intent.EXTRA_TEXT,subject+"\n"+text+"\n"+url);
			    } else if(packName.contains("facebook")) {
			     intent.putExtra(Intent.EXTRA_TEXT,url);
			    } else if(packName.contains("com.google.android.gm")) {
			     intent.putExtra(Intent.EXTRA_SUBJECT,subject);
			     intent.putExtra(Intent.EXTRA_TEXT,text+"\n"+url);
			    } else {
			     intent.putExtra(Intent.EXTRA_TEXT,subject+"\n"+text+"\n"+url);
			    }

			    // Each entry shows the resolved activity's own label and icon, with its package
			    // name as the source package.
			    intentList.add(new LabeledIntent(intent, packName, ri.loadLabel(pm), ri.icon));
			   }
		   LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
		   chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

		   context.startActivity(chooseIntent);
	}
}

/*
 * Shows a server page in a WebView, taking the address from the "Urlstring" extra and turning a
 * 20-character scanned code into a lookup page address. Before loading, it copies the saved login
 * cookie into the WebView cookie store. Links stay inside the same WebView, and the back key walks
 * its history first. The title buttons return to IndexActivity or open the scanner.
 */
package com.example.sd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebActivity extends Activity {

	private WebView webView;
	private ProgressBar pb;
	public Button btnBack;
	public TextView tvTitle;
	public Button head_TitlePzBtn,btnNext;
	private String myCookie = "";
	private String FILE = "savenamepwd";
	private SharedPreferences sp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered so ActivityManager's exit() call covers this activity too.
		ActivityManager.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acivity_web);
		// 强制为竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		pb = (ProgressBar) this.findViewById(R.id.pb);
		pb.setMax(100);

		// Builds and loads the page during onCreate, so the intent extra must already be present.
		init();

		btnBack = (Button) this.findViewById(R.id.TitleBackBtn);
		head_TitlePzBtn = (Button) this.findViewById(R.id.head_TitlePzBtn);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens IndexActivity by explicit intent and finishes this one so the web page
				// leaves the back stack.
				Intent It5 = new Intent(WebActivity.this, IndexActivity.class);
				WebActivity.this.startActivity(It5);
				WebActivity.this.finish();
			}
		});

		head_TitlePzBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent It = new Intent(WebActivity.this, ScanAcivity.class);
				startActivity(It);
			}
		});

	}

	/**
	 * 同步一下cookie
	 */
	@SuppressWarnings("deprecation")
	public static void synCookies(Context context, String url) {
		Log.i("webview请求.........", "111111111111111111111111111111");
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
		cookieSyncManager.sync();
		CookieManager cookieManager = CookieManager.getInstance();
		// Clears cookies for all hosts, not only for url.
		cookieManager.removeAllCookie();// 移除
		cookieManager.setCookie(url, "ASPSESSIONIDCQRQABBT=SESSION_ID_PLACEHOLDER");
		cookieManager.setCookie(url, "cck_lasttime=1457281093156");
		cookieManager.setCookie(url, "cck_count=0");
		cookieManager.setCookie(url, "MM%5FUsername=");
		cookieManager.setCookie(url, "MM%5FGss=%BC%AA%C1%D6%CA%A1");
		cookieManager.setCookie(url, "MM%5FGsqx=%B2%FD%D2%D8%C7%F8");
		// Pushes the cookies just set out to persistent storage.
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Sets up the WebView and works out the final address. It then installs the saved cookies,
	 * loads the page, and attaches the link and progress clients.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		webView = (WebView) this.findViewById(R.id.webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);

		// 设置是否允许JavaScript脚本运行，默认为false。设置true时，会提醒可能造成XSS漏洞
		webView.getSettings().setJavaScriptEnabled(true);

		// 设置是否开启DOM
		// 存储API权限，默认false，未开启，设置为true,WebView能够使用
		// DOM存储API，只针对包含此WebView的而不是全局性的。
		// LocalStroage，sessionStorage作用域的区别:
		//
		// localStroage – 同源的所有标签页和窗口
		//
		// sessionStorage- 单个标签页(或窗口)

		webView.getSettings().setDomStorageEnabled(true);
		webView.requestFocus();
		webSettings.setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// 设置是否支持缩放,如果调用setBuiltInZoomControls(true);这个方法设置为true，此属性会自动被设定为true，
		webView.getSettings().setSupportZoom(false);
		// 定义是否应该使用WebView提供的缩放支持,默认为false。
		webView.getSettings().setBuiltInZoomControls(true);
		webView.requestFocusFromTouch();
		// 不使用缓存:
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Assumes the extras bundle exists and holds "Urlstring"; IndexActivity's three page
		// buttons always put it there.
		String Urlstring = getIntent().getExtras().getString("Urlstring");
		// 20位的字符串是扫码得到的编号
		if (Urlstring.length() == 20) {
			// A 20-character value such as "ABCDEFGHIJ0123456789" becomes base +
			// "/smappjg.asp?id=ABCDEFGHIJ0123456789". A full page address is longer and loads
			// unchanged.
			Urlstring = GetServerUrl.getUrl().concat("/smappjg.asp?id=")
					+ Urlstring;
		}
		/**
		 * 设置Cookie
		 */
		sp = this.getSharedPreferences(FILE, MODE_PRIVATE);
		myCookie = sp.getString("myCookies", "");
		String[] spStr;
		// Splits the saved cookie into name=value parts. The block below reads indexes 0 to 5, so
		// a server address needs at least six parts.
		spStr = myCookie.split(";");
		String hostUrl = Urlstring;

		CookieSyncManager.createInstance(this);
		// 在创建webview同时创建CookieSyncManager
		CookieSyncManager.getInstance().sync();
		// 同步cookie
		CookieManager.getInstance().removeAllCookie();// 移除
		// Only addresses under the server base get the login cookies. The trailing "/" stops a
		// path that merely begins with the same text from matching.
		if (hostUrl.startsWith(GetServerUrl.getUrl().concat("/"))) {
			CookieManager.getInstance().setCookie(hostUrl, spStr[0]);
			CookieManager.getInstance().setCookie(hostUrl, spStr[1]);
			CookieManager.getInstance().setCookie(hostUrl, spStr[2]);
			CookieManager.getInstance().setCookie(hostUrl, spStr[3]);
			CookieManager.getInstance().setCookie(hostUrl, spStr[4]);
			CookieManager.getInstance().setCookie(hostUrl, spStr[5]);
		}
		// Flushes the cookies before loadUrl so the first request can send them.
		CookieSyncManager.getInstance().sync();
		webView.loadUrl(Urlstring);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading here and returning true keeps every clicked link inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Hides the bar once a load reports full progress.
				if (newProgress == 100) {
					pb.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only with no history left does the default
		// handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

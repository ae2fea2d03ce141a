/*
 * Shows a login form filled from the "savenamepwd" preferences and posts name and password to
 * login.asp on a background thread. That thread joins the Set-Cookie values into one string, or
 * leaves null on failure, and passes it to handler. The handler saves the session and the remember
 * choice, opens IndexActivity and finishes.
 */
package com.example.sd;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity {

	private EditText etName, etPassword;
	private CheckBox ckbjjzh;
	private String FILE = "savenamepwd";
	private SharedPreferences sp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityManager.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		sp = this.getSharedPreferences(FILE, MODE_PRIVATE);
		etName = (EditText) findViewById(R.id.etName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		ckbjjzh = (CheckBox) findViewById(R.id.ckbjjzh);
		etName.setText(sp.getString("name", ""));
		// The name is always restored; the password only when the last login saved "YES" under
		// isMemory.
		if (sp.getString("isMemory", "").equals("YES")) {
			etPassword.setText(sp.getString("password", ""));
		}
		ckbjjzh.setChecked(sp.getBoolean("ckbjjzh", false));

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = etName.getText().toString();
				final String password = etPassword.getText().toString();
				if (name.equals("") || password.equals("")) {
					Toast.makeText(LoginActivity.this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// Network calls on Android's main thread throw, so the request runs here and the
				// result returns through handler.
				new Thread() {
					public void run() {
						String myCookies = null;
						try {
							HttpURLConnection conn = (HttpURLConnection) new URL(GetServerUrl
									.getUrl().concat("/login.asp")).openConnection();
							conn.setDoOutput(true);
							OutputStream os = conn.getOutputStream();
							os.write(("name=" + URLEncoder.encode(name, "UTF-8") + "&password="
									+ URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
							os.close();
							// Any other status, such as 403 for a wrong password, leaves myCookies
							// null, which the handler reports as failure.
							if (conn.getResponseCode() == 200) {
								myCookies = "";
								// Key 0 is the status line and has a null key, so the scan starts
								// at 1 and stops at the first missing key. A header "a=1; path=/"
								// adds "a=1;".
								for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
									if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
										myCookies += conn.getHeaderField(i).split(";")[0] + ";";
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.obtainMessage(0, myCookies).sendToTarget();
					}
				}.start();
			}
		});
	}

	/**
	 * Built while the activity is constructed on the main thread, so it runs on the main looper
	 * and may touch the views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				return;
			}
			boolean remember = ckbjjzh.isChecked();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("myCookies", (String) msg.obj);
			editor.putString("name", etName.getText().toString());
			editor.putString("isMemory", remember ? "YES" : "NO");
			editor.putBoolean("ckbjjzh", remember);
			// When the box is unchecked, an empty password is written, which clears any remembered
			// one.
			editor.putString("password", remember ? etPassword.getText().toString() : "");
			editor.commit();
			startActivity(new Intent(LoginActivity.this, IndexActivity.class));
			finish();
		}
	};
}

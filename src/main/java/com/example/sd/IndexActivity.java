/*
 * Acts as the home screen. It sends the user to LoginActivity when no cookie is saved, runs an
 * update check at most once per day, and opens server pages in WebActivity, the scanner, logout or
 * quit from its buttons. The update check runs UpdateInfoService on a background thread, then
 * posts to handler1 on the UI thread. There it shows a dialog and, if accepted, starts the
 * download behind a progress dialog. The "savenamepwd" preferences carry the login cookie, user
 * name and last check time across launches.
 */
package com.example.sd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class IndexActivity extends Activity {

	private Button btnWebAcivityBas, btnWebAcivitySgba, btnWebAcivityUpuser,
			btnUnAtuo, btnQuit, btnScanAcivity, btnUpdate;
	private TextView tv_User;
	private ButtonListener Listener;
	private String isMemory = "";
	private String myCookie = "";
	/**
	 * Same preferences file name WebActivity reads, so both see one "myCookies" value.
	 */
	private String FILE = "savenamepwd";
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;
	static String name, password;
	/** 记录上次点击Back键的时刻 */
	private long exitTime = 0;
	/**
	 * Persisted under "lastUpdateTime" and compared against the clock in onCreate to limit update
	 * checks.
	 */
	private long lastUpdateTime;
	/**
	 * Filled on the background thread in checkUpdate and read later by showUpdateDialog and its
	 * download button.
	 */
	private UpdateInfo info;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity with the ActivityManager singleton, which the quit and
		// double-back paths call exit() on.
		ActivityManager.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		sp = this.getSharedPreferences(FILE, MODE_PRIVATE);
		editor = sp.edit();

		lastUpdateTime = sp.getLong("lastUpdateTime", 0);
		name = sp.getString("name", "");
		myCookie = sp.getString("myCookies", "");
		// An empty saved cookie means no login is stored, so this opens LoginActivity and then
		// kills its own process.
		if (myCookie.equals("")) {
			Intent Itt = new Intent(this, LoginActivity.class);
			startActivity(Itt);
			android.os.Process.killProcess(android.os.Process.myPid());

		}

		// 每天最多检查一次更新
		if (lastUpdateTime + 1000 * 60 * 60 * 24 < System
				.currentTimeMillis()) {

			// The timestamp is committed before checkUpdate runs, so a check that throws is still
			// not retried until a day later. On first run the stored value is 0, so 0 + 86,400,000
			// ms is below the current time and a check always starts.
			lastUpdateTime = System.currentTimeMillis();
			editor.putLong("lastUpdateTime", lastUpdateTime);
			editor.commit();

			checkUpdate();
		}

		tv_User = (TextView) findViewById(R.id.tv_User);
		// Shows the user name read from preferences above, or an empty string if none was saved.
		tv_User.setText(name);
		Listener = new ButtonListener();
		FindView();
		SetClikListener();

	}

	private void FindView() {
		btnWebAcivityBas = (Button) findViewById(R.id.btnWebAcivityBas);
		btnWebAcivitySgba = (Button) findViewById(R.id.btnWebAcivitySgba);
		btnWebAcivityUpuser = (Button) findViewById(R.id.btnWebAcivityUpuser);
		btnUnAtuo = (Button) findViewById(R.id.btnUnAtuo);
		btnQuit = (Button) findViewById(R.id.btnQuit);
		btnScanAcivity = (Button) findViewById(R.id.btnScanAcivity);
	}

	private void SetClikListener() {
		btnWebAcivityBas.setOnClickListener(Listener);
		btnWebAcivitySgba.setOnClickListener(Listener);
		btnWebAcivityUpuser.setOnClickListener(Listener);
		btnUnAtuo.setOnClickListener(Listener);
		btnQuit.setOnClickListener(Listener);
		btnScanAcivity.setOnClickListener(Listener);
	}

	/**
	 * One listener serves every menu button; each WebActivity case passes the page to open as the
	 * "Urlstring" extra, which WebActivity loads.
	 */
	protected class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			switch (view.getId()) {
			case R.id.btnWebAcivityBas:
				Intent It1 = new Intent(IndexActivity.this, WebActivity.class);
				bundle.putString(
						"Urlstring",
						GetServerUrl.getUrl()
								.concat("/jfcx.asp"));
				It1.putExtras(bundle);
				startActivity(It1);
				break;
			case R.id.btnWebAcivitySgba:
				Intent It2 = new Intent(IndexActivity.this, WebActivity.class);
				bundle.putString("Urlstring", GetServerUrl.getUrl().concat(
						"/sgba2wm.asp"));
				It2.putExtras(bundle);
				IndexActivity.this.startActivity(It2);
				break;
			case R.id.btnWebAcivityUpuser:
				Intent It3 = new Intent(IndexActivity.this, WebActivity.class);
				bundle.putString("Urlstring",
						GetServerUrl.getUrl().concat("/upuser.asp"));
				It3.putExtras(bundle);
				IndexActivity.this.startActivity(It3);
				break;
			case R.id.btnUnAtuo:
				// Blanking "myCookies" is what makes the next onCreate route to LoginActivity; the
				// other two keys are reset so the login screen does not restore the saved account.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("isMemory", "NO");
				editor.putBoolean("ckbjjzh", false);
				editor.putString("myCookies", "");
				editor.commit();
				Intent it = new Intent(IndexActivity.this, LoginActivity.class);
				IndexActivity.this.startActivity(it);
				IndexActivity.this.finish();
				break;
			case R.id.btnQuit:
				// Sends the user to the home screen first, then asks ActivityManager to exit and
				// ends the process.
				Intent home = new Intent(Intent.ACTION_MAIN);

				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				home.addCategory(Intent.CATEGORY_HOME);

				IndexActivity.this.startActivity(home);

				ActivityManager.getInstance().exit();

				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				break;
			case R.id.btnScanAcivity:
				Intent It5 = new Intent(IndexActivity.this, ScanAcivity.class);
				IndexActivity.this.startActivity(It5);
				break;
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isExit;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back must be pressed twice within 3000 ms to exit. A press at t shows the toast; a
			// second press at t+2000 exits, while one at t+4000 only shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 3000) {
				Toast.makeText(this, "再按一次退出程序!", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				ActivityManager.getInstance().exit();
			}
			// Back is always reported as handled, so the default finish never runs here.
			isExit = true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;

	}

	UpdateInfoService updateInfoService;

	@SuppressLint("HandlerLeak")
	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 4.检测是否需要更新
			if (updateInfoService.isNeedUpdate()) {
				// 5.通知用户下载
				showUpdateDialog();
			}
		}

	};

	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		// The network query runs off the main thread. If it throws, no message is sent, so no
		// dialog appears.
		new Thread() {
			public void run() {
				try {
					// 1.获取UpdateInfoService实例
					updateInfoService = new UpdateInfoService(
							IndexActivity.this);
					// 2.获取服务器的版本信息
					info = updateInfoService.getUpDateInfo();
					// 3.把handleMessage方法调用起来
					handler1.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 显示更新对话框
	 */
	private void showUpdateDialog() {
		// 1、创建提示框构建器
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 2、设置标题
		builder.setIcon(R.drawable.icon48);
		builder.setTitle("请升级APP至版本" + info.getVersion());
		// 3、设置描述内容
		builder.setMessage("检测到最新版本,请及时更新!");
		// Not cancelable, so the user must choose one of the two buttons.
		builder.setCancelable(false);
		// 5、设置确定按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 下载apk
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// Downloads only when external storage reports MEDIA_MOUNTED; otherwise it
					// just shows a toast.
					downFile(info.getUrl());
				} else {
					Toast.makeText(IndexActivity.this, "SD卡不可用，请插入SD卡",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 6、设置取消按钮
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					// Empty on purpose: an AlertDialog button dismisses the dialog by itself.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// 7、系统型提示框创建并显示
		builder.create().show();
	}

	/**
	 * 下载apk
	 */
	void downFile(final String url) {
		// Only reached from the update dialog, which is shown after updateInfoService has been
		// set. The horizontal dialog starts at 0 and is handed to downLoadFile together with
		// handler1.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍候...");
		progressDialog.setProgress(0);
		progressDialog.show();
		updateInfoService.downLoadFile(url, progressDialog, handler1);
	}

}

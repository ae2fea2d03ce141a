/*
 * Reads the server's update.txt, whose first line is a version and second a path appended to the
 * server URL, and compares that version with the installed versionName. getUpDateInfo must succeed
 * before isNeedUpdate can give true. downLoadFile streams the package to external storage while
 * advancing the dialog, then on the handler's thread opens the installer or shows a failure toast.
 */
package com.example.sd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

public class UpdateInfoService {
	private Context context;
	private UpdateInfo info;

	public UpdateInfoService(Context context) {
		this.context = context;
	}

	/**
	 * Blocks on the network, so it must be called off the main thread. For example, lines "1.1"
	 * and "/sd.apk" give version "1.1" and the URL base + "/sd.apk".
	 */
	public UpdateInfo getUpDateInfo() throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new URL(GetServerUrl.getUrl().concat("/update.txt")).openStream(), "UTF-8"));
		info = new UpdateInfo(reader.readLine(), GetServerUrl.getUrl().concat(
				reader.readLine()));
		reader.close();
		return info;
	}

	/**
	 * Any difference counts, older or newer. If info is still null, the exception is caught and
	 * false is returned.
	 */
	public boolean isNeedUpdate() {
		try {
			return !info.getVersion().equals(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void downLoadFile(final String url, final ProgressDialog pDialog,
			final Handler handler) {
		new Thread() {
			public void run() {
				// Named after the text past the last '/', so ".../j/sd.apk" is saved as sd.apk in
				// the storage root.
				final File file = new File(Environment.getExternalStorageDirectory(),
						url.substring(url.lastIndexOf("/") + 1));
				boolean done = false;
				try {
					URLConnection conn = new URL(url).openConnection();
					pDialog.setMax(conn.getContentLength());
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch, count = 0;
					while ((ch = is.read(buf)) != -1) {
						fos.write(buf, 0, ch);
						count += ch;
						pDialog.setProgress(count);
					}
					fos.close();
					is.close();
					done = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean ok = done;
				// 用post而不是消息：handler1收到消息会再检查一次更新
				handler.post(new Runnable() {
					public void run() {
						pDialog.cancel();
						if (ok) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file),
									"application/vnd.android.package-archive");
							context.startActivity(intent);
						} else {
							Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
}

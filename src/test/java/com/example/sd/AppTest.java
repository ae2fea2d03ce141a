/*
 * Runs the app's activities under Robolectric against AppServer serving stubs/www on a free local
 * port, so logins, update checks and downloads use real HTTP. Tests seed or read the shared
 * "savenamepwd" preferences, click views, and check started activities, toasts, dialogs and
 * WebView URLs. Background threads post to the main looper, which runs only when idled, so waitFor
 * polls and idles until a condition holds.
 */
package com.example.sd;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import android.app.*;
import android.content.*;
import android.hardware.Camera;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = AppServer.start(0, "stubs/www");
		// Port 0 lets the system pick a free port. The "/j" suffix puts app requests under
		// stubs/www/j, where the test expects sd.apk.
		GetServerUrl.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/j";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Runs up to 100 rounds of 50 ms, about five seconds, idling the main looper each time so that
	 * posted work runs. It returns silently on timeout, so waitFor(() -> false) simply waits the
	 * full time.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("savenamepwd", Context.MODE_PRIVATE);
	}

	/**
	 * The tests expect a time of 0 to trigger the version check and a recent time to skip it; the
	 * cookies mark the user as logged in.
	 */
	private static void saveSession(long lastUpdateTime) {
		prefs().edit().putString("name", "zhangsan").putLong("lastUpdateTime", lastUpdateTime)
				.putString("myCookies", "a=1;b=2;c=3;d=4;e=5;f=6").commit();
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertOpened(Class<?> expected, Activity activity) {
		assertEquals(expected.getName(), next(activity).getComponent().getClassName());
	}

	private static String loadedUrl(WebActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static void login(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.etName)).setText(name);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void startWithoutSessionLogsIn() throws Exception {
		// Without saved cookies, IndexActivity is expected to send the user to LoginActivity.
		assertOpened(LoginActivity.class, buildActivity(IndexActivity.class).setup().get());
		LoginActivity login = buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.ckbjjzh)).setChecked(true);
		login(login, "zhangsan", "123456");
		waitFor(login::isFinishing);
		assertOpened(IndexActivity.class, login);
		String[] cookies = prefs().getString("myCookies", "").split(";");
		assertEquals(6, cookies.length);
		// Each of the six "name=value; path=/" headers is cut to name=value;, and split drops the
		// empty text after the final ';'.
		assertTrue(cookies[0].startsWith("ASPSESSIONIDCQRQABBT="));
		assertEquals("MM%5FUsername=zhangsan", cookies[3]);
		assertEquals("123456", prefs().getString("password", ""));
	}

	@Test
	public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
		LoginActivity login = buildActivity(LoginActivity.class).setup().get();
		login(login, "zhangsan", "");
		// The empty password stops the click before any request, so this wait runs out and the
		// empty-field toast must still be the latest one.
		waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		// AppServer answers 403 here, so myCookies stays null and nothing is saved.
		login(login, "zhangsan", "654321");
		waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getString("myCookies", ""));
	}

	@Test
	public void menuOpensThePagesWithTheSessionCookies() {
		saveSession(System.currentTimeMillis());
		IndexActivity index = buildActivity(IndexActivity.class).setup().get();
		assertEquals("zhangsan", ((TextView) index.findViewById(R.id.tv_User)).getText().toString());
		index.findViewById(R.id.btnWebAcivitySgba).performClick();
		WebActivity web = buildActivity(WebActivity.class, next(index)).setup().get();
		assertEquals(GetServerUrl.url + "/sgba2wm.asp", loadedUrl(web));
		// The stored string is expected to be split at ';' and set into CookieManager for the
		// page, which reads it back joined by "; ".
		assertEquals("a=1; b=2; c=3; d=4; e=5; f=6", CookieManager.getInstance().getCookie(loadedUrl(web)));
		web.findViewById(R.id.head_TitlePzBtn).performClick();
		assertOpened(ScanAcivity.class, web);
		web.findViewById(R.id.TitleBackBtn).performClick();
		assertOpened(IndexActivity.class, web);
		assertTrue(web.isFinishing());
	}

	@Test
	public void logoutClearsTheSession() {
		saveSession(System.currentTimeMillis());
		IndexActivity index = buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.btnUnAtuo).performClick();
		assertEquals("", prefs().getString("myCookies", "x"));
		assertEquals("NO", prefs().getString("isMemory", ""));
		assertFalse(prefs().getBoolean("ckbjjzh", true));
		assertOpened(LoginActivity.class, index);
		assertTrue(index.isFinishing());
	}

	@Test
	public void quitAndBackTwiceFinishEveryActivity() {
		saveSession(System.currentTimeMillis());
		IndexActivity index = buildActivity(IndexActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序!", ShadowToast.getTextOfLatestToast());
		assertFalse(index.isFinishing());
		index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(index.isFinishing());

		index = buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.btnWebAcivityBas).performClick();
		WebActivity web = buildActivity(WebActivity.class, next(index)).setup().get();
		// checkExit throws, so an exit call from btnQuit fails instead of ending the test JVM.
		// checkPermission allows everything else, including removing this manager in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException();
			}
		});
		try {
			index.findViewById(R.id.btnQuit).performClick();
			fail();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(next(index).hasCategory(Intent.CATEGORY_HOME));
		// The WebActivity was never told to close, so its finishing shows that every registered
		// activity was closed.
		assertTrue(index.isFinishing() && web.isFinishing());
	}

	@Test
	public void newerVersionIsDownloadedAndOpened() throws Exception {
		saveSession(0);
		// The download writes to external storage, so storage is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IndexActivity index = buildActivity(IndexActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请升级APP至版本1.1", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(index).peekNextStartedActivity() != null);
		Intent install = next(index);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Byte-for-byte equality shows that downLoadFile copied the whole body into the file the
		// installer intent points at.
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/j/sd.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void noDialogForTheSameVersionOrACheckWithinADay() throws Exception {
		saveSession(System.currentTimeMillis() - 1000);
		buildActivity(IndexActivity.class).setup();
		// Waits the full five seconds so that a check that did run would have had time to show its
		// dialog.
		waitFor(() -> false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		saveSession(0);
		// This versionName is expected to match the served version, so isNeedUpdate gives false.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.example.sd").versionName = "1.1";
		buildActivity(IndexActivity.class).setup();
		waitFor(() -> false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void scanOpensThePageOfTheCode() throws Exception {
		saveSession(System.currentTimeMillis());
		ScanAcivity scan = buildActivity(ScanAcivity.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.surfaceView))
				.getFakeSurfaceHolder();
		SurfaceHolder.Callback callback = holder.getCallbacks().iterator().next();
		callback.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		// Sized for a 640 by 480 preview: 307200 luminance bytes plus half as many chroma bytes.
		// All zero, it holds no code, so scanning continues.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(scan.isFinishing());
		String id = "20161203000000000042";
		BitMatrix code = new QRCodeWriter().encode(id, BarcodeFormat.QR_CODE, 400, 400);
		// Makes a white frame, then draws the QR modules black into the top-left 400 by 400 pixels
		// of the luminance plane, with a row stride of 640.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				if (code.get(x, y))
					frame[y * 640 + x] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scan.isFinishing());
		// WebActivity is expected to build the page URL from the decoded id.
		assertEquals(GetServerUrl.url + "/smappjg.asp?id=" + id,
				loadedUrl(buildActivity(WebActivity.class, next(scan)).setup().get()));
		callback.surfaceDestroyed(holder);
		assertTrue(shadowOf(camera).isReleased());
	}
}

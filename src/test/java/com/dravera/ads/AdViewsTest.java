/*
 * Robolectric tests for the ad view, update view, downloader, overlay service and stat reporter,
 * run against a local HttpServer that serves bodies from a path-keyed map and logs every request
 * URI. Work on background threads is awaited by sleeping briefly and then draining the main
 * looper, for up to 250 rounds of at least 20ms each. Before each test a fresh SkipAdView becomes
 * the activity content and records click and skip events. Download outcomes reach the test through
 * a queue fed by one listener; because the listener list is static, tearDown always unregisters
 * it.
 */
package com.dravera.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravera.download.ApkDownloader;
import com.dravera.model.AdConfig;
import com.dravera.model.UpdateInfo;
import com.dravera.s.BackgroundService;
import com.dravera.stats.PlayStatReporter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {

	/**
	 * A tiny fixed payload, so a download finishes in one read and its final progress is exactly
	 * "4/4".
	 */
	private static final byte[] APK = {'P', 'K', 3, 4};

	/**
	 * Request path to response body; a path with no entry gets a 404 with no body.
	 */
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();

	/**
	 * Copy-on-write, because the server thread appends while the test thread reads.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	private final List<String> events = new ArrayList<String>();

	/**
	 * A blocking queue lets the test wait, with a timeout, for an outcome produced on the download
	 * thread.
	 */
	private final BlockingQueue<String> downloads = new LinkedBlockingQueue<String>();

	private String progress;

	private final ApkDownloader.ProgressListener downloadListener = new ApkDownloader.ProgressListener() {

		@Override
		public void onProgress(long max, long progress) {
			AdViewsTest.this.progress = progress + "/" + max;
		}

		@Override
		public void onComplete(String path) {
			downloads.add("complete " + path);
		}

		@Override
		public void onError(String errorMessage) {
			downloads.add("error");
		}
	};

	private HttpServer server;

	private Activity activity;

	private SkipAdView view;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads back the actual port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI().toString());
				byte[] body = bodies.get(exchange.getRequestURI().getPath());
				// A length of -1 tells the server that no response body follows.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7x3 PNG, so a decoded width of 7 proves the loaded image came from this server.
		Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		bodies.put("/ad.png", png.toByteArray());
		bodies.put("/app.apk", APK);
		// Points the shared reporter at the local server, so stat requests appear in requests.
		PlayStatReporter.getInstance().setReportUrl(url("/stats"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new SkipAdView(activity);
		view.setAdListener(new SkipAdView.AdListener() {

			@Override
			public void onAdClick() {
				events.add("click");
			}

			@Override
			public void onAdSkip() {
				events.add("skip");
			}
		});
		activity.setContentView(view);
	}

	@After
	public void tearDown() {
		// Removing a listener that was never added is harmless, and removing it here keeps the
		// static list from leaking between tests.
		ApkDownloader.removeListener(downloadListener);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Lets background threads run a little, then runs what they posted to the main thread. */
	private static void pause() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitRequest(String uri) throws InterruptedException {
		// Bounded at 250 rounds, so a request that never arrives fails the assertion after about
		// five seconds instead of hanging.
		for (int i = 0; i < 250 && !requests.contains(uri); i++) {
			pause();
		}
		assertTrue(requests.toString(), requests.contains(uri));
	}

	/**
	 * Every URL points at the local server, so loads, clicks and downloads can be observed.
	 */
	private AdConfig ad(String layoutType, int countdown) {
		AdConfig ad = new AdConfig();
		ad.setAdId("a1");
		ad.setAdType("banner");
		ad.setImageUrl(url("/ad.png"));
		ad.setClickUrl(url("/landing"));
		ad.setDownloadUrl(url("/app.apk"));
		ad.setPackageName("com.example.game");
		ad.setLayoutType(layoutType);
		ad.setCountdown(countdown);
		return ad;
	}

	private static RelativeLayout.LayoutParams params(View child) {
		return (RelativeLayout.LayoutParams) child.getLayoutParams();
	}

	@Test
	public void showsImageAdAndReportsImpression() throws Exception {
		view.setData(ad(null, 0));
		ImageView image = (ImageView) view.getChildAt(0);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// The banner height comes from the screen width; for a 320px-wide screen, 320 * 121 / 742
		// is 52 after integer division.
		assertEquals(width * 121 / 742, params(image).height);
		// Child 1 is the skip button, placed against the right edge.
		assertEquals(RelativeLayout.TRUE, params(view.getChildAt(1)).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
			pause();
		}
		assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// The expected query keeps the reporter's parameter order exactly, since the match is on
		// the whole URI string.
		awaitRequest("/stats?adId=a1&adType=banner&click=false&show=true");
	}

	@Test
	public void layoutRulesPlaceImageAndButton() {
		AdConfig ad = ad("bottom", 0);
		// With "hengping" and "bottom" the height comes from the screen height instead, and both
		// children are aligned to the bottom.
		ad.setOrientation("hengping");
		view.setData(ad);
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals(height * 121 / 742, params(view.getChildAt(0)).height);
		assertEquals(RelativeLayout.TRUE, params(view.getChildAt(0)).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, params(view.getChildAt(1)).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// Calling setData again rebuilds the layout, and "fullsreen" makes the image fill the
		// parent's height.
		view.setData(ad("fullsreen", 0));
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params(view.getChildAt(0)).height);
	}

	@Test
	public void textOnlyDisabledAndFailedPicture() throws Exception {
		AdConfig ad = ad(null, 0);
		ad.setTextOnly(true);
		view.setData(ad);
		// A text-only ad keeps just the skip button, whose label the assertion below checks.
		assertEquals(1, view.getChildCount());
		assertEquals("跳过", ((TextView) view.getChildAt(0)).getText().toString());
		ad.setDisabled(true);
		view.setData(ad);
		// A disabled ad leaves the view with no children at all.
		assertEquals(0, view.getChildCount());
		ad = ad(null, 0);
		ad.setImageUrl(url("/missing.png"));
		view.setData(ad);
		// Waits until the loader thread has posted its callback onto the main looper, then runs
		// it; the 404 cannot be decoded, so the image stays empty.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ImageView) view.getChildAt(0)).getDrawable());
	}

	@Test
	public void countdownTicksThenSkips() {
		AdConfig ad = ad(null, 3);
		ad.setTextOnly(true);
		view.setData(ad);
		TextView button = (TextView) view.getChildAt(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("跳过 3", button.getText().toString());
		// The label counts down once a second, from 3 to 1 after two seconds, and the skip event
		// only fires when the third second ends.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals("跳过 1", button.getText().toString());
		assertEquals(0, events.size());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("[skip]", events.toString());
	}

	@Test
	public void skipButtonCancelsCountdown() {
		view.setData(ad(null, 3));
		// Pressing the skip button reports only a click and cancels the countdown, so five more
		// seconds bring no skip event.
		view.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals("[click]", events.toString());
	}

	@Test
	public void linkAdOpensClickUrlAndReportsClick() throws Exception {
		view.setData(ad(null, 0));
		// Clicking a link ad's image closes it as a skip, opens the click URL and reports a click.
		view.getChildAt(0).performClick();
		assertEquals("[skip]", events.toString());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url("/landing"), intent.getDataString());
		awaitRequest("/stats?adId=a1&adType=banner&click=true&show=false");
		AdConfig ad = ad(null, 0);
		// Without a download URL the click still counts as a skip, but no activity is started.
		ad.setDownloadUrl(null);
		view.setData(ad);
		view.getChildAt(0).performClick();
		assertEquals("[skip, skip]", events.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedReportIsDroppedAndLaterReportsArrive() throws Exception {
		// The first report goes to port 1, where the test expects no server, so its failure must
		// not stop the second report from arriving.
		PlayStatReporter.getInstance().setReportUrl("http://127.0.0.1:1/stats");
		PlayStatReporter.getInstance().report("a2", "splash", false, true);
		PlayStatReporter.getInstance().setReportUrl(url("/stats"));
		PlayStatReporter.getInstance().report("a3", "splash", true, false);
		awaitRequest("/stats?adId=a3&adType=splash&click=true&show=false");
	}

	@Test
	public void downloadAdSavesApkAndOpensInstaller() throws Exception {
		// Registered before the click so that the first progress call is recorded.
		ApkDownloader.addListener(downloadListener);
		AdConfig ad = ad(null, 0);
		ad.setDownloadAd(true);
		view.setData(ad);
		view.getChildAt(0).performClick();
		// The downloader names the file after the package, inside the external cache directory.
		File file = new File(activity.getExternalCacheDir(), "com.example.game.apk");
		assertEquals("complete " + file.getPath(), downloads.poll(5, TimeUnit.SECONDS));
		assertEquals("4/4", progress);
		assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
		// The installer is launched on the download thread after onComplete, so the test polls for
		// it.
		for (int i = 0; i < 250 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			pause();
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// Relies on the view reading this same AdConfig object when clicked, so the second click
		// downloads from a path that returns 404.
		ad.setDownloadUrl(url("/missing.apk"));
		view.getChildAt(0).performClick();
		assertEquals("error", downloads.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void installedAppGetsCoverOrFullscreenAdOverTheScreen() {
		// The installed version is 1; an ad with version 2 leads to one service start and an ad
		// with an equal version to another, which are taken below as cover and fullscreen.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game";
		installed.versionCode = 1;
		shadowOf(activity.getPackageManager()).installPackage(installed);
		AdConfig ad = ad(null, 0);
		ad.setDownloadAd(true);
		ad.setVersionCode(2);
		view.setData(ad);
		view.getChildAt(0).performClick();
		Intent cover = shadowOf(activity).getNextStartedService();
		ad.setVersionCode(1);
		view.setData(ad);
		view.getChildAt(0).performClick();
		Intent fullscreen = shadowOf(activity).getNextStartedService();

		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(windowManager);
		// Counts windows that already exist, so the overlay added next is found at this index.
		int screens = windows.getViews().size();
		Robolectric.buildService(BackgroundService.class, cover).create().startCommand(0, 1);
		SkipAdView shown = (SkipAdView) windows.getViews().get(screens);
		// The cover overlay keeps the same image height as the inline ad.
		assertEquals(params(view.getChildAt(0)).height, params(shown.getChildAt(0)).height);
		// Skipping removes the overlay window, bringing the count back to the baseline.
		shown.getChildAt(1).performClick();
		assertEquals(screens, windows.getViews().size());
		Robolectric.buildService(BackgroundService.class, fullscreen).create().startCommand(0, 2);
		shown = (SkipAdView) windows.getViews().get(screens);
		// The fullscreen request makes the overlay image fill the window's height.
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params(shown.getChildAt(0)).height);
		shown.getChildAt(1).performClick();
		assertEquals(screens, windows.getViews().size());
	}

	private UpdateView showUpdateView() {
		UpdateInfo info = new UpdateInfo();
		info.setAppName("游戏中心");
		info.setTipText("发现新版本");
		info.setApkPath("/sdcard/game.apk");
		UpdateView update = new UpdateView(activity);
		update.setUpdateInfo(info);
		activity.setContentView(update);
		return update;
	}

	/**
	 * Walks down the view tree by child index, one index per level.
	 */
	private static View child(View parent, int... path) {
		for (int index : path) {
			parent = ((ViewGroup) parent).getChildAt(index);
		}
		return parent;
	}

	private static String text(View parent, int... path) {
		return ((TextView) child(parent, path)).getText().toString();
	}

	@Test
	public void updateDialogInstallsOrCancels() {
		UpdateView update = showUpdateView();
		// Layout reached by index: 0,0,0 is the title, 0,0,1 the tip, 0,0,2 the progress bar, and
		// 0,1 the button row with cancel at 0 and update at 1.
		assertEquals("更新游戏", text(update, 0, 0, 0));
		assertEquals("发现新版本", text(update, 0, 0, 1));
		assertEquals(View.GONE, child(update, 0, 0, 2).getVisibility());
		assertEquals("更新", text(update, 0, 1, 1));
		child(update, 0, 1, 1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The update button starts the installer on the configured APK path without finishing the
		// activity.
		assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertFalse(activity.isFinishing());
		assertEquals("取消", text(update, 0, 1, 0));
		child(update, 0, 1, 0).performClick();
		// Cancel finishes the activity.
		assertTrue(activity.isFinishing());
	}

	private void download(String path, String outcome) throws Exception {
		AdConfig ad = new AdConfig();
		ad.setPackageName("com.example.center");
		ad.setDownloadUrl(url(path));
		// added after the view, so it hears the outcome after the view does
		ApkDownloader.addListener(downloadListener);
		ApkDownloader.startDownload(activity, ad);
		// Each call waits up to five seconds for one outcome and then unregisters, so later
		// downloads in the same test use a clean listener list.
		assertEquals(outcome, downloads.poll(5, TimeUnit.SECONDS));
		ApkDownloader.removeListener(downloadListener);
	}

	@Test
	public void attachedUpdateViewFollowsDownload() throws Exception {
		UpdateView update = showUpdateView();
		// The expected text is built from File's toString, which is the same path string
		// onComplete reports.
		download("/app.apk", "complete " + new File(activity.getExternalCacheDir(), "com.example.center.apk"));
		ProgressBar bar = (ProgressBar) child(update, 0, 0, 2);
		// The progress bar is updated on the main thread, so the test waits for that update to
		// run.
		for (int i = 0; i < 250 && bar.getVisibility() != View.VISIBLE; i++) {
			pause();
		}
		assertEquals(4, bar.getMax());
		assertEquals(4, bar.getProgress());
		// While downloading, the button row is hidden and the title and tip show download texts.
		assertEquals(View.GONE, child(update, 0, 1).getVisibility());
		assertEquals("下载中...请勿退出当前页面", text(update, 0, 0, 0));
		assertTrue(text(update, 0, 0, 1).contains("安装游戏中心后"));

		// With the update view detached, a failed download leaves it not done; once it is attached
		// again, the same failure marks it done.
		activity.setContentView(view);
		download("/missing.apk", "error");
		assertFalse(update.isDone());
		activity.setContentView(update);
		download("/missing.apk", "error");
		assertTrue(update.isDone());
		// Running the posted update brings back the button row and the original title.
		pause();
		assertEquals(View.VISIBLE, child(update, 0, 1).getVisibility());
		assertEquals("更新游戏", text(update, 0, 0, 0));
	}
}

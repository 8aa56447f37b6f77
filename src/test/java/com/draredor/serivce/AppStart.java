/*
 * Drives the app under Robolectric, both for the tests and for scripted runs. prepareDevice must
 * run before launch, because onCreate reads the config file and the SD path note at start-up.
 * runUntil is the shared clock: each pass idles the main looper and forwards recorded start
 * intents to the live DownloadFileService. Anything that needs a download to progress therefore
 * calls runUntil or runFor. start replays the steps property through step and saves a screenshot
 * after each step.
 */
package com.draredor.serivce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import app.download.CryptoUtils;
import app.download.DownloadActivity;
import app.download.NotePadContract;
import app.download.R;

/**
 * The start: runs the app in Robolectric as a tablet would, and plays the host's part.
 * It writes what the device holds before the app starts (system/etc/config.txt and the
 * SD path note that another program keeps), launches the activity that the manifest names
 * as the launcher, hands each intent started with startService to the running service
 * (Robolectric only records them), and saves the screen as PNGs under target/.
 * Not picked up by mvn test; run it as the README says, with -Dsteps=... for a user's steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Counts start requests across the whole run, starting at 1, and is passed to onStartCommand
	 * as the startId.
	 */
	private static int startId;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static String sdPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/* 设备上的配置文件和SD卡路径记录(由其他程序写入) */
	public static void prepareDevice(String tableSuffix) throws Exception {
		// Written under external storage, which readConfig falls back to when
		// /system/etc/config.txt is missing. The content is table=<suffix>, GBK-encoded as
		// readConfig expects.
		File config = new File(sdPath(), "system/etc/config.txt");
		config.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(config)) {
			out.write(("table=" + tableSuffix + "\n").getBytes("GBK"));
		}
		ContentValues note = new ContentValues();
		// The title must equal the one queryNotes computes, so it uses the same encryption of mb,
		// with the UUID taken from a throwaway DownloadActivity on this application.
		note.put("title", CryptoUtils.encryptToHex("mb", new DownloadActivity().deviceUuid(app())));
		note.put("note", sdPath());
		app().getContentResolver().insert(NotePadContract.contentUri, note);
	}

	/* 启动清单中的启动界面 */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup takes the activity through create, start and resume; the 100 ms of looper passes
		// afterwards let posted work run.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		runFor(100);
		return controller;
	}

	/* 运行主线程，直到条件成立或超时 */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		// Each pass idles the main looper, forwards started services, then tests the condition, so
		// at least one pass runs even with a zero timeout. It returns false only when the deadline
		// passes with the condition still false.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			deliverStartedServices();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
	}

	public static void runFor(long ms) throws InterruptedException {
		// The condition never holds, so this always runs for the full time, sleeping 10 ms between
		// passes.
		runUntil(() -> false, ms);
	}

	/* 正在运行的下载服务(Android会把startService的Intent交给它) */
	public static DownloadFileService service() {
		final IBinder[] bound = new IBinder[1];
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// Flag 0 does not create the service, so the result is null unless the service is already
		// running. Binding and then unbinding right away only fetches the binder, which is cast to
		// DownloadBinder to reach its service field.
		app().bindService(new Intent(app(), DownloadFileService.class), connection, 0);
		shadowOf(Looper.getMainLooper()).idle();
		app().unbindService(connection);
		return bound[0] == null ? null : ((DownloadBinder) bound[0]).service;
	}

	private static void deliverStartedServices() {
		Intent intent;
		// Drains every recorded start intent. Intents without urlFile, and intents that arrive
		// when no service is running, are dropped rather than requeued.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			DownloadFileService service = intent.hasExtra("urlFile") ? service() : null;
			if (service != null)
				service.onStartCommand(intent, 0, ++startId);
		}
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are the same instant and metaState is 0; the event is
		// recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/* 通知栏里的下载通知打开下载管理 */
	public static Activity openNotification() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification, so a download must already have been started; with
		// none posted, get throws.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(app.download.DownloadManager.class, intent).setup().get();
	}

	public static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/* 一个用户操作: list, subjects, subject:N, click:N, manager, stop:N, close, exit */
	private static Activity step(Activity activity, String step) throws Exception {
		String[] parts = step.split(":");
		// A step such as click:3 splits into the action and 3; steps without a number use 0.
		int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		switch (parts[0]) {
		case "list":
			touch(activity.findViewById(R.id.imageButton1), MotionEvent.ACTION_UP, 1, 1);
			break;
		case "subjects":
			touch(activity.findViewById(R.id.spinner2), MotionEvent.ACTION_DOWN, 1, 1);
			break;
		case "subject":
			((Spinner) activity.findViewById(R.id.spinner2)).setSelection(n);
			break;
		case "click":
			ListView list = (ListView) activity.findViewById(R.id.listView1);
			// Builds the row's view from the adapter and clicks it through the list, so
			// onItemClick receives position n.
			list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
			break;
		case "manager":
			// Returns the manager, so later steps act on it instead of the main screen.
			return openNotification();
		case "stop":
			ListView rows = (ListView) activity.findViewById(R.id.download_list);
			rows.getChildAt(n).findViewById(R.id.stopImageButton).performClick();
			break;
		case "close":
			View corner = activity.findViewById(R.id.imageView1);
			// Scales the corner point from a 640x480 design; on a 1280x960 view it touches (1200,
			// 80).
			touch(corner, MotionEvent.ACTION_DOWN, corner.getWidth() * 600 / 640, corner.getHeight() * 40 / 480);
			break;
		case "exit":
			touch(activity.findViewById(R.id.imageButton_exit), MotionEvent.ACTION_DOWN, 1, 1);
			// Press and then release, because the exit button only finishes on release.
			touch(activity.findViewById(R.id.imageButton_exit), MotionEvent.ACTION_UP, 1, 1);
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
		return activity;
	}

	@Test
	public void start() throws Exception {
		prepareDevice(System.getProperty("suffix", ""));
		Activity activity = launch().get();
		save(activity, "start-0");
		int i = 0;
		// Steps are comma-separated; empty entries from leading, trailing or doubled commas are
		// skipped.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty())
				continue;
			activity = step(activity, step);
			runFor(2000);
			// File names count steps from 1 and replace the colon, so a second step of click:2 is
			// saved as start-2-click-2.png.
			save(activity, "start-" + ++i + "-" + step.replace(':', '-'));
			System.out.println("step " + i + " " + step + (activity.isFinishing() ? ": screen closed" : ""));
		}
		System.out.println("SD card (" + sdPath() + "):");
		list(new File(sdPath()), "  ");
	}

	private static void list(File dir, String indent) {
		// listFiles returns null for a plain file, which ends the recursion there.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			System.out.println(indent + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
			list(files[i], indent + "  ");
		}
	}
}

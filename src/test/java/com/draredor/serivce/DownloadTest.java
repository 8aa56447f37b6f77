/*
 * Drives the download screen under Robolectric against the local FileServer. Each test prepares
 * the device table, launches the activity and records every progress callback of the service as a
 * "name state" string. It then touches the image button that fills the list and clicks rows. The
 * callbacks list is written from the service side and read by polling conditions handed to
 * AppStart.runUntil, so access goes through its lock. A fresh FileServer is started before each
 * test and closed after it, because each one binds port 80.
 */
package com.draredor.serivce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.download.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String DOWNLOADS = "/教学软件/系统设置/下载中心/";

	private FileServer server;
	private final List<String> callbacks = new ArrayList<>();
	private Activity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// A null held path means no request is ever held back, so every file is served in one
		// piece.
		server = new FileServer(null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * The suffix picks which table AppStart.prepareDevice sets up; row 0 of table "2" names a file
	 * the server answers 404 for.
	 */
	private void launchAndList(String tableSuffix) throws Exception {
		AppStart.prepareDevice(tableSuffix);
		activity = AppStart.launch().get();
		AppStart.service().callbacks.register(new DownloadCallbackStub() {
			public void onDownloadProgress(String fileName, int state) {
				synchronized (callbacks) {
					callbacks.add(fileName + " " + state);
				}
			}
		});
		list = (ListView) activity.findViewById(R.id.listView1);
		AppStart.touch(activity.findViewById(R.id.imageButton1), MotionEvent.ACTION_UP, 1, 1);
		// Fails the test if the list still has no rows when runUntil gives up after 10000.
		assertTrue(AppStart.runUntil(() -> list.getCount() > 0, 10000));
	}

	private void click(int position) {
		// Builds a fresh row view for the position rather than using the displayed child, and
		// passes the position as the id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private boolean ended(String fileName) {
		synchronized (callbacks) {
			// A download counts as ended on state 203, which the tests see after success, or 204,
			// which they see after a missing file.
			return callbacks.contains(fileName + " 203") || callbacks.contains(fileName + " 204");
		}
	}

	private int notificationCount() {
		NotificationManager manager = (NotificationManager) AppStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().size();
	}

	@Test
	public void twoClicksDownloadRarAndUnpackItOntoSdCard() throws Exception {
		launchAndList("");
		// The first click only selects the row, as firstClickOnlySelects shows, so the second one
		// starts the download.
		click(0);
		click(0);
		assertTrue(AppStart.runUntil(() -> ended("数学口算练习.rar"), 10000));
		// Lets queued work run for a while after the ending callback, before the unpacked file and
		// the removed archive are checked.
		AppStart.runFor(100);

		assertTrue(new File(AppStart.sdPath(), "math-lesson.txt").isFile());
		assertFalse(new File(AppStart.sdPath() + DOWNLOADS + "数学口算练习.rar").exists());
		assertEquals("数学口算练习.rar 201", callbacks.get(0));
		// Everything between the first callback (201) and the last two (202, 203) must be a
		// progress value from 0 to 100.
		for (String callback : callbacks.subList(1, callbacks.size() - 2))
			assertTrue(callback, callback.matches("数学口算练习\\.rar (\\d|\\d\\d|100)"));
		assertEquals("[数学口算练习.rar 202, 数学口算练习.rar 203]",
				callbacks.subList(callbacks.size() - 2, callbacks.size()).toString());
		assertEquals(0, notificationCount());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void apkOpensInstallerAndStays() throws Exception {
		launchAndList("");
		click(1);
		click(1);
		assertTrue(AppStart.runUntil(() -> ended("英语单词.apk"), 10000));

		File apk = new File(AppStart.sdPath() + DOWNLOADS + "英语单词.apk");
		assertTrue(apk.isFile());
		// The finished apk must be handed to an ACTION_VIEW intent typed as a package archive and
		// pointing at the saved file.
		Intent installer = shadowOf(AppStart.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
	}

	@Test
	public void missingFileFailsWith204AndLeavesNoPartialFile() throws Exception {
		launchAndList("2");
		click(0);
		click(0);
		assertTrue(AppStart.runUntil(() -> ended("数学几何.rar"), 10000));

		assertEquals("[数学几何.rar 201, 数学几何.rar 204]", callbacks.toString());
		assertFalse(new File(AppStart.sdPath() + DOWNLOADS + "数学几何.rar").exists());
		assertEquals(0, notificationCount());
	}

	@Test
	public void firstClickOnlySelects() throws Exception {
		launchAndList("");
		click(2);
		AppStart.runFor(500);

		assertEquals(0, notificationCount());
		assertTrue(callbacks.isEmpty());
		TextView name = (TextView) list.getChildAt(2).findViewById(R.id.listitem_name);
		assertEquals(Color.WHITE, name.getCurrentTextColor());
	}

	@Test
	public void restartWithoutIntentStartsNothing() throws Exception {
		AppStart.prepareDevice("");
		AppStart.launch();
		// A null intent with start id 1 takes the restart path, which must leave the service idle.
		AppStart.service().onStartCommand(null, 0, 1);
		assertTrue(AppStart.service().isIdle());
	}
}

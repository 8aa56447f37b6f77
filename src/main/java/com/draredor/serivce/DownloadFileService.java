/*
 * Runs up to three downloads at once, each in a slot 0 to 2 whose entries in slotStates,
 * fileNames, downloadThreads, notifications and progressMaps hold its state. onStartCommand claims
 * a free slot, posts a notification, broadcasts CALLBACK_STATE_START and starts a DownloadThread.
 * That thread fills its slot's progress map and posts messages that ProgressHandler turns into
 * notification updates and client callbacks. Names put into downloadingFiles through the binder
 * mark downloads to cancel; threads poll containsDownload, free their slot when finished and stop
 * the service once every slot is idle.
 */
package com.draredor.serivce;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.download.DownloadManager;
import app.download.R;

/**
 * 下载文件服务，最多只能开三个线程同时工作
 */
public class DownloadFileService extends Service {
	/* 通知ID基数 */
	static final int NOTIFICATION_INDEX = 2131165185;

	/* Handler消息及下载线程状态 */
	static final int PROGRESS_STATE_SEEKING = 0;
	/**
	 * Together with SEEKING, these codes serve both as Handler message codes and as
	 * DownloadThread.state, so sendState can post a thread's state unchanged as a message.
	 */
	static final int PROGRESS_STATE_DECOMPRESSING = 1;
	static final int PROGRESS_STATE_DONE = 2;
	static final int PROGRESS_STATE_FAILED = 3;

	/* 回调状态 */
	public static final int CALLBACK_STATE_START = 201;
	/**
	 * Callback states start at 201, so they cannot be mistaken for the 0 to 100 percentages that
	 * progress broadcasts pass in the same argument.
	 */
	public static final int CALLBACK_STATE_DECOMPRESSING = 202;
	public static final int CALLBACK_STATE_DONE = 203;
	public static final int CALLBACK_STATE_FAILED = 204;

	/* 锁 */
	private boolean busy = false;

	/* 需要取消下载的文件(映射以便于查找) */
	Map downloadingFiles;

	/* 回调接口列表 */
	final RemoteCallbackList callbacks;

	/* Handler对象(主要用于消息发送) */
	Handler handler;

	/* 接口对象 */
	private final ServiceStub binder;

	/* SD卡路径 */
	String sdPath;

	/* 三个槽 */
	ArrayList progressMaps;
	ArrayList notifications;
	int[] slotStates; // -1代表空闲，1代表正在下载
	String[] fileNames;
	DownloadThread[] downloadThreads;
	NotificationManager notificationManager;

	/* 分配槽 */
	private int allocateSlot() {
		// Claims the first free slot in order; for example, with slot 0 busy and slot 1 free it
		// marks 1 busy and returns 1, and -1 means all three are in use.
		for (int i = 0; i < 3; i++)
			if (slotStates[i] == -1) {
				slotStates[i] = 1;
				return i;
			}
		return -1;
	}

	/* 创建进度条 */
	private Notification createNotification(int index, String fileName) {
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = "开始下载文件...";
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.down_notify_view);
		notification.contentView.setTextViewText(
				R.id.down_notify_file_name, fileName);
		notification.contentIntent = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, DownloadManager.class),
				0);
		notificationManager.notify(index + NOTIFICATION_INDEX, notification);
		return notification;
	}

	/* 送出回调 */
	void notifyCallbacks(String fileName, int state) {
		int nCnt = callbacks.beginBroadcast();
		for (int i = 0; i < nCnt; i++) {
			try {
				// Clients get nothing for a file marked for cancellation while its name stays in
				// the map.
				if (!downloadingFiles.containsKey(fileName)) {
					((DownloadCallback) callbacks.getBroadcastItem(i))
							.onDownloadProgress(fileName, state);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// finishBroadcast must follow every beginBroadcast, even when some callbacks threw.
		callbacks.finishBroadcast();
	}

	/* 确认是否空闲 */
	final boolean isIdle() {
		for (int i = 0; i < 3; i++)
			if (slotStates[i] == 1)
				return false;
		return true;
	}

	/* 是否正在在下载 */
	private boolean isFileDownloading(String fileName) {
		boolean bFound = false;

		// Matches only names held by active slots, so a repeated request for the same name is
		// ignored until its slot is released.
		for (int i = 0; i < 3; i++) {
			if (fileNames[i] != null && fileNames[i].equals(fileName)) {
				bFound = true;
				Log.d("DownLoadFileService", "Find");
				break;
			}
		}

		return bFound;
	}

	public DownloadFileService() {
		downloadingFiles = new HashMap();
		callbacks = new RemoteCallbackList();
		handler = new ProgressHandler(this);
		binder = new DownloadBinder(this);
	}

	/* 获取文件名 */
	public String getFileName(String path) {
		String fileName = null;
		int start = path.lastIndexOf("/");
		int end = path.length();
		if (start != -1) {
			fileName = path.substring(start + 1, end);
		}
		return fileName;
	}

	/* 转化中文url */
	public String encodeNonAscii(String strSrc) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < strSrc.length(); i++) {
			// Characters above 160 are UTF-8 percent-encoded one at a time, e.g. é becomes %C3%A9,
			// while ASCII, including the URL's slashes and colon, is kept as is.
			if (strSrc.charAt(i) > 160) {
				try {
					sb.append(URLEncoder.encode(
							strSrc.substring(i, i + 1),
							"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				sb.append(strSrc.charAt(i));
			}
		}
		return sb.toString();
	}

	/* 文件是否在映射中 */
	public synchronized boolean containsDownload(String fileName) {
		boolean bFound;

		// A caller that finds busy set waits; every exit path below clears it and calls notifyAll
		// to wake such callers.
		if (busy) {
			try {
				wait();
				Log.d("DownLoadFileService", "wait()");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		busy = true;

		Iterator iterator = downloadingFiles.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry mapentry = (Map.Entry) iterator.next();
			String key = (String) mapentry.getKey();
			if (key.equals(fileName)) {
				bFound = true;
				Log.d("DownLoadFileService", "isFind");
				busy = false;
				notifyAll();
				return bFound;
			}
		}

		bFound = false;
		busy = false;
		notifyAll();
		return bFound;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("DownLoadFileService", "onBind");
		// Download paths are built from sdPath, which is set only here, so downloads use the
		// directory supplied by the latest bind.
		sdPath = (String) intent.getCharSequenceExtra("sdpath");
		return binder;
	}

	@Override
	public void onCreate() {
		progressMaps = new ArrayList();
		notifications = new ArrayList();
		slotStates = new int[3];
		downloadThreads = new DownloadThread[3];
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		fileNames = new String[3];
		for (int i = 0; i < 3; i++) {
			// -1 marks a free slot; allocateSlot relies on every slot starting this way.
			slotStates[i] = -1;
			Map progressMap = new HashMap();
			progressMaps.add(progressMap);

			notifications.add(null);

			fileNames[i] = null;

			downloadThreads[i] = null;
		}
		Log.d("DownLoadFileService", "onCreate");
	}

	@Override
	public void onDestroy() {
		callbacks.kill();
		handler.removeMessages(PROGRESS_STATE_DONE);
		Log.d("DownLoadFileService", "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, leaving nothing to download.
		if (intent == null)
			return START_STICKY;
		String urlFile = (String) intent.getCharSequenceExtra("urlFile");
		String fileName = getFileName(urlFile);

		if (!isFileDownloading(fileName)) {
			int index = allocateSlot();
			// With all three slots busy the request is dropped without notice.
			if (index != -1) {
				Notification notification = createNotification(index, fileName);

				notifications.set(index, notification);
				fileNames[index] = fileName;
				notifyCallbacks(fileName, CALLBACK_STATE_START);

				// The thread gets its slot's own progress map and fills in max and seek for the
				// handler to read.
				downloadThreads[index] = new DownloadThread(this, (Map) progressMaps.get(index), urlFile,
						index);
				downloadThreads[index].start();
			}
		}
		Log.d("DownLoadFileService", "onStartCommand");
		return START_STICKY;
	}
}

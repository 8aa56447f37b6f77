/*
 * Turns DownloadThread messages into notification updates and client callbacks on the thread that
 * owns the service's handler. Each message carries the slot index in arg1 and, for decompressing
 * and done, the file name in obj.
 */
package com.draredor.serivce;

import static com.draredor.serivce.DownloadFileService.CALLBACK_STATE_DECOMPRESSING;
import static com.draredor.serivce.DownloadFileService.CALLBACK_STATE_DONE;
import static com.draredor.serivce.DownloadFileService.NOTIFICATION_INDEX;
import static com.draredor.serivce.DownloadFileService.PROGRESS_STATE_DECOMPRESSING;
import static com.draredor.serivce.DownloadFileService.PROGRESS_STATE_DONE;
import static com.draredor.serivce.DownloadFileService.PROGRESS_STATE_SEEKING;

import android.app.Notification;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

import app.download.R;

class ProgressHandler extends Handler {
	final DownloadFileService service;

	ProgressHandler(DownloadFileService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case PROGRESS_STATE_SEEKING: {
			// The percentage is seek*100/max computed in long so large files do not overflow int;
			// e.g. 512000 of 1024000 bytes gives 50, and a size at or below 0 shows 0.
			int progress = (Integer) ((Map) service.progressMaps
					.get(msg.arg1)).get("seek");
			int max = (Integer) ((Map) service.progressMaps
					.get(msg.arg1)).get("max");

			// 计算现在的进度
			progress = max > 0 ? (int) ((long) progress * 100 / max) : 0;

			// Update Progress
			((Notification) service.notifications.get(msg.arg1)).contentView
					.setTextViewText(
							R.id.down_notify_view_text1,
							progress + "%");
			((Notification) service.notifications.get(msg.arg1)).contentView
					.setProgressBar(
							R.id.down_notify_view_progress,
							100,
							progress, false);
			service.notificationManager.notify(msg.arg1
					+ NOTIFICATION_INDEX,
					(Notification) service.notifications.get(msg.arg1));
			// The percentage itself, 0 to 100, goes out as the callback state.
			service.notifyCallbacks(service.fileNames[msg.arg1], progress);
			break;
		}
		// Switches the bar to indeterminate while the file is unpacked or installed.
		case PROGRESS_STATE_DECOMPRESSING: {
			// Update Progress
			((Notification) service.notifications.get(msg.arg1)).contentView
					.setTextViewText(
							R.id.down_notify_view_text1,
							"正在解压文件...");
			((Notification) service.notifications.get(msg.arg1)).contentView
					.setProgressBar(
							R.id.down_notify_view_progress,
							0, 0, true);
			service.notificationManager.notify(msg.arg1
					+ NOTIFICATION_INDEX,
					(Notification) service.notifications.get(msg.arg1));
			service.notifyCallbacks((String) msg.obj,
					CALLBACK_STATE_DECOMPRESSING);
			break;
		}
		case PROGRESS_STATE_DONE: {
			// Removes the slot's notification outright instead of showing a finished state.
			service.notificationManager.cancel(msg.arg1 + NOTIFICATION_INDEX);
			service.notifyCallbacks((String) msg.obj, CALLBACK_STATE_DONE);
			break;
		}
		}
	}
}

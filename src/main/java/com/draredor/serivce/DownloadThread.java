/*
 * Downloads one URL into the download-centre folder under sdPath, then either opens the Android
 * installer for an .apk or extracts the archive into sdPath and deletes it. Progress goes into the
 * slot's shared map and reaches the UI as ProgressHandler messages carrying the slot index in
 * arg1. Every 100 reads it checks whether the file was marked for cancellation. After download()
 * returns, run() releases the slot and stops the service when no slot is busy.
 */
package com.draredor.serivce;

import static com.draredor.serivce.DownloadFileService.CALLBACK_STATE_FAILED;
import static com.draredor.serivce.DownloadFileService.NOTIFICATION_INDEX;
import static com.draredor.serivce.DownloadFileService.PROGRESS_STATE_DECOMPRESSING;
import static com.draredor.serivce.DownloadFileService.PROGRESS_STATE_DONE;
import static com.draredor.serivce.DownloadFileService.PROGRESS_STATE_FAILED;
import static com.draredor.serivce.DownloadFileService.PROGRESS_STATE_SEEKING;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.github.junrar.testutil.ExtractArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * 下载线程
 */
class DownloadThread extends Thread {
	final DownloadFileService service;

	private String fileUrl;// 文件的URL
	private int slotIndex;// 槽的索引
	private Map progressMap;// 映射
	/**
	 * Read by sendState when a client asks for a refresh; -1 until the transfer starts.
	 */
	public int state;// 槽的状态(用于刷新界面)
	private int bytesRead;// 已读取字节

	/* 打开APK安装界面 */
	private void openApk(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		service.startActivity(intent);
	}

	/* 删除下载失败或已解压的文件 */
	private void deleteFile(String fileName) {
		File file = new File(fileName);
		if (file.exists())
			file.delete();
	}

	/* 开始下载 */
	private void download() {
		InputStream is = null;
		HttpURLConnection conn;
		URL url;
		FileOutputStream fos;
		boolean bCancel = false;

		ExtractArchive decompression = new ExtractArchive();
		String simpleFileName = service.getFileName(fileUrl);

		// mkdirs creates the whole nested folder chain on first use.
		File downloadDir = new File(service.sdPath + "/教学软件/系统设置/下载中心");
		if (!downloadDir.exists())
			downloadDir.mkdirs();

		File file = new File(service.sdPath
				+ "/教学软件/系统设置/下载中心" + "/" + simpleFileName);

		try {
			url = new URL(service
					.encodeNonAscii(fileUrl));
			conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];

			conn.connect();
			if (conn.getResponseCode() >= 400) {
				Toast.makeText(service, "连接超时", Toast.LENGTH_SHORT).show();
			} else {
				// getContentLength gives -1 when the size is unknown, which the handler shows as
				// 0%.
				progressMap.put("max", conn.getContentLength());
				progressMap.put("seek", bytesRead);
				int rlen;
				int readCount = 0;
				state = PROGRESS_STATE_SEEKING;

				while (is != null) {
					rlen = is.read(buffer);
					if (rlen > 0) {
						fos.write(buffer, 0, rlen);
						bytesRead += rlen;
						// Reads 0, 100, 200 and so on trigger a check, so with reads of up to 1024
						// bytes the cancel mark is polled at most about 100 KiB apart.
						if (readCount % 100 == 0) {
							if (service
									.containsDownload(simpleFileName)) {
								bCancel = true;
								// Cancelled: queued progress redraws are dropped and the loop
								// stops with the partial file still on disk.
								service.handler
										.removeMessages(PROGRESS_STATE_SEEKING);
								break;
							} else {
								progressMap.put("seek",
										bytesRead);
								// Queued progress messages are dropped before a new one is sent,
								// so no backlog of stale percentages builds up.
								service.handler
										.removeMessages(PROGRESS_STATE_SEEKING);
								service.handler.sendMessage(service.handler
										.obtainMessage(PROGRESS_STATE_SEEKING,
												slotIndex, 0));
							}
						}
						readCount++;
					} else {
						break;
					}
				}
			}
			conn.disconnect();
			fos.close();
			is.close();
			
			if (!bCancel) {
				service.handler
					.removeMessages(PROGRESS_STATE_SEEKING);
				service.handler.sendMessage(service.handler
						.obtainMessage(PROGRESS_STATE_DECOMPRESSING,
								slotIndex, 0, simpleFileName));
				state = PROGRESS_STATE_DECOMPRESSING;
				
				// Any name containing .apk is handed to the installer and kept; other files are
				// extracted into sdPath as archives and then deleted.
				if (simpleFileName.contains(".apk")) {
					openApk(new File(service.sdPath
							+ "/教学软件/系统设置/下载中心" + "/" + simpleFileName));
				}else{
					decompression
							.extractArchive(
									service.sdPath
											+ "/教学软件/系统设置/下载中心" + "/"
											+ simpleFileName,
									service.sdPath + "/");
					deleteFile(service.sdPath
							+ "/教学软件/系统设置/下载中心" + "/" + simpleFileName);
				}
				// DONE makes the handler cancel the slot's notification and tell clients the file
				// is finished.
				service.handler.sendMessage(service.handler
						.obtainMessage(PROGRESS_STATE_DONE,
								slotIndex, 0, simpleFileName));
				state = PROGRESS_STATE_DONE;
				Log.d("DownLoadFileService", "文件处理完成");	
			} else {
				service.handler
					.removeMessages(PROGRESS_STATE_SEEKING);
				// A cancelled transfer leaves no partial file; DONE is still sent so the handler
				// removes the notification.
				deleteFile(service.sdPath
						+ "/教学软件/系统设置/下载中心" + "/"
						+ simpleFileName);
				service.handler.sendMessage(service.handler
						.obtainMessage(PROGRESS_STATE_DONE,
								slotIndex, 0, simpleFileName));
				service.slotStates[slotIndex] = -1;
				service.downloadThreads[slotIndex] = null;
				service.fileNames[slotIndex] = null;
				
				// Removing the name clears the cancel mark, so the same file can be requested and
				// reported again.
				service.downloadingFiles.remove(simpleFileName);
			}
		} catch (MalformedURLException e1) {
			// The URL is built before the output file is opened, so this path only clears the
			// notification and tells clients; run() frees the slot.
			service.notificationManager.cancel(slotIndex + NOTIFICATION_INDEX);
			service.notifyCallbacks(simpleFileName,
					CALLBACK_STATE_FAILED);
			e1.printStackTrace();
		} catch (IOException e2) {
			// Any I/O failure, including a failed connection or write, discards the partial file
			// and reports CALLBACK_STATE_FAILED.
			deleteFile(service.sdPath + "/教学软件/系统设置/下载中心"
					+ "/" + simpleFileName);
			service.handler
					.removeMessages(PROGRESS_STATE_SEEKING);
			service.notificationManager.cancel(slotIndex + NOTIFICATION_INDEX);
			state = PROGRESS_STATE_FAILED;
			service.notifyCallbacks(simpleFileName,
					CALLBACK_STATE_FAILED);

			service.slotStates[slotIndex] = -1;
			service.downloadThreads[slotIndex] = null;
			service.fileNames[slotIndex] = null;
			
			service.downloadingFiles.remove(simpleFileName);
			Log.d("DownLoadFileService", "下载失败删除文件");
			e2.printStackTrace();
		}
	}

	/* 发送新的进度 */
	public void sendState() {
		// Nothing is sent before the transfer begins. Afterwards the state is posted as the
		// message code, so SEEKING redraws the percentage, DECOMPRESSING shows unpacking and DONE
		// clears the notification; FAILED has no handler case.
		if (state != -1)
			service.handler.sendMessage(service.handler
					.obtainMessage(this.state, slotIndex, 0, service.getFileName(fileUrl)));
	}

	public DownloadThread(DownloadFileService service, Map progressMap, String fileUrl,
						  int slotIndex) {
		this.service = service;
		this.progressMap = progressMap;
		this.fileUrl = fileUrl;
		this.slotIndex = slotIndex;
		this.state = -1;
		this.bytesRead = 0;
	}

	@Override
	public void run() {
		download();

		// Runs after download() returns, on success, cancel or a caught failure, so the slot is
		// released and the service stops once all three slots are free.
		service.slotStates[slotIndex] = -1;
		service.downloadThreads[slotIndex] = null;
		service.fileNames[slotIndex] = null;
		
		if (service.isIdle())
			service.stopSelf();
	}
};

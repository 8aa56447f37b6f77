/*
 * Calls a client makes on the download service: adding and removing progress callbacks, requesting
 * a progress resend, and recording a downloading file.
 */
package com.draredor.serivce;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 下载服务接口
 */
public interface DownloadServiceApi extends IInterface {
	void registerCallback(DownloadCallback cb) throws RemoteException;

	void unregisterCallback(DownloadCallback cb) throws RemoteException;

	void refreshProgress() throws RemoteException;

	void addDownloadingFile(String fileName) throws RemoteException;
}

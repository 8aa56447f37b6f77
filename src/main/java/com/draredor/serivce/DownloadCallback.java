/*
 * Receives a download's progress as a file name and an integer state.
 */
package com.draredor.serivce;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 下载进度回调接口
 */
public interface DownloadCallback extends IInterface {
	void onDownloadProgress(String fileName, int state) throws RemoteException;
}

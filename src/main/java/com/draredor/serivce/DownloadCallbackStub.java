/*
 * In-process callback base whose asBinder returns itself, so subclasses only implement
 * onDownloadProgress.
 */
package com.draredor.serivce;

import android.os.Binder;
import android.os.IBinder;

/**
 * 回调接口的本地Binder
 */
public abstract class DownloadCallbackStub extends Binder implements DownloadCallback {
	@Override
	public IBinder asBinder() {
		return this;
	}
}

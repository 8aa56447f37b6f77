/*
 * In-process service base. asInterface casts the given binder directly, so it only accepts an
 * object that implements DownloadServiceApi.
 */
package com.draredor.serivce;

import android.os.Binder;
import android.os.IBinder;

/**
 * 服务接口的本地Binder
 */
public abstract class ServiceStub extends Binder implements DownloadServiceApi {
	public static DownloadServiceApi asInterface(IBinder binder) {
		return (DownloadServiceApi) binder;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}

/*
 * Relays client binder calls to the service. It registers and unregisters DownloadCallback
 * listeners, marks a file name for cancellation, and asks each live download thread to resend its
 * current state through the handler.
 */
package com.draredor.serivce;

class DownloadBinder extends ServiceStub {
    final DownloadFileService service;

    DownloadBinder(DownloadFileService service) {
        this.service = service;
    }

    /* 刷新进度 */
	@Override
	public void refreshProgress() {
		for (int i = 0; i < 3; i++) {
			DownloadThread thread = service.downloadThreads[i];
			if (thread != null
                    && thread.isAlive())
				thread.sendState();
		}
	}
	
	/* 注销接口 */
	@Override
	public void unregisterCallback(DownloadCallback cb) {
		if (cb != null) {
			service.callbacks.unregister(cb);
		}
	}
	
	/* 添加下载文件到映射 */
	@Override
	public void addDownloadingFile(String fileName) {
		// Only the key matters; running threads poll for it and stop that download.
		service.downloadingFiles.put(fileName,"file");
	}
	
	/* 注册接口 */
	@Override
	public void registerCallback(DownloadCallback cb) {
		if (cb != null) {
			service.callbacks.register(cb);
		}
	}
}

/*
 * Forwards each service progress report to the DownloadManager handler as message 1, with arg1
 * holding the percent or state and obj the file name; reports arriving while the activity is
 * paused are dropped.
 */
package app.download;

import com.draredor.serivce.DownloadCallbackStub;

class DownloadCallback extends DownloadCallbackStub{
    final DownloadManager manager;
    DownloadCallback(DownloadManager manager){
        this.manager=manager;
    }
    @Override
    public void onDownloadProgress(String fileName, int seek) {
        if(!manager.paused)
        manager.handler.sendMessage(manager.handler.obtainMessage(1, seek, 0, fileName));
    }
}

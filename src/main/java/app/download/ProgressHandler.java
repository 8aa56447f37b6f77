/*
 * Applies DownloadActivity UI refreshes on the handler's thread: message 0 redraws the list rows,
 * 1 also invalidates itemAdapter's data, and 2 tells subjectAdapter its data changed.
 */
package app.download;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler{
    final DownloadActivity panel;
    ProgressHandler(DownloadActivity panel){
        this.panel=panel;
    }
    public void handleMessage(Message msg){
        switch(msg.what){
        case 0:
            panel.listView.invalidateViews();
            break;
        case 1:       
            panel.listView.invalidateViews();
        	panel.itemAdapter.notifyDataSetInvalidated();
        	break;
        case 2:
        	panel.subjectAdapter.notifyDataSetChanged();
        	break;
        }
    }
}

/*
 * Long-press handler for download list rows; it logs and returns true, which marks the long press
 * handled so no normal click follows.
 */
package app.download;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener{
    final DownloadManager manager;
    ItemLongClickListener(DownloadManager manager){
        this.manager=manager;
    }
    public boolean onItemLongClick(AdapterView parentView, View view, int position, long id){
        Log.d("DownloadManager", "onItemLongClick");
        return true;
    }
}

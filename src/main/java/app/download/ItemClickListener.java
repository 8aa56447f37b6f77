/*
 * Click handler for download list rows; it only logs the click and changes nothing.
 */
package app.download;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener{
    final DownloadManager manager;
    ItemClickListener(DownloadManager manager){
        this.manager=manager;
    }
     public void onItemClick(AdapterView parentView, View view, int position, long id){
         Log.d("DownloadManager", "OnItemClickListener");
     }
}

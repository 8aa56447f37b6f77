/*
 * Handles a row's stop button: it finds the row in the adapter's itemViews whose stop button is
 * the clicked view, reads that row's file name, and hands the cancellation to DownloadManager's
 * handler as message 2.
 */
package app.download;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

class StopButtonListener implements View.OnClickListener{
    final DownloadListAdapter adapter;
    StopButtonListener(DownloadListAdapter adapter){
        this.adapter=adapter;
    }
   public void onClick(View v){
       for(int i=0; i<adapter.itemViews.size(); i++){
           ImageButton btn=(ImageButton)adapter.itemViews.get(i).findViewById(R.id.stopImageButton);
           if(btn==v){
               final String fileName=(String)((TextView)adapter.itemViews.get(i).findViewById(R.id.fileNameTextView)).getText();
               // Marked before the message is posted, so progress reports already queued for this
               // file are ignored and cannot re-add its row.
               adapter.manager.pendingRemovals.put(fileName, "removeFile");
               adapter.manager.handler.sendMessage(adapter.manager.handler.obtainMessage(2,0, 0, fileName));
               Log.d("DownloadManager", "点击------->"+fileName);
           }
       }
   }
}

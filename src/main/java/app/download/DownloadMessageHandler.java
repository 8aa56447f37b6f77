/*
 * Applies download list changes on the handler's thread, keyed by msg.what: 0 redraws, 1 records a
 * progress report and 2 cancels a file. A progress report updates the seek of the entry with the
 * same file name or appends a new entry, unless the name is in pendingRemovals.
 */
package app.download;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class DownloadMessageHandler extends Handler{
    final DownloadManager manager;
    /**
     * Scratch flag, reset at the start of each progress message.
     */
    boolean entryFound=false;
    DownloadMessageHandler(DownloadManager manager){
        this.manager=manager;
    }
    public void handleMessage(Message msg) {
        switch(msg.what){
        case 0:
            manager.listView.invalidateViews();
            Log.d("DownloadManager", "invalidate");
            break;
        case 1:
            String fileName=(String)msg.obj;
            int seek=msg.arg1;
            // Example: with fileList [{a,40}], message (1, 55, "a") sets that entry to 55, while
            // one for "b" appends {b,55} as a new row.
            if(!manager.pendingRemovals.containsKey(fileName)){
                
                entryFound=false;
                for(int i=0; i<manager.fileList.size(); i++){
                    Map<String, Object> entry=manager.fileList.get(i); 
                    if(entry!=null&&entry.size()>0){
                        if(entry.get("fileName").equals(fileName)){
                            entry.put("seek", seek);
                            entryFound=true;
                            break;
                        }
                    }
                }
                if(entryFound==false){
                    Map<String, Object> item=new HashMap<String, Object>();
                    item.put("fileName", fileName);
                    item.put("seek", seek);
                    manager.fileList.add(item);
                }    
            }
            manager.listView.invalidateViews();
            break;
        case 2:
            String file=(String)msg.obj;
            try {
                // The service is told about the cancelled file first; a RemoteException is only
                // printed and the row is still removed.
                manager.service.addDownloadingFile(file);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            for(int i=0; i<manager.fileList.size(); i++){
                // Assumes every entry has a fileName; only the first match is removed.
                if(manager.fileList.get(i).get("fileName").equals(file)){
                    manager.fileList.remove(i);
                    break;
                }
            }
            manager.listView.invalidateViews();
        }  
    }  
}

/*
 * Completes the binding started in DownloadManager.onCreate: it stores the service API on the
 * activity, registers the activity's callback and requests a progress refresh so the list fills at
 * once.
 */
package app.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draredor.serivce.ServiceStub;

class DownloadManagerConnection implements ServiceConnection{
 final DownloadManager manager;
 DownloadManagerConnection(DownloadManager manager){
     this.manager=manager;
 }
 @Override
 public void onServiceConnected(ComponentName name, IBinder service) {
     manager.service=ServiceStub.asInterface(service);
     try {
         manager.service.registerCallback(manager.serviceCallback);
         manager.service.refreshProgress();
     } catch (RemoteException e) {
         e.printStackTrace();
     }
     Log.d("DownloadManager", "onServiceConnected");
 }

 @Override
 public void onServiceDisconnected(ComponentName name) {
    
     // Only logs; manager.service keeps its previous reference.
     Log.d("DownloadManager", "onServiceDisconnected");
 }
}

/*
 * Finishes DownloadActivity's service binding by storing the service API in panel.binder and
 * registering panel.serviceCallback, whose reports feed progressMap. A RemoteException during
 * registration is only printed.
 */
package app.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draredor.serivce.ServiceStub;

class ProgressServiceConnection implements ServiceConnection{
    final DownloadActivity panel;
    ProgressServiceConnection(DownloadActivity panel){
        this.panel=panel;
    }
   
    public void onServiceConnected(ComponentName name, IBinder service) {  
	   panel.binder=ServiceStub.asInterface(service);
	   try {
          panel.binder.registerCallback(panel.serviceCallback);
          Log.d("DownloadActivity", "registerCallback");
      } catch (RemoteException e) {
          e.printStackTrace();
      }
    }
     
    public void onServiceDisconnected(ComponentName name) {  
      // Only logs; panel.binder keeps its reference.
      Log.d("DownloadActivity","onServiceDisconnected");
    } 
}

/*
 * On finger release, starts a background QueryRunnable in queryMode 1 unless a query is already
 * running, with the loading animation on the list button meanwhile. queryMode is static on
 * DownloadActivity and serves as the busy flag.
 */
package app.download;

import android.view.MotionEvent;
import android.view.View;

class ReleaseTouchListener implements View.OnTouchListener{
	final DownloadActivity panel;
	ReleaseTouchListener(DownloadActivity panel){
		this.panel=panel;
	}
 public boolean onTouch(View v, MotionEvent e){
	 switch(e.getAction()&MotionEvent.ACTION_MASK){
	 case MotionEvent.ACTION_UP:
	 	 if(DownloadActivity.queryMode==0){
     		DownloadActivity.queryMode=1;
     		panel.listButton.setBackgroundDrawable(panel.loadingAnimation);
    		panel.loadingAnimation.start();
	 	    panel.workerThread=new Thread(new QueryRunnable(panel));
	 	    panel.workerThread.start();
	 	 }
	 	  break;
     }
	 // The event is not consumed, so the view still handles it.
	 return false; 
 }
}

/*
 * When the subject spinner holds exactly one item, a touch starts a query in queryMode 2 instead
 * of reaching the spinner.
 */
package app.download;

import android.view.MotionEvent;
import android.view.View;

class StartTouchListener implements View.OnTouchListener{
	final DownloadActivity panel;
	StartTouchListener(DownloadActivity panel){
		this.panel=panel;
	}
  public boolean onTouch(View v, MotionEvent e){
	    if(panel.subjectSpinner.getCount()==1){
	    	if(DownloadActivity.queryMode==0){
	    		DownloadActivity.queryMode=2;
	    		panel.listButton.setBackgroundDrawable(panel.loadingAnimation);
				panel.loadingAnimation.start();
	    		panel.workerThread=new Thread(new QueryRunnable(panel));
		 	    panel.workerThread.start();
	    	}
	    	// Every action reaches here, not just release; the queryMode check keeps repeats from
	    	// starting a second thread, and returning true consumes the touch.
	    	return true;
	    }
	  return false;
  }
}

/*
 * Keeps DownloadActivity's progressMap current per download title: finished and failed titles are
 * removed, a start resets the title to 0 and forces a redraw, and any other value is stored as the
 * percent. Redraws go through uiHandler message 0, removing pending ones first so at most one is
 * queued.
 */
package app.download;

import com.draredor.serivce.DownloadCallbackStub;
import com.draredor.serivce.DownloadFileService;

class ProgressCallback extends DownloadCallbackStub{
    final DownloadActivity panel;
    ProgressCallback(DownloadActivity panel){
        this.panel=panel;
    }
   
    @Override
    public void onDownloadProgress(String title, int percent){ 
    	
	    switch(percent){
	    case DownloadFileService.CALLBACK_STATE_DONE:
	      panel.progressMap.remove(title);
	      break;
	    case DownloadFileService.CALLBACK_STATE_FAILED:
	    	panel.progressMap.remove(title);
	    	break;
	    case DownloadFileService.CALLBACK_STATE_START:
	    	panel.progressMap.put(title, 0);
	    	panel.uiHandler.removeMessages(0);
		    panel.uiHandler.sendMessage(panel.uiHandler.obtainMessage(0));
	    	break;
	    default:
	    	panel.progressMap.put(title, percent);
	    	break;
	    }
	    // A redraw is posted when callbackCount is a multiple of 5; otherwise only the counter
	    // advances.
	    if((panel.callbackCount%5)==0){
		    panel.uiHandler.removeMessages(0);
		    panel.uiHandler.sendMessage(panel.uiHandler.obtainMessage(0));
	    }else
		    panel.callbackCount++;
	    
    }
}

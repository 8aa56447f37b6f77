package app.download;

import com.draredor.serivce.DownloadCallbackStub;

class ProgressCallback extends DownloadCallbackStub{
    final DownloadActivity panel;
    ProgressCallback(DownloadActivity panel){
        this.panel=panel;
    }
   
    @Override
    public void onDownloadProgress(String title, int percent){ 
    	
	    switch(percent){
	    case 203:
	      panel.progressMap.remove(title);
	      break;
	    case 204:
	    	panel.progressMap.remove(title);
	    	break;
	    case 201:
	    	panel.progressMap.put(title, 0);
	    	panel.uiHandler.removeMessages(0);
		    panel.uiHandler.sendMessage(panel.uiHandler.obtainMessage(0));
	    	break;
	    default:
	    	panel.progressMap.put(title, percent);
	    	break;
	    }
	    if((panel.serviceIndex%5)==0){
		    panel.uiHandler.removeMessages(0);
		    panel.uiHandler.sendMessage(panel.uiHandler.obtainMessage(0));
	    }else
		    panel.serviceIndex++;
	    
    }
}

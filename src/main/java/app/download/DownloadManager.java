/*
 * Activity that shows the download list and keeps it in step with a bound download service.
 * onCreate binds DownloadFileService; DownloadManagerConnection then stores the service API,
 * registers serviceCallback and asks for a progress refresh, after which DownloadCallback feeds
 * updates through handler into fileList, which DownloadListAdapter renders. The paused flag and
 * pendingRemovals filter those updates: nothing is posted while paused, and cancelled files are
 * ignored until the next onResume. onStart and onRestart empty fileList and onResume requests
 * fresh progress, so the list is rebuilt from the service whenever the activity returns to the
 * foreground.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.draredor.serivce.DownloadFileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager extends Activity implements View.OnTouchListener{
    /**
     * File names whose stop button was pressed; progress messages for them are ignored until
     * onResume clears the map.
     */
    Map<String, String> pendingRemovals;
    /**
     * Screen-scaled list margins in pixels, computed in onCreate from a 640x480 design.
     */
    Rect listMargins;
    /**
     * Each row map carries "fileName" (String) and "seek" (Integer percent or state code).
     */
    List<Map<String, Object>> fileList=new ArrayList<Map<String, Object>>();
    ListView listView;
    DownloadListAdapter adapter;
    private ServiceConnection serviceConnection=new DownloadManagerConnection(this);
    com.draredor.serivce.DownloadServiceApi service;
    boolean paused;
    final com.draredor.serivce.DownloadCallback serviceCallback=new DownloadCallback(this);
    Handler handler=new DownloadMessageHandler(this);
    private AdapterView.OnItemClickListener itemClickListener=new ItemClickListener(this);
    private AdapterView.OnItemLongClickListener itemLongClickListener=new ItemLongClickListener(this);
    
    public DownloadManager(){
	pendingRemovals=new HashMap<String, String>();
	listMargins=new Rect();
    }
   

    /**
     * The first subject keyword found in the name, in the order tested, picks the icon, so a name
     * containing both 英语 and 数学 gets the English icon; a name with none gets other_icon.
     */
    public Drawable getFileIcon(String fileName){
        //根据下载文件名确定图标
        Drawable icon;
        if(fileName.contains("英语"))
            icon=getResources().getDrawable(R.drawable.english_icon);
        else if(fileName.contains("语文"))
            icon=getResources().getDrawable(R.drawable.chinese_icon);
        else if(fileName.contains("数学"))
            icon=getResources().getDrawable(R.drawable.math_icon);
        else if(fileName.contains("物理"))
            icon=getResources().getDrawable(R.drawable.physics_icon);
        else if(fileName.contains("化学"))
            icon=getResources().getDrawable(R.drawable.chemistry_icon);    
        else if(fileName.contains("历史"))
            icon=getResources().getDrawable(R.drawable.history_icon);
        else if(fileName.contains("地理"))
            icon=getResources().getDrawable(R.drawable.geography_icon);  
        else if(fileName.contains("生物"))
            icon=getResources().getDrawable(R.drawable.biology_icon);  
        else if(fileName.contains("政治"))
            icon=getResources().getDrawable(R.drawable.political_icon);  
        else
            icon=getResources().getDrawable(R.drawable.other_icon);
        return icon;
    }
    public boolean isTouchInRect(float x, float y, int left, int top, int right, int bottom){
        Point p=new Point(0, 0); 
        
        // Scales the touch into 640x480 design units with integer division; on a 1280-pixel-wide
        // display, x=1200 gives 640*1200/1280 = 600.
        p.x=640*(int)x/this.getWindowManager().getDefaultDisplay().getWidth();
        p.y=480*(int)y/this.getWindowManager().getDefaultDisplay().getHeight();
        // Left and right edges count as inside, top and bottom edges do not.
        if(p.x>=left&&p.x<=right&&p.y>top&&p.y<bottom)
            return true;
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstance){
	super.onCreate(savedInstance);
        setContentView(R.layout.download_manager);
        listView=(ListView)findViewById(R.id.download_list);
        adapter=new DownloadListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        // On a 1280x720 display: left 68*1280/640 = 136, right 224, top 128*720/480 = 192, bottom
        // 144 pixels.
        listMargins.left=68*this.getWindowManager().getDefaultDisplay().getWidth()/640;
        listMargins.right=112*this.getWindowManager().getDefaultDisplay().getWidth()/640;
        listMargins.top=128*this.getWindowManager().getDefaultDisplay().getHeight()/480;
        listMargins.bottom=96*this.getWindowManager().getDefaultDisplay().getHeight()/480;
        ((ViewGroup.MarginLayoutParams)listView.getLayoutParams()).setMargins(listMargins.left, listMargins.top, 
        		                                                               listMargins.right, listMargins.bottom);
        ImageView cancelImage=(ImageView)this.findViewById(R.id.imageView1);
        cancelImage.setOnTouchListener(this);
        Intent intent=new Intent();
        intent.setClass(this, DownloadFileService.class);
        // Binding completes asynchronously, so service stays null until
        // DownloadManagerConnection.onServiceConnected runs; BIND_AUTO_CREATE starts the service
        // if it is not running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  
  
  protected void onDestroy(){
      super.onDestroy();
      // The callback is unregistered before unbinding, so the service no longer holds it once the
      // activity is gone.
      if(service!=null)
          try {
              service.unregisterCallback(serviceCallback);
          } catch (RemoteException e) {
              
              e.printStackTrace();
          }
      unbindService(serviceConnection);
      Log.d("DownloadManager", "onDestroy");
  }
  protected void onPause(){
      paused=true;
      super.onPause();
      Log.d("DownloadManager", "onPause");
  }
  protected void onRestart(){
      super.onRestart();
      fileList.clear();
      Log.d("DownloadManager", "onRestart");
  }

  protected void onResume(){
      paused=false;
      super.onResume();
      pendingRemovals.clear();
      try {
          // On first launch the binding has not completed yet, so service is null here and the
          // first refresh comes from onServiceConnected instead.
          if(service!=null)
              service.refreshProgress();
      } catch (RemoteException e) {
         
          e.printStackTrace();
      }
      Log.d("DownloadManager", "onResume");
  }
  protected void onStart(){
      super.onStart();
      fileList.clear();
      Log.d("DownloadManager", "onStart");
  }

  protected void onStop(){
      super.onStop();
      Log.d("DownloadManager", "onStop");
  }
  public boolean onTouch(View v, MotionEvent evt){
      switch(evt.getAction()&MotionEvent.ACTION_MASK){
      case MotionEvent.ACTION_DOWN:
          // The close area is the design square (568,8)-(632,72) in 640x480 units.
          if(isTouchInRect(evt.getX(), evt.getY(), 568, 8, 632, 72))
              finish();
          break;
      }
      return false;
  }
}

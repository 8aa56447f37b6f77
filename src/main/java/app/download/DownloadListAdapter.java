/*
 * Builds one list row per entry in the DownloadManager's fileList, showing a subject icon, the
 * file name, and either a progress bar with a percent or a status message chosen from the entry's
 * seek value. Count and content are read straight from manager.fileList, which
 * DownloadMessageHandler fills, so its invalidateViews calls are what redraw the rows. Every row
 * built is also kept in itemViews so StopButtonListener can map a clicked stop button back to its
 * file name.
 */
package app.download;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draredor.serivce.DownloadFileService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DownloadListAdapter extends BaseAdapter{
    
    final DownloadManager manager;
    List<View> pendingItems=new ArrayList<View>();
    List<Map<String, Object>> fileEntries=new ArrayList<Map<String, Object>>();
    /**
     * One listener serves every row's stop button; it tells rows apart by searching itemViews.
     */
    StopButtonListener stopListener=new StopButtonListener(this);
    List<View> itemViews=new ArrayList<View>();
    
    public DownloadListAdapter(DownloadManager manager){
        this.manager=manager;
    }
    public int getCount(){
       return manager.fileList.size();
    }
    public Object getItem(int position){
        return position;
    }
    public long getItemId(int position){
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so every entry in
        // itemViews is a distinct view.
        View itemView = LayoutInflater.from(manager.getApplicationContext()).inflate(R.layout.download_manager_list, null);
        DisplayMetrics dm=new DisplayMetrics();
        manager.getWindowManager().getDefaultDisplay().getMetrics(dm);
        String fileName=manager.fileList.get(position).get("fileName").toString();
        
        //设置图标
        ImageView icon=(ImageView)itemView.findViewById(R.id.fileTypeIconImageView);
        icon.setImageDrawable(manager.getFileIcon(fileName));
        
        //设置文件名
        
        final TextView fileNameText=(TextView)itemView.findViewById(R.id.fileNameTextView);
        fileNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5+15);
        fileNameText.setText(fileName);
        
        //设置进度文字
        TextView progressText=(TextView)itemView.findViewById(R.id.progressTextView);
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)progressText.getLayoutParams();
        // For density 1.5 this is (int)3.5 + (int)10.0 - 2 = 3 + 10 - 2 = 11 pixels; at density
        // 1.0 it is 2 + 0 - 2 = 0.
        layoutParams.topMargin=(int)(2*dm.density+0.5F)+(int)(20*(dm.density-1))-2;
        
        //设置提示文字
        TextView tip=(TextView)itemView.findViewById(R.id.downloadToastTextView);
        RelativeLayout.LayoutParams layoutParam=(RelativeLayout.LayoutParams)tip.getLayoutParams();
        layoutParam.topMargin=(int)(2*dm.density+0.5F)+(int)(20*(dm.density-1))-2;

        //设置取消图标
        ImageButton stopImageButton=(ImageButton) itemView.findViewById(R.id.stopImageButton);
        stopImageButton.setOnClickListener(stopListener);
        
        //进度条
        ProgressBar pb=(ProgressBar)itemView.findViewById(R.id.downloadFileProgressBar);
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)pb.getLayoutParams();
 
        // The same formula as the text margins without the -2, so the bar sits two pixels lower:
        // 13 pixels at density 1.5.
        params.topMargin=(int)(2*dm.density+0.5F)+(int)(20*(dm.density-1));
       
        // seek is either a percent for the bar or one of the DownloadFileService state constants,
        // which are tested before it is treated as a percent.
        int seek=(Integer)manager.fileList.get(position).get("seek");
        //下载完成
        if(seek==DownloadFileService.CALLBACK_STATE_DONE){         
            pb.setVisibility(View.INVISIBLE); 
            progressText.setVisibility(View.INVISIBLE);
            // A finished row loses its stop button; failed and decompressing rows keep it.
            stopImageButton.setVisibility(View.GONE);
            tip.setText("下载完成");
        }else if(seek==DownloadFileService.CALLBACK_STATE_DECOMPRESSING){//解压
            // During decompression the bar runs indeterminately and the percent label shows a
            // status text instead.
            pb.setIndeterminate(true);
            progressText.setText("正在解压....");
            tip.setVisibility(View.GONE);
        }
        //下载失败
        else 
            if(seek==DownloadFileService.CALLBACK_STATE_FAILED){
            pb.setVisibility(View.INVISIBLE); 
            progressText.setVisibility(View.INVISIBLE);
            tip.setText("下载失败");
        }
        else{
            pb.setMax(100);
            pb.setProgress(seek);
            progressText.setText(seek+"%");
            tip.setVisibility(View.GONE);
        }
        // An empty parent means a fresh layout pass, so rows recorded in the previous pass are
        // dropped before this one is added; without this itemViews would grow on every redraw.
        if(parent.getChildCount()==0)
            itemViews.clear();
        itemViews.add(itemView);
        return itemView;
    }
}

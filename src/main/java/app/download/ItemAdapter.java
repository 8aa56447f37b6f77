/*
 * Draws each row of the download list, sizing the name text and progress bar from the display
 * height. For each row it picks between a progress bar and a selection highlight. Progress comes
 * from the activity's progressMap, keyed by the file name the activity derives from the row's
 * "src" value. A row with an entry shows its bar; any other row hides the bar and is highlighted
 * only when it is the activity's selectedPosition. SimpleAdapter then binds the row's data onto
 * the same styled view.
 */
package app.download;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.draredor.serivce.DownloadFileService;

import java.util.List;
import java.util.Map;

public class ItemAdapter extends SimpleAdapter
    {
        final DownloadActivity activity;

        public ItemAdapter(DownloadActivity activity, Context context, List data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as given, so list3 is inflated only when no old view is
            // offered.
            if(convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());

                convertView = inflater.inflate(R.layout.list3, null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.listitem_name);
            // Text size in pixels follows display height: on an 800 px display, 800*31/480 = 51 px
            // after integer division.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getWindowManager().getDefaultDisplay().getHeight() * 31 / 480);

            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
            Map item = (Map) activity.listView.getItemAtPosition(position);
            String fileName = activity.getFileName((String) item.get("src"));

            // Bar height works the same way: on an 800 px display, 800*42/480 = 70 px, and the bar
            // spans the row's full width.
            progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, activity.getWindowManager().getDefaultDisplay().getHeight() * 42 / 480));

            if(activity.progressMap.containsKey(fileName))
            {
                progressBar.setVisibility(View.VISIBLE);

                // an archive being unpacked shows a full bar
                if(((Integer) activity.progressMap.get(fileName)).intValue() == DownloadFileService.CALLBACK_STATE_DECOMPRESSING)
                {
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                }
                else
                {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    // Any other stored value is read as a percentage against the max of 100.
                    progressBar.setProgress(((Integer) activity.progressMap.get(fileName)).intValue());
                }

                // Rows with progress are never highlighted, even at selectedPosition.
                tv.setTextColor(Color.BLACK);
                tv.setBackgroundColor(Color.TRANSPARENT);
            }
            else
            {
                progressBar.setVisibility(View.INVISIBLE);

                if(activity.selectedPosition == position)
                {
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundColor(Color.BLUE);
                }
                else
                {
                    tv.setTextColor(Color.BLACK);
                    tv.setBackgroundColor(Color.TRANSPARENT);
                }

                progressBar.setVisibility(View.INVISIBLE);
            }

            // SimpleAdapter reuses the styled convertView and binds the mapped fields into it.
            return super.getView(position, convertView, parent);
        }
    }

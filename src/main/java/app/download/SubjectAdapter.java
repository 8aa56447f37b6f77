/*
 * Supplies the subject list's views from the list2 layout. The closed view and the drop-down rows
 * get different text sizes, both scaled from the display height, and ArrayAdapter fills in each
 * item's text.
 */
package app.download;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SubjectAdapter extends ArrayAdapter
    {
        final DownloadActivity activity;

        public SubjectAdapter(DownloadActivity activity, Context context, int textViewResourceId, List objects)
        {
            super(context, textViewResourceId, objects);
            this.activity = activity;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // The size is set only at inflation, so a recycled view keeps the size it was created
            // with.
            if(convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());

                convertView = inflater.inflate(R.layout.list2, null);

                TextView tv = (TextView) convertView.findViewById(R.id.text1);
                // Drop-down rows get the larger size: 800*31/480 = 51 px on an 800 px display.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getWindowManager().getDefaultDisplay().getHeight() * 31 / 480);
            }

            // ArrayAdapter.getView reuses the prepared view and sets the item's text in it.
            return super.getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());

                convertView = inflater.inflate(R.layout.list2, null);

                TextView tv = (TextView) convertView.findViewById(R.id.text1);
                // The closed view is smaller: 800*24/480 = 40 px on an 800 px display.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getWindowManager().getDefaultDisplay().getHeight() * 24 / 480);
            }

            return super.getView(position, convertView, parent);
        }
    }

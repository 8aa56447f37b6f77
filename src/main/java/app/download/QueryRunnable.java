package app.download;

import android.util.Log;

class QueryRunnable implements Runnable
    {
        final p012 activity;

        QueryRunnable(p012 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            if(p012.queryMode > 1)
            {
                activity.loadSubjects();
            }
            else
            {
                activity.loadApkList();
            }

            activity.loadingAnimation.stop();

            p012.queryMode = 0;
            Log.d("mb", "sql exit");
        }
    }

/*
 * Runs one query pass: it loads subjects when the shared queryMode is above 1 and the APK list
 * otherwise. It then stops the loading animation and resets the mode.
 */
package app.download;

import android.util.Log;

class QueryRunnable implements Runnable
    {
        final DownloadActivity activity;

        QueryRunnable(DownloadActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            if(DownloadActivity.queryMode > 1)
            {
                activity.loadSubjects();
            }
            else
            {
                activity.loadApkList();
            }

            activity.loadingAnimation.stop();

            // After the reset to 0, the next run loads the APK list unless queryMode is raised
            // first.
            DownloadActivity.queryMode = 0;
            Log.d("mb", "sql exit");
        }
    }

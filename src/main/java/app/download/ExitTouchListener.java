/*
 * Closes the download screen from a touch: a press swaps the exit button's background to a pressed
 * image, and the release finishes the activity.
 */
package app.download;

import android.view.MotionEvent;
import android.view.View;

class ExitTouchListener implements View.OnTouchListener
    {
        final DownloadActivity activity;

        ExitTouchListener(DownloadActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Masking with ACTION_MASK drops the pointer-index bits so only the action code is
            // compared.
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            {
                activity.exitButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.k000_001));
            }
            else if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
            {
                activity.finish();
            }

            // Returning false leaves the event unconsumed, so the touched view still runs its own
            // handling.
            return false;
        }
    }

/*
 * Counts the ad screen's countdown down by one per run, showing the seconds left on the skip
 * button and reposting itself on the activity's handler every second. When the count reaches zero,
 * it unlocks skipping and focuses the button.
 */
package abdo.com.tv;

import android.graphics.Color;

    /**
     * Runnable للـ Countdown Timer
     */
    class CountdownRunnable implements Runnable {
        private AdActivity activity;
        
        CountdownRunnable(AdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Decrements before the check, so starting from 5 the label shows 4, 3, 2, 1 and the
            // fifth run unlocks skipping.
            activity.countdown--;

            if (activity.countdown <= 0) {
                // تفعيل زر التخطي
                activity.btnSkip.setText("تخطي");
                activity.btnSkip.setEnabled(true);
                activity.btnSkip.setTextColor(Color.WHITE);
                activity.btnSkip.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_skip_active_bg));

                activity.canSkip = true;

                activity.btnSkip.requestFocus();

            } else {
                activity.btnSkip.setText("تخطي بعد " + activity.countdown);
                activity.handler.postDelayed(this, 1000);
            }
        }
    }

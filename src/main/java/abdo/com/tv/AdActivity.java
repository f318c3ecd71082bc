/*
 * Shows a fullscreen landscape ad screen with a skip button and a second button that opens an
 * external link, then hands the playback request on to PlayerActivity. onCreate copies the
 * launching intent's extras into fields and starts CountdownRunnable. That runnable ticks once a
 * second on the shared handler and, at zero, sets canSkip and moves focus to the skip button. The
 * skip click, D-pad center/Enter on skip, and Back all lead to goToPlayer, and only once canSkip
 * is true. onDestroy removes the pending tick so the runnable stops touching the views of a
 * finished screen.
 */
package abdo.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class AdActivity extends Activity {

    /**
     * Package-visible together with handler, countdown and canSkip, because CountdownRunnable
     * reads and changes them directly.
     */
    TextView btnSkip;
    Handler handler = new Handler();
    /**
     * Seconds left. With one tick per second, skipping unlocks about five seconds after onCreate:
     * 5 goes to 4, 3, 2, 1, then 0 on the fifth tick.
     */
    int countdown = 5;
    /**
     * Gates every way out to the player; stays false until the countdown reaches zero.
     */
    boolean canSkip = false;

    private WebView webView;
    private TextView btnRemove;
    private Runnable countdownRunnable;

    private String channelId, channelName;
    private String streamId, episodeId, serverUrl, seriesId, posterUrl;
    private boolean isMovie, isSeries, isMatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        );

        setContentView(R.layout.activity_ad);

        webView = findViewById(R.id.webview_ad);
        btnSkip = findViewById(R.id.btn_skip);
        btnRemove = findViewById(R.id.btn_remove);

        // ===== Intent =====
        Intent i = getIntent();

        // Kept only so goToPlayer can forward them unchanged; extras the caller didn't set stay
        // null or false.
        channelId = i.getStringExtra("channel_id");
        channelName = i.getStringExtra("channel_name");
        streamId = i.getStringExtra("stream_id");
        episodeId = i.getStringExtra("episode_id");
        serverUrl = i.getStringExtra("server_url");
        seriesId = i.getStringExtra("series_id");
        posterUrl = i.getStringExtra("poster_url");

        isMovie = i.getBooleanExtra("is_movie", false);
        isSeries = i.getBooleanExtra("is_series", false);
        isMatch = i.getBooleanExtra("is_match", false);

        // ===== WebView Setup =====

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        // Only a blank page is loaded here.
        webView.loadUrl("about:blank");

        // ===== Fonts =====

        btnSkip.setTypeface(FontHelper.getCairoBold());

        btnSkip.setEnabled(true);
        btnSkip.setText("اضغط للتخطي فوراً"); // عرض رسالة أولية

        // Focusable for D-pad navigation but not in touch mode, so a tap clicks without moving
        // focus.
        btnSkip.setFocusable(true);
        btnSkip.setFocusableInTouchMode(false);

        btnRemove.setTypeface(FontHelper.getCairoBold());

        btnRemove.setFocusable(true);
        btnRemove.setFocusableInTouchMode(false);

        // ===== TV Focus Animation =====

        View.OnFocusChangeListener focusListener =
                (v, hasFocus) -> {

                    // The focused button grows 8% and turns fully opaque; on losing focus it
                    // shrinks back and dims to 85%, taking 150 ms each way.
                    if (hasFocus) {

                        v.animate()
                                .scaleX(1.08f)
                                .scaleY(1.08f)
                                .setDuration(150)
                                .start();

                        v.setAlpha(1f);

                    } else {

                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150)

                                .start();

                        v.setAlpha(0.85f);
                    }
                };


        btnSkip.setOnFocusChangeListener(focusListener);
        btnRemove.setOnFocusChangeListener(focusListener);

        btnSkip.setOnClickListener(this::onSkipClick);
        btnRemove.setOnClickListener(this::onTelegramClick);

        countdownRunnable = new CountdownRunnable(this);
        // The first tick comes one second after creation; CountdownRunnable reposts itself until
        // the countdown ends.
        handler.postDelayed(countdownRunnable, 1000);

    }

    // ===== Skip Click =====

    private void onSkipClick(View v) {

        // Clicks before the countdown ends do nothing, although the button is already enabled.
        if (canSkip) {
            goToPlayer();
        }
    }

    // ===== Telegram Click =====

    private void onTelegramClick(View v) {

        startActivity(
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://t.me/YOUR_CHANNEL")
                )
        );

    }

    // ===== TV Buttons Support =====

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events are handled here; key-up events and unhandled keys fall through to
        // the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            int code = event.getKeyCode();
            View current = getCurrentFocus();

            // Enter / DPAD Center (أزرار التحكم - التخطي أو الفتح)
            if (code == KeyEvent.KEYCODE_DPAD_CENTER ||
                    code == KeyEvent.KEYCODE_ENTER) {

                // Center/Enter on the skip button before unlock is not consumed and goes on to the
                // default dispatch.
                if (current == btnSkip && canSkip) {
                    goToPlayer();
                    return true;
                } else if (current == btnRemove) {
                    btnRemove.callOnClick();
                    return true;
                }
            }

            // يمين / يسار (DPAD_LEFT, DPAD_RIGHT للتنقل بين الأزرار)
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    code == KeyEvent.KEYCODE_DPAD_LEFT) {

                // Left and right both toggle between the two buttons. From the link button, focus
                // returns to skip only after unlock; before that the key is swallowed and focus
                // stays put.
                if (current == btnSkip) {
                    btnRemove.requestFocus();
                    return true;
                } else if (current == btnRemove) {
                    if (canSkip) btnSkip.requestFocus();
                    return true;
                }
            }

            // أزرار التحكم العادية (مثل Back button)
            if (code == KeyEvent.KEYCODE_BACK) {
                // Back is always consumed here: it leaves for the player once unlocked and is
                // ignored before that.
                if (canSkip) {
                    goToPlayer();
                }
                return true;
            }

        }

        return super.dispatchKeyEvent(event);
    }

    // ===== Go Player =====

    private void goToPlayer() {

        // Forwards the same extras that onCreate read, under the same keys.
        Intent intent = new Intent(this, PlayerActivity.class);

        intent.putExtra("channel_id", channelId);
        intent.putExtra("channel_name", channelName);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("server_url", serverUrl);
        intent.putExtra("series_id", seriesId);
        intent.putExtra("poster_url", posterUrl);

        intent.putExtra("is_movie", isMovie);
        intent.putExtra("is_series", isSeries);
        intent.putExtra("is_match", isMatch);

        startActivity(intent);
        // Finishing removes the ad from the back stack, so Back in the player does not return
        // here.
        finish();
    }

    // ===== Back Button =====

    @Override
    public void onBackPressed() {

        if (canSkip) {
            goToPlayer();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops any pending tick, so CountdownRunnable doesn't update the skip button after the
        // screen is gone.
        handler.removeCallbacks(countdownRunnable);

        if (webView != null) {
            webView.destroy();
        }
    }
}

package abdo.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Works out the stream URL of what it was started for and hands it to PlaybackService: a channel
 * through its first server, a movie (is_movie) or an episode (is_series) through the Xtream-style
 * server_url.
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        TextView title = findViewById(R.id.player_title);
        title.setTypeface(FontHelper.getCairoBold());
        title.setText(getIntent().getStringExtra("channel_name"));

        // Channel servers come from the network, so the URL is worked out off the UI thread.
        new Thread(() -> {
            String streamUrl = resolveStreamUrl(getIntent());
            runOnUiThread(() -> {
                if (streamUrl == null || streamUrl.isEmpty()) {
                    Toast.makeText(this, "لا يوجد رابط للتشغيل", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // PlaybackService ignores a new URL while its player exists, so the old playback
                // stops first.
                stopService(new Intent(this, PlaybackService.class));
                Intent service = new Intent(this, PlaybackService.class);
                service.putExtra("stream_url", streamUrl);
                startService(service);
            });
        }).start();
    }

    /**
     * Movies and episodes: base/movie|series/username/password/id.mp4. Channels: the URL of the
     * first server. Null when nothing can be played.
     */
    private static String resolveStreamUrl(Intent intent) {
        boolean isMovie = intent.getBooleanExtra("is_movie", false);
        if (isMovie || intent.getBooleanExtra("is_series", false)) {
            String[] parsed = ServerHelper.parseServerUrl(intent.getStringExtra("server_url"));
            String id = intent.getStringExtra(isMovie ? "stream_id" : "episode_id");
            if (parsed == null || id == null) return null;
            return parsed[0] + (isMovie ? "/movie/" : "/series/") + parsed[1] + "/" + parsed[2] + "/" + id + ".mp4";
        }
        String channelId = intent.getStringExtra("channel_id");
        if (channelId == null) return null;
        List<ServerItem> servers = JsonHelper.fetchServerInfo(channelId).getServers();
        return servers.isEmpty() ? null : servers.get(0).getUrl();
    }
}

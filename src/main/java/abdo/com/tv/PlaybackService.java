/*
 * Runs a video stream with ExoPlayer inside a started service and shows an ongoing notification
 * whose buttons send play, pause and close actions back to the same service. A start intent with
 * no recognized action stores the stream URL, request headers and DRM extras in static fields,
 * then builds the player if none exists. startPlayback picks an HLS, DASH or progressive source
 * from the URL text, then starts playback and puts the service in the foreground. The static
 * player is the shared state: the notification actions, the player listener and onDestroy all
 * release it through stopPlayback, which sets it back to null.
 */
package abdo.com.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * خدمة تشغيل الفيديو في الخلفية مع إشعار للتحكم
 */
public class PlaybackService extends Service {

    /**
     * The channel ID must match in createNotificationChannel and buildNotification, and
     * NOTIFICATION_ID is reused by startForeground and updateNotification so that every update
     * replaces the same notification.
     */
    private static final String CHANNEL_ID = "playback_channel";
    private static final int NOTIFICATION_ID = 101;

    public static final String ACTION_PLAY = "abdo.com.tv.PLAY";
    public static final String ACTION_PAUSE = "abdo.com.tv.PAUSE";
    public static final String ACTION_CLOSE = "abdo.com.tv.CLOSE";

    /**
     * These fields are static, so they outlive one service instance; a null player means nothing
     * is playing, and every control path checks for that.
     */
    private static ExoPlayer player;
    private static String streamUrl;
    private static String userAgent;
    private static String referer;
    private static String origin;
    private static String cookie;
    private static String drmScheme;
    private static String clearkeyKey;
    private static String clearkeyKid;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent; that case does
        // nothing here.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                // PLAY and PAUSE only change the existing player and refresh the notification
                // text; with no player they still repost the notification.
                if (player != null) player.play();
                updateNotification(true);
            } else if (ACTION_PAUSE.equals(action)) {
                if (player != null) player.pause();
                updateNotification(false);
            } else if (ACTION_CLOSE.equals(action)) {
                // Releasing the player before stopSelf means onDestroy finds player null, and its
                // second stopPlayback call does nothing.
                stopPlayback();
                stopSelf();
            } else {
                // إعداد التشغيل لأول مرة
                streamUrl = intent.getStringExtra("stream_url");
                // Any missing extra is stored as null; the header code below skips null and empty
                // values.
                userAgent = intent.getStringExtra("user_agent");
                referer = intent.getStringExtra("referer");
                origin = intent.getStringExtra("origin");
                cookie = intent.getStringExtra("cookie");
                drmScheme = intent.getStringExtra("drm_scheme");
                clearkeyKey = intent.getStringExtra("clearkey_key");
                clearkeyKid = intent.getStringExtra("clearkey_kid");
                // When a player already exists, the new values are stored but the running stream
                // is left as it is.
                if (player == null) {
                    startPlayback();
                }
            }
        }
        return START_STICKY;
    }

    private void startPlayback() {
        // Every later step configures this player, so it must be built first.
        player = new ExoPlayer.Builder(this).build();

        // Headers
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        // The connect and read timeouts are each 15000 ms.
        dataSourceFactory.setConnectTimeoutMs(15000);
        dataSourceFactory.setReadTimeoutMs(15000);

        Map<String, String> headers = new HashMap<>();
        if (userAgent != null && !userAgent.isEmpty()) headers.put("User-Agent", userAgent);
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
        if (origin != null && !origin.isEmpty()) headers.put("Origin", origin);
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);

        // The default request properties are set only when at least one header is present, so an
        // empty map never replaces the factory's defaults.
        if (!headers.isEmpty()) {
            dataSourceFactory.setDefaultRequestProperties(headers);
        }

        // نوع الـ Source
        String lowerUrl = streamUrl != null ? streamUrl.toLowerCase() : "";
        String cleanUrl = lowerUrl.contains("?") ? lowerUrl.substring(0, lowerUrl.indexOf("?")) : lowerUrl;
        // HLS is tested before DASH, but a path that ends in .mpd is DASH even under a segment
        // such as /live/, e.g. ".../live/x.mpd".
        boolean isHls = cleanUrl.endsWith(".m3u8") || cleanUrl.endsWith(".m3u") || cleanUrl.endsWith(".ts")
                || cleanUrl.endsWith(".live")
                || lowerUrl.contains("/hls/") || lowerUrl.contains("/live/")
                || lowerUrl.contains("/stream/") || lowerUrl.contains("/playlist")
                || lowerUrl.contains("manifest/hls") || lowerUrl.contains("chunklist")
                || lowerUrl.contains(".m3u8") || lowerUrl.contains("type=m3u");
        boolean isDash = cleanUrl.endsWith(".mpd") || lowerUrl.contains("/dash/")
                || lowerUrl.contains("manifest/mpd") || lowerUrl.contains("manifest.mpd");

        BaseMediaSource mediaSource;
        if (isHls && !cleanUrl.endsWith(".mpd")) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
        } else if (isDash) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
        }

        player.setMediaSource(mediaSource);
        // STATE_READY sets the notification to playing; reaching the end or any playback error
        // releases the player and stops the service.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    updateNotification(true);
                } else if (state == Player.STATE_ENDED) {
                    stopPlayback();
                    stopSelf();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                stopPlayback();
                stopSelf();
            }
        });

        player.prepare();
        player.play();

        // عرض الإشعار
        startForeground(NOTIFICATION_ID, buildNotification(true));
    }

    private Notification buildNotification(boolean playing) {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A tap on the notification body opens MainActivity; SINGLE_TOP reuses the activity if it
        // is already on top instead of stacking another one.
        PendingIntent contentPending = PendingIntent.getActivity(
                this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each action gets its own request code (1, 2, 3) and its own action string, so the three
        // service PendingIntents stay separate; FLAG_IMMUTABLE meets the mutability flag that
        // newer Android versions require.
        Intent playIntent = new Intent(ACTION_PLAY).setClass(this, PlaybackService.class);
        PendingIntent playPending = PendingIntent.getService(
                this, 1, playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent(ACTION_PAUSE).setClass(this, PlaybackService.class);
        PendingIntent pausePending = PendingIntent.getService(
                this, 2, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent closeIntent = new Intent(ACTION_CLOSE).setClass(this, PlaybackService.class);
        PendingIntent closePending = PendingIntent.getService(
                this, 3, closeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("مشغل الفيديو")
                .setContentText(playing ? "قيد التشغيل..." : "متوقف")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentPending)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_media_play, "تشغيل", playPending)
                .addAction(android.R.drawable.ic_media_pause, "إيقاف", pausePending)
                .addAction(android.R.drawable.ic_delete, "إغلاق", closePending);

        // This replaces the small icon set above, so the final icon shows the play or pause state
        // passed in.
        if (playing) {
            builder.setSmallIcon(android.R.drawable.ic_media_play);
        } else {
            builder.setSmallIcon(android.R.drawable.ic_media_pause);
        }

        return builder.build();
    }

    private void updateNotification(boolean isPlaying) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting again with the same ID replaces the existing notification rather than adding
            // a second one.
            nm.notify(NOTIFICATION_ID, buildNotification(isPlaying));
        }
    }

    private void stopPlayback() {
        if (player != null) {
            // After release the player can't be reused, so the field is cleared; a later setup
            // intent then builds a new one.
            player.stop();
            player.release();
            player = null;
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's
        // PRIORITY_LOW has the same role as IMPORTANCE_LOW.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "تشغيل الفيديو",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("إشعار تشغيل الفيديو في الخلفية");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}

/*
 * Drives PlaybackService through Robolectric's ServiceController and inspects the static ExoPlayer
 * it holds, read by reflection. The tests cover request headers, the foreground notification, the
 * pause, play and close actions, stopping itself on an error, and the choice of media source by
 * URL. play destroys any earlier controller before starting a new service, and tearDown destroys
 * the last one, so only one service instance is alive at a time. command sends a further action
 * intent to the current instance.
 */
package abdo.com.tv;

import static abdo.com.tv.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private StandIn standIn;
    private ServiceController<PlaybackService> controller;

    @Before
    public void setUp() throws Exception {
        standIn = Support.standIn();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        Support.settle();
    }

    /**
     * Reads the private static player field. The close and error tests expect it to be null once
     * the service has finished.
     */
    private static ExoPlayer player() {
        try {
            Field field = PlaybackService.class.getDeclaredField("player");
            field.setAccessible(true);
            return (ExoPlayer) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * startCommand(0, 1) delivers the stream intent with start id 1; command uses id 2 for the
     * intents that follow.
     */
    private PlaybackService play(Intent intent) {
        if (controller != null) controller.destroy();
        controller = Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private static Intent stream(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class).putExtra("stream_url", url);
    }

    private void command(String action) {
        controller.withIntent(new Intent(action)).startCommand(0, 2);
    }

    /**
     * Reads the text of notification 101, the id the service is expected to use for its foreground
     * notification.
     */
    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(101);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playsAnHlsStreamWithItsHeadersAndObeysTheNotificationActions() {
        // This path serves an HLS playlist from standIn's media address. The headers standIn
        // records for it show whether the user_agent and referer extras reached the HTTP request.
        String path = "/live/demo/secret/21.m3u8";
        PlaybackService service = play(stream(standIn.mediaAddress() + path)
                .putExtra("user_agent", "TestAgent/1").putExtra("referer", "https://config.example/"));

        assertTrue(waitUntil(() -> player() != null && player().getPlaybackState() == Player.STATE_READY));
        assertEquals("TestAgent/1", standIn.headersOf(path).getFirst("User-Agent"));
        assertEquals("https://config.example/", standIn.headersOf(path).getFirst("Referer"));
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("قيد التشغيل...", notificationText());

        // Pause must clear playWhenReady and change the notification text, and play must set
        // playWhenReady again. Close must null the player and make the service stop itself.
        command(PlaybackService.ACTION_PAUSE);
        assertFalse(player().getPlayWhenReady());
        assertEquals("متوقف", notificationText());
        command(PlaybackService.ACTION_PLAY);
        assertTrue(player().getPlayWhenReady());

        command(PlaybackService.ACTION_CLOSE);
        assertNull(player());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsItselfOnAPlaybackError() {
        // This URL fails to play, so the service must stop itself and leave the player field null.
        PlaybackService service = play(stream(standIn.mediaAddress() + "/movie/demo/wrong/101.mp4"));
        assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));
        assertNull(player());
    }

    @Test
    public void choosesHlsDashOrProgressiveByTheUrl() {
        // A minimal static DASH manifest with one audio representation, which is enough for
        // ExoPlayer to parse.
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT10S\"><Period><AdaptationSet mimeType=\"audio/mp4\">"
                + "<Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"><BaseURL>a.mp4</BaseURL>"
                + "</Representation></AdaptationSet></Period></MPD>";
        // The same MPD under tv/ and under live/ must both play as DASH, so the .mpd ending
        // decides before a live/ path does. A .m3u8 URL gives an HLS manifest, and an .mp4 plays
        // progressively with no manifest.
        standIn.replace("config/tv/stream.mpd", mpd);
        play(stream("https://config.example/tv/stream.mpd"));
        assertTrue(waitUntil(() -> player() != null && player().getCurrentManifest() instanceof DashManifest));
        standIn.replace("config/live/stream.mpd", mpd);
        play(stream("https://config.example/live/stream.mpd"));
        assertTrue(waitUntil(() -> player() != null && player().getCurrentManifest() instanceof DashManifest));

        play(stream(standIn.mediaAddress() + "/live/demo/secret/12.m3u8"));
        assertTrue(waitUntil(() -> player() != null && player().getCurrentManifest() instanceof HlsManifest));

        play(stream(standIn.mediaAddress() + "/movie/demo/secret/102.mp4"));
        assertTrue(waitUntil(() -> player() != null && player().getPlaybackState() == Player.STATE_READY));
        assertNull(player().getCurrentManifest());
    }
}

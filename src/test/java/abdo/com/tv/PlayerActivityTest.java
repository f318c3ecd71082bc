/*
 * Checks how PlayerActivity turns a channel, movie or episode intent into the stream URL it hands
 * to PlaybackService, and what it does when no URL can be built. Both tests launch the activity
 * through Robolectric with setup() and read the services it started from the activity's shadow.
 */
package abdo.com.tv;

import static abdo.com.tv.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @After
    public void tearDown() {
        Support.settle();
    }

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = Support.standIn();
    }

    /** The stream URL that the player hands to PlaybackService. */
    private static String streamUrlFor(Intent intent) {
        // The started service is polled because it may appear after setup returns. The activity
        // must also have recorded one stop of PlaybackService.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertTrue(waitUntil(() -> shadowOf(activity).peekNextStartedService() != null));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), service.getComponent().getClassName());
        assertEquals(PlaybackService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        return service.getStringExtra("stream_url");
    }

    @Test
    public void aChannelMovieAndEpisodeEachStartPlaybackOfTheirStream() {
        String media = standIn.mediaAddress();
        String server = Support.server(standIn);

        // Channel 11 maps to a live .m3u8, movie 101 to a movie .mp4 and episode 3011 to a series
        // .mp4. Each URL sits under the media address, followed by the demo and secret segments.
        Intent channel = new Intent().putExtra("channel_id", "11").putExtra("channel_name", "Sport One");
        assertEquals(media + "/live/demo/secret/11.m3u8", streamUrlFor(channel));

        Intent movie = new Intent().putExtra("stream_id", "101").putExtra("server_url", server)
                .putExtra("channel_name", "The Long Road").putExtra("is_movie", true);
        assertEquals(media + "/movie/demo/secret/101.mp4", streamUrlFor(movie));

        Intent episode = new Intent().putExtra("episode_id", "3011").putExtra("server_url", server)
                .putExtra("is_series", true);
        assertEquals(media + "/series/demo/secret/3011.mp4", streamUrlFor(episode));
    }

    @Test
    public void showsWhatItPlaysAndWithoutAUrlToastsAndFinishes() {
        // Channel 99 has no stream. The title is still shown, then the activity shows a toast and
        // finishes without starting any service.
        Intent unknown = new Intent().putExtra("channel_id", "99").putExtra("channel_name", "Nowhere");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, unknown).setup().get();
        assertEquals("Nowhere", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        assertTrue(waitUntil(activity::isFinishing));
        assertEquals("لا يوجد رابط للتشغيل", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}

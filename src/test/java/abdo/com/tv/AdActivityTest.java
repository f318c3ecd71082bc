package abdo.com.tv;

import static abdo.com.tv.Support.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @After
    public void tearDown() {
        Support.settle();
    }

    private static AdActivity ad() {
        Intent intent = new Intent().putExtra("stream_id", "101").putExtra("channel_name", "The Long Road")
                .putExtra("server_url", "http://localhost/get.php?username=u&password=p").putExtra("is_movie", true);
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void skipOpensThePlayerWithTheExtrasOnlyAfterTheCountdown() {
        AdActivity activity = ad();
        TextView skip = activity.findViewById(R.id.btn_skip);

        idle(1000);
        assertEquals("تخطي بعد 4", skip.getText().toString());
        skip.performClick();
        assertTrue(press(activity, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Each tick re-posts itself 1000 ms after it ran, so the ticks drift a little past 5 s.
        idle(4500);
        assertEquals("تخطي", skip.getText().toString());
        skip.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("101", player.getStringExtra("stream_id"));
        assertEquals("The Long Road", player.getStringExtra("channel_name"));
        assertEquals("http://localhost/get.php?username=u&password=p", player.getStringExtra("server_url"));
        assertTrue(player.getBooleanExtra("is_movie", false));
        assertFalse(player.getBooleanExtra("is_series", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSecondButtonOpensItsLinkAndTheDpadMovesBetweenButtons() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        AdActivity activity = ad();
        TextView skip = activity.findViewById(R.id.btn_skip);
        TextView remove = activity.findViewById(R.id.btn_remove);

        remove.requestFocus();
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue("remove keeps focus before the countdown ends", remove.isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://t.me/YOUR_CHANNEL", link.getDataString());

        idle(5000);
        assertTrue(skip.isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(remove.isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(skip.isFocused());
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

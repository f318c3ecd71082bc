package abdo.com.tv;

import static org.junit.Assert.*;
import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("abdo.com.tv");
        assertNotNull(i);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertNotNull(a.findViewById(R.id.nav_home));
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        Robolectric.buildActivity(EntertainmentActivity.class).setup();
        Robolectric.buildActivity(AdActivity.class).setup();
        Robolectric.buildActivity(MatchesActivity.class).setup();
    }
}

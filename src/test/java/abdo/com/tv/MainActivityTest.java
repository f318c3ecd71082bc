/*
 * Launches MainActivity the way the launcher would and checks the home screen, the announcement
 * dialog driven by the dialog.json body and the two-press back exit. Each test gets a fresh
 * standIn from Support.standIn in setUp and may swap the dialog.json body through it before
 * launching. Support.settle runs after every test. Work that finishes later is polled with
 * Support.waitUntil, and most tests assert its boolean result.
 */
package abdo.com.tv;

import static abdo.com.tv.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Support.settle();
    }

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = Support.standIn();
    }

    /**
     * Building from the package's launch intent starts the activity as the launcher does. setup()
     * drives it through create, start and resume before get returns it.
     */
    private MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("abdo.com.tv");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launchShowsBottomBarWithHomeActiveAndThePackages() throws Exception {
        // The four FontHelper typefaces are static fields. Setting them to null by reflection
        // makes this launch load them again, so the assertNotSame below checks a freshly loaded
        // Cairo bold rather than one cached by an earlier test.
        for (String font : new String[] {"cairoRegular", "cairoBold", "poppinsRegular", "poppinsBold"}) {
            java.lang.reflect.Field field = FontHelper.class.getDeclaredField(font);
            field.setAccessible(true);
            field.set(null, null);
        }
        MainActivity activity = launch();

        // Only the Home label should carry the accent colour; the Matches and Entertainment labels
        // must use text_sub.
        int accent = activity.getResources().getColor(R.color.accent_color);
        int sub = activity.getResources().getColor(R.color.text_sub);
        assertEquals(accent, ((TextView) activity.findViewById(R.id.text_home)).getCurrentTextColor());
        assertEquals(sub, ((TextView) activity.findViewById(R.id.text_matches)).getCurrentTextColor());
        assertEquals(sub, ((TextView) activity.findViewById(R.id.text_entertainment)).getCurrentTextColor());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        // A fallback to the platform's default bold face fails here.
        assertNotSame(Typeface.DEFAULT_BOLD, FontHelper.getCairoBold());

        GridView grid = activity.findViewById(R.id.grid_packages);
        // The packages arrive later than setup, so the grid is polled until it holds exactly three
        // items. The order matters: Sports is first and Kids is third.
        assertTrue(waitUntil(() -> grid.getAdapter().getCount() == 3));
        assertEquals("Sports", ((PackageItem) grid.getAdapter().getItem(0)).getName());
        assertEquals("Kids", ((PackageItem) grid.getAdapter().getItem(2)).getName());
    }

    @Test
    public void announcementShowsAlwaysAndItsLinkOpens() throws Exception {
        // show_mode always makes the dialog show on this launch, and positive_link is what the
        // positive button must open.
        standIn.replace("config/app/dialog.json", "{\"show_mode\":\"always\",\"title\":\"Hello\","
                + "\"positive_btn\":\"Open\",\"positive_link\":\"https://config.example/news\",\"negative_btn\":\"Later\"}");
        MainActivity activity = launch();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hello", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Later", ((TextView) dialog.findViewById(R.id.btn_negative)).getText().toString());

        // One click on the positive button must do two things: start an ACTION_VIEW intent whose
        // data is positive_link, and dismiss the dialog.
        dialog.findViewById(R.id.btn_positive).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://config.example/news", view.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLinkThatNoAppOpensStillClosesTheAnnouncementForGood() {
        standIn.replace("config/app/dialog.json", "{\"show_mode\":\"once\",\"positive_link\":\"nothing://here\"}");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = launch();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Even though the link cannot open, the click must still dismiss the dialog and mark it as
        // shown, so that once mode reports it should not show again.
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(DialogHelper.shouldShowDialog(activity, "once"));
    }

    @Test
    public void announcementInOnceModeIsNotShownAgainAfterAButton() throws Exception {
        standIn.replace("config/app/dialog.json", "{\"show_mode\":\"once\",\"title\":\"Once\"}");
        launch();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        // The number of dialogs shown so far is the baseline that the second launch must not
        // raise.
        int shown = ShadowDialog.getShownDialogs().size();

        // reset followed by the same once-mode body gives the second launch identical config.
        // Waiting until dialog.json has been requested, then 500 ms more, gives a wrongly shown
        // dialog time to appear. The second wait is only a pause, so its result is not asserted.
        standIn.reset();
        standIn.replace("config/app/dialog.json", "{\"show_mode\":\"once\",\"title\":\"Once\"}");
        launch();
        assertTrue(waitUntil(() -> standIn.headersOf("/app/dialog.json") != null));
        long settle = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settle);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() throws Exception {
        MainActivity activity = launch();
        // A back press is a down event followed by an up event. The first press must leave the
        // activity running and show the toast checked below; the second press right after it must
        // finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals("اضغط مرة أخرى للخروج", ShadowToast.getTextOfLatestToast());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}

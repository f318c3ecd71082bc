/*
 * Exercises MatchesActivity and its MatchAdapter against the match data that standIn serves. The
 * tests cover row order and labels, the 30-second silent refresh, JSON date parsing, the date
 * picker dialog and opening a match's channel. setUp builds a resumed activity before each test
 * and keeps its RecyclerView. The helpers text and waitForTeam read bound rows, polling until the
 * holder at a position exists, because the list is filled after setup returns.
 */
package abdo.com.tv;

import static abdo.com.tv.Support.clickToStart;
import static abdo.com.tv.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MatchesActivityTest {

    @After
    public void tearDown() {
        Support.settle();
    }

    private StandIn standIn;
    private MatchesActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() throws Exception {
        standIn = Support.standIn();
        activity = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        recycler = activity.findViewById(R.id.recycler_matches);
    }

    /**
     * Returns the text of the view with the given id inside the row, or null when that view is not
     * VISIBLE. This is how a hidden score is asserted as null below.
     */
    private String text(int position, int id) {
        assertTrue(waitUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null));
        TextView view = recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Waits until the row is bound and shows team as its first team. This tells a test that fresh
     * data, rather than stale rows, is on screen.
     */
    private void waitForTeam(int position, String team) {
        assertTrue(waitUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null
                && team.equals(text(position, R.id.tv_team1))));
    }

    /**
     * Formats a day with the pattern EEEE d MMMM in the Arabic locale, which is what the date
     * header is expected to match.
     */
    private static String display(Calendar day) {
        return new SimpleDateFormat("EEEE d MMMM", new Locale("ar")).format(day.getTime());
    }

    @Test
    public void aRowReboundBeforeItsLogoArrivesDoesNotShowIt() {
        // Binds a row whose logo points at a late-arriving image, then rebinds the same holder to
        // an item without a logo. The drawable shown at that moment must still be there after the
        // image request completes, so a load started by the earlier binding must not land on the
        // reused holder.
        MatchItem first = new MatchItem();
        first.setLogo1(standIn.mediaAddress() + "/images/team-late.png");
        List<MatchItem> items = new ArrayList<>(List.of(first));
        MatchAdapter adapter = new MatchAdapter(activity, items, item -> {});
        MatchAdapter.ViewHolder holder = adapter.onCreateViewHolder(recycler, 0);
        adapter.onBindViewHolder(holder, 0);
        items.set(0, new MatchItem());
        adapter.onBindViewHolder(holder, 0);
        Drawable shown = holder.logoTeam1.getDrawable();

        // Waits until the image has actually been requested, then settles so any completion
        // callback has run before the comparison.
        assertTrue(waitUntil(() -> standIn.headersOf("/images/team-late.png") != null));
        Support.settle();
        assertSame(shown, holder.logoTeam1.getDrawable());
    }

    @Test
    public void listsTheDaysMatchesLiveThenUpcomingThenFinishedAndTheNextDay() {
        // The day holds four rows in a fixed order. Row 0 is live, with a score, a channel and a
        // commentator. Rows 1 and 2 have not started and show time labels; row 2 has a fallback
        // channel text and no score. Row 3 is finished and shows its score.
        waitForTeam(0, "Tigers");
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Sharks", text(0, R.id.tv_team2));
        assertEquals("جارية الآن", text(0, R.id.tv_time));
        assertEquals("1 - 0", text(0, R.id.tv_score));
        assertEquals("Sport 1 HD", text(0, R.id.tv_channel));
        assertEquals("Khaled", text(0, R.id.tv_commentator));

        assertEquals("Lions", text(1, R.id.tv_team1));
        assertEquals("11:30 مساءً", text(1, R.id.tv_time));
        assertEquals("Wolves", text(2, R.id.tv_team1));
        assertEquals("بعد قليل", text(2, R.id.tv_time));
        assertEquals("لم يحدد", text(2, R.id.tv_channel));
        assertEquals(null, text(2, R.id.tv_score));
        assertEquals("Falcons", text(3, R.id.tv_team1));
        assertEquals("انتهت", text(3, R.id.tv_time));
        assertEquals("2 - 2", text(3, R.id.tv_score));

        // Next day must reload the list with a single match and move the header to tomorrow's
        // date.
        activity.findViewById(R.id.btn_next_day).performClick();
        waitForTeam(0, "Hawks");
        assertEquals(1, recycler.getAdapter().getItemCount());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(display(tomorrow), ((TextView) activity.findViewById(R.id.tv_date_display)).getText().toString());
    }

    @Test
    public void theSilentRefreshEvery30SecondsTakesNewMatchesAndScoresNeedBothSides() {
        waitForTeam(0, "Tigers");
        // The replacement data has one match with a live status and only HomeScore. After 30
        // seconds of main-looper time the refresh must show it, and because the away score is
        // missing, no score is displayed.
        standIn.replace("matches.json", "[{\"day\":0,\"time\":\"20:00\",\"HomeTeamName\":\"Owls\","
                + "\"CurrentMatchStatus\":{\"Status\":4,\"MatchStatusName\":\"الشوط الثاني\"},\"HomeScore\":1}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitForTeam(0, "Owls");
        assertEquals("جارية الآن", text(0, R.id.tv_time));
        assertEquals(null, text(0, R.id.tv_score));
    }

    @Test
    public void jsonDatesGiveTheLocalTimeOrDashes() throws Exception {
        // getTimeFromJsonDate is private, so the test reaches it by reflection.
        Method time = MatchesActivity.class.getDeclaredMethod("getTimeFromJsonDate", String.class);
        time.setAccessible(true);
        // Worked example: 21:05 local comes out as 09:05 with the evening suffix, and 09:05 comes
        // out as 09:05 with the morning suffix. So the output is a 12-hour clock with an Arabic
        // period word.
        Calendar evening = Calendar.getInstance();
        evening.set(2026, Calendar.MARCH, 5, 21, 5, 0);
        assertEquals("09:05 مساءً", time.invoke(activity, "/Date(" + evening.getTimeInMillis() + ")/"));
        evening.set(Calendar.HOUR_OF_DAY, 9);
        assertEquals("09:05 صباحاً", time.invoke(activity, "/Date(" + evening.getTimeInMillis() + ")/"));
        // A /Date(...)/ value carrying an offset suffix is not parsed and falls back to the
        // dashes.
        assertEquals("--:--", time.invoke(activity, "/Date(1700000000000+0200)/"));
        assertEquals("--:--", time.invoke(activity, ""));
    }

    @Test
    public void theDatePickerConfirmsThePickedDayResetsToTodayAndCancels() {
        TextView date = activity.findViewById(R.id.tv_date_display);
        String today = date.getText().toString();
        Calendar picked = Calendar.getInstance();
        // Picks day 1 of this month, or day 2 when today is the 1st, so the picked day is never
        // today.
        picked.set(Calendar.DAY_OF_MONTH, picked.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);

        // Each pass opens the picker, taps the picked day, then presses one button. Cancel and
        // go-today must leave today's date in the header; confirm must show the picked day. The
        // dialog must close in every case.
        for (int button : new int[] {R.id.btn_cancel_date, R.id.btn_confirm_date, R.id.btn_go_today}) {
            activity.findViewById(R.id.btn_calendar).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            GridView days = dialog.findViewById(R.id.grid_days);
            assertTrue(waitUntil(() -> days.getChildCount() > 1));
            // The test treats the grid cell at N-1 as day N of the month.
            int position = picked.get(Calendar.DAY_OF_MONTH) - 1;
            days.performItemClick(days.getChildAt(position), position, position);
            dialog.findViewById(button).performClick();
            assertTrue(!dialog.isShowing());
            assertEquals(button == R.id.btn_confirm_date ? display(picked) : today, date.getText().toString());
        }
    }

    @Test
    public void aMatchOpensItsChannelByNameMatchOrByNameAndOneWithoutAChannelToasts() {
        // Row 0 must open PlayerActivity with channel id 11, and row 1's intent must carry the
        // channel name Sport Max. Row 2 has no channel, so clicking it only shows a toast.
        waitForTeam(0, "Tigers");
        Intent byNameMatch = clickToStart(activity, recycler.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(PlayerActivity.class.getName(), byNameMatch.getComponent().getClassName());
        assertEquals("11", byNameMatch.getStringExtra("channel_id"));

        assertEquals("Sport Max", clickToStart(activity, recycler.findViewHolderForAdapterPosition(1).itemView)
                .getStringExtra("channel_name"));

        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(waitUntil(() -> "لا توجد قناة ناقلة".equals(ShadowToast.getTextOfLatestToast())));
    }
}

/*
 * Shows a two-column grid of football matches for one chosen day, fetched as JSON over HTTP, and
 * opens a player for a match's broadcasting channel when a match card is tapped. currentCalendar
 * holds the shown day: the arrow buttons, the month-grid picker, pull-to-refresh and a 30-second
 * timer all format it with apiFormat and pass the date to loadMatches or the silent refresh. Both
 * run fetchMatchesFromAPI on a worker thread and post the result back to the UI thread. Each
 * result is checked against the day shown when it arrives, so a late reply for an earlier day is
 * dropped. The timer is restarted in onResume and removed in onPause and onDestroy.
 */
package abdo.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchesActivity extends Activity {

    private RecyclerView recyclerMatches;
    private GridLayoutManager layoutManager;
    private MatchAdapter adapter;
    /**
     * Shared with MatchAdapter, which is built on this same list; every change is made on the UI
     * thread and followed by notifyDataSetChanged. After a load that finds nothing it holds one
     * blank MatchItem rather than being empty.
     */
    private List<MatchItem> matchList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    // Auto-refresh كل 30 ثانية
    private Handler autoRefreshHandler = new Handler();

    /**
     * Null until the first startAutoRefresh; the same instance reposts itself, so removing it from
     * the handler ends the whole chain.
     */
    private Runnable autoRefreshRunnable;
    private ImageView btnPrevDay, btnNextDay, btnCalendar;
    private TextView tvDateDisplay;
    /**
     * The day whose matches are shown. The day buttons move it in place, but the picker's confirm
     * and today buttons replace it with another object, which is why every callback reads the
     * field at the moment it runs.
     */
    private Calendar currentCalendar;

    /**
     * Locale.US keeps the query digits ASCII whatever the device locale; the same string is also
     * the key that finished loads compare against to drop stale results.
     */
    private SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Weekday, day number and month name in Arabic for the header text.
     */
    private SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE d MMMM", new Locale("ar"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        // ✅ ارتفاع الـ Status Bar
        View statusSpace = findViewById(R.id.status_bar_space);
        // Looks up the platform's status bar height dimension by name; if it is not found,
        // resourceId is 0 and the spacer gets zero height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
        ViewGroup.LayoutParams params = statusSpace.getLayoutParams();
        params.height = statusHeight;
        statusSpace.setLayoutParams(params);

        recyclerMatches = findViewById(R.id.recycler_matches);
        swipeRefresh = findViewById(R.id.swipe_refresh_matches);
        btnPrevDay = findViewById(R.id.btn_prev_day);
        btnNextDay = findViewById(R.id.btn_next_day);
        tvDateDisplay = findViewById(R.id.tv_date_display);
        btnCalendar = findViewById(R.id.btn_calendar);

        tvDateDisplay.setTypeface(FontHelper.getCairoBold());

        // Two cards per row; dispatchKeyEvent relies on this when it treats positions 0 and 1 as
        // the top row.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerMatches.setLayoutManager(layoutManager);
        recyclerMatches.setHasFixedSize(false);

        // A tap on a match card starts the channel search for that match.
        adapter = new MatchAdapter(this, matchList, item -> {
            showChannelDialog(item);
        });

        recyclerMatches.setAdapter(adapter);

        currentCalendar = Calendar.getInstance();

        // ✅ تخصيص ألوان الـ SwipeRefresh
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.accent_color)
        );
        swipeRefresh.setProgressBackgroundColorSchemeColor(
                getResources().getColor(R.color.grad_start)
        );

        updateDateDisplay();
        // First load for today; the timer started next fires only after 30 seconds.
        loadMatches(apiFormat.format(currentCalendar.getTime()));

        // ✅ بدأ الـ auto-refresh
        startAutoRefresh();

        // SwipeRefresh - سحب لتحديث المباريات
        swipeRefresh.setOnRefreshListener(() -> {
            loadMatches(apiFormat.format(currentCalendar.getTime()));
        });

        // ===== حدث زر اليوم التالي =====
        btnNextDay.setOnClickListener(v -> {
            // Calendar.add rolls month and year over, so stepping forward from the last day of a
            // month lands on the first of the next.
            currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
            updateDateDisplay();
            loadMatches(apiFormat.format(currentCalendar.getTime()));
        });

        // ===== حدث زر اليوم السابق =====
        btnPrevDay.setOnClickListener(v -> {
            currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
            updateDateDisplay();
            loadMatches(apiFormat.format(currentCalendar.getTime()));
        });

        // ===== حدث الأيقونة التقويم =====
        btnCalendar.setOnClickListener(v -> showDatePickerDialog());

        applyIconFocus(btnNextDay);
        applyIconFocus(btnPrevDay);
        applyIconFocus(btnCalendar);

        // Pressing down from any header control moves focus into the match grid.
        btnNextDay.setNextFocusDownId(R.id.recycler_matches);
        btnPrevDay.setNextFocusDownId(R.id.recycler_matches);
        btnCalendar.setNextFocusDownId(R.id.recycler_matches);
    }

    // ✅ Auto-refresh - يحدث المباريات كل 30 ثانية
    private void startAutoRefresh() {
        // إلغاء أي تحديث سابق قبل البدء
        stopAutoRefresh();
        // Each run formats the date, starts a fetch without the spinner and reposts itself 30
        // seconds later; the repost does not wait for the fetch to finish.
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // يحمل بدون ما يظهر spinner - صامت
                // The date is formatted here, on the UI thread that owns the formatter and the
                // calendar.
                String date = apiFormat.format(currentCalendar.getTime());
                new Thread(() -> {
                    List<MatchItem> freshMatches = fetchMatchesFromAPI(date);
                    runOnUiThread(() -> {
                        // Unlike loadMatches, a null or empty result keeps the current list, and
                        // the scroll position is left alone. A failed silent refresh never blanks
                        // the screen, and one for a day no longer shown is dropped.
                        if (freshMatches != null && !freshMatches.isEmpty()
                                && date.equals(apiFormat.format(currentCalendar.getTime()))) {
                            matchList.clear();
                            matchList.addAll(freshMatches);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }).start();

                // كرر كل 30 ثانية
                autoRefreshHandler.postDelayed(this, 30000);
            }
        };
        // أول تحديث بعد 30 ثانية
        autoRefreshHandler.postDelayed(autoRefreshRunnable, 30000);
    }

    /**
     * Does nothing until the runnable exists; removeCallbacks drops its pending post, which is
     * what breaks the self-reposting loop.
     */
    private void stopAutoRefresh() {
        if (autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate; startAutoRefresh removes the post made in
        // onCreate first, so only one loop is scheduled.
        startAutoRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer while the screen is hidden; onResume starts it again with a fresh
        // 30-second delay.
        stopAutoRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAutoRefresh();
    }

    /**
     * Grows a view to 120% while it has focus and returns it to normal size when focus leaves,
     * both animated over 200 ms, to mark the D-pad position.
     */
    private void applyIconFocus(View icon) {
        icon.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; anything not consumed falls through to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View currentFocus = getCurrentFocus();

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && currentFocus != null && recyclerMatches != null) {
                // With two columns, positions 0 and 1 are the top row. If the first visible
                // position is one of them and the view at that position holds focus, up goes to
                // the previous-day button instead of the default focus search. Only the view at
                // the first visible position is compared with the focused view.
                int firstVisible = layoutManager.findFirstVisibleItemPosition();

                if (firstVisible == 0 || firstVisible == 1) {
                    View firstView = layoutManager.findViewByPosition(firstVisible);
                    if (firstView != null && firstView == currentFocus) {
                        btnPrevDay.requestFocus();
                        return true;
                    }
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if ((currentFocus == btnPrevDay || currentFocus == btnNextDay || currentFocus == btnCalendar)) {
                    // With any item present, the blank placeholder included, down from a header
                    // control focuses the first card; if that view is not laid out, focus stays on
                    // the RecyclerView itself. The event is consumed either way.
                    if (!matchList.isEmpty()) {
                        recyclerMatches.requestFocus();
                        View firstView = layoutManager.findViewByPosition(0);
                        if (firstView != null) {
                            firstView.requestFocus();
                        }
                        return true;
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void updateDateDisplay() {
        String dateText = displayFormat.format(currentCalendar.getTime());
        tvDateDisplay.setText(dateText);
    }

    /**
     * Shows the spinner, fetches the given date on a worker thread and replaces the list on the UI
     * thread. Unlike the silent refresh, an empty result still replaces the list, with a single
     * blank MatchItem in place of the matches.
     */
    private void loadMatches(String date) {
        // ✅ تفعيل الـ SwipeRefresh spinner
        swipeRefresh.setRefreshing(true);

        new Thread(() -> {
            List<MatchItem> matches = fetchMatchesFromAPI(date);

            runOnUiThread(() -> {
                // A load for a day that is no longer shown is dropped; the newer load fills the
                // list.
                if (!date.equals(apiFormat.format(currentCalendar.getTime()))) return;
                matchList.clear();
                if (matches != null && !matches.isEmpty()) {
                    matchList.addAll(matches);
                } else {
                    MatchItem emptyItem = new MatchItem();
                    matchList.add(emptyItem);
                }
                adapter.notifyDataSetChanged();
                // Jumps back to the top after every accepted load, pull-to-refresh included.
                recyclerMatches.scrollToPosition(0);
                // ✅ إيقاف الـ spinner
                new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 500);
            });
        }).start();
    }

    // ✅ بتدور تلقائي على القناة وتفتح أول نتيجة
    private void showChannelDialog(MatchItem item) {
        // Tries searchChannelByNameMatch on a worker thread, then, if that gives nothing,
        // searchAllChannels on the UI thread; the first hit of whichever search returns one is
        // opened with no choice shown. A null or empty channel name only shows a toast.
        String channelName = item.getChannel();

        if (channelName == null || channelName.isEmpty()) {
            Toast.makeText(this, "لا توجد قناة ناقلة", Toast.LENGTH_SHORT).show();
            return;
        }

        // إظهار loading dialog
        final android.app.AlertDialog.Builder loadBuilder = new android.app.AlertDialog.Builder(this);
        View loadView = LayoutInflater.from(this).inflate(R.layout.dialog_searching, null);
        loadBuilder.setView(loadView);
        // Not cancelable, so the dialog stays up until the search thread's callback dismisses it.
        loadBuilder.setCancelable(false);
        final android.app.AlertDialog loadDialog = loadBuilder.create();
        if (loadDialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own shape show without
            // the default dialog frame.
            loadDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        TextView tvSearchStatus = loadView.findViewById(R.id.tv_search_status);
        tvSearchStatus.setText("جار البحث عن: " + channelName);
        tvSearchStatus.setTypeface(FontHelper.getCairoBold());
        loadDialog.show();

        new Thread(() -> {
            // ✅ البحث بالاسم أولاً
            List<ChannelItem> results = JsonHelper.searchChannelByNameMatch(channelName);

            runOnUiThread(() -> {
                loadDialog.dismiss();
                if (results != null && !results.isEmpty()) {
                    // ✅ أول نتيجة تتفتح مباشرة بدون اختيار
                    openPlayerWithAdCheck(results.get(0));
                } else {
                    // Extra search بكامل القائمة
                    List<ChannelItem> extra = JsonHelper.searchAllChannels(channelName);
                    if (extra != null && !extra.isEmpty()) {
                        openPlayerWithAdCheck(extra.get(0));
                    } else {
                        Toast.makeText(this, "لم يتم العثور على: " + channelName, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }).start();
    }

    /**
     * AdsHelper.isAdsEnabled is called off the UI thread; then either the ad screen or the player
     * is started, in both cases with the same two extras, channel_id and channel_name.
     */
    private void openPlayerWithAdCheck(ChannelItem channel) {
        new Thread(() -> {
            boolean adsEnabled = AdsHelper.isAdsEnabled();
            runOnUiThread(() -> {
                Intent intent;

                if (adsEnabled) {
                    intent = new Intent(this, AdActivity.class);
                } else {
                    intent = new Intent(this, PlayerActivity.class);
                }

                intent.putExtra("channel_id", channel.getChannelId());
                intent.putExtra("channel_name", channel.getName());
                startActivity(intent);
            });
        }).start();
    }

    /**
     * Builds a month grid in a dialog. Browsing months and picking days edit only a clone of
     * currentCalendar, so nothing changes until confirm or today; cancel discards the clone.
     */
    private void showDatePickerDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
        builder.setView(view);
        android.app.AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMonthYear = view.findViewById(R.id.tv_month_year);
        GridView gridDays = view.findViewById(R.id.grid_days);
        ImageView btnPrevMonth = view.findViewById(R.id.btn_prev_month);
        ImageView btnNextMonth = view.findViewById(R.id.btn_next_month);
        TextView btnCancel = view.findViewById(R.id.btn_cancel_date);
        TextView btnToday = view.findViewById(R.id.btn_go_today);
        TextView btnConfirm = view.findViewById(R.id.btn_confirm_date);

        // A clone, so the month arrows and day taps leave the shown day untouched while the dialog
        // is open.
        Calendar pickerCal = (Calendar) currentCalendar.clone();
        Calendar today = Calendar.getInstance();

        updateMonthDisplay(tvMonthYear, pickerCal);
        DayAdapter dayAdapter = createDayAdapter(pickerCal, today);
        gridDays.setAdapter(dayAdapter);

        btnPrevMonth.setOnClickListener(v -> {
            pickerCal.add(Calendar.MONTH, -1);
            updateMonthDisplay(tvMonthYear, pickerCal);
            // A new adapter is built for each month, since the day count and the selected day
            // change with it.
            gridDays.setAdapter(createDayAdapter(pickerCal, today));
        });

        btnNextMonth.setOnClickListener(v -> {
            pickerCal.add(Calendar.MONTH, 1);
            updateMonthDisplay(tvMonthYear, pickerCal);
            gridDays.setAdapter(createDayAdapter(pickerCal, today));
        });

        gridDays.setOnItemClickListener((p, v, pos, id) -> {
            // Sets the day within the month shown in the picker. Until a day is tapped, pickerCal
            // keeps the day carried over from currentCalendar, clamped by Calendar.add when a
            // month is shorter: day 31 moved back one month into a 30-day month becomes 30.
            int sel = (int) ((DayAdapter) gridDays.getAdapter()).getItem(pos);
            pickerCal.set(Calendar.DAY_OF_MONTH, sel);
            ((DayAdapter) gridDays.getAdapter()).setSelectedDay(sel);
        });

        btnConfirm.setOnClickListener(v -> {
            // The clone itself becomes the shown day; the dialog closes right after, so nothing
            // else edits it.
            currentCalendar = pickerCal;
            updateDateDisplay();
            loadMatches(apiFormat.format(currentCalendar.getTime()));
            dialog.dismiss();
        });

        btnToday.setOnClickListener(v -> {
            // Replaces the shown day with the current moment and ignores whatever day the picker
            // had selected.
            currentCalendar = Calendar.getInstance();
            updateDateDisplay();
            loadMatches(apiFormat.format(currentCalendar.getTime()));
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
            else v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        };

        // Focusable only for D-pad use; with focusableInTouchMode off, a touch acts at once
        // instead of first taking focus.
        btnConfirm.setFocusable(true);
        btnConfirm.setFocusableInTouchMode(false);
        btnConfirm.setOnFocusChangeListener(focusListener);

        btnToday.setFocusable(true);
        btnToday.setFocusableInTouchMode(false);
        btnToday.setOnFocusChangeListener(focusListener);

        btnCancel.setFocusable(true);
        btnCancel.setFocusableInTouchMode(false);
        btnCancel.setOnFocusChangeListener(focusListener);

        btnPrevMonth.setFocusable(true);
        btnPrevMonth.setFocusableInTouchMode(false);

        btnNextMonth.setFocusable(true);
        btnNextMonth.setFocusableInTouchMode(false);

        applyIconFocus(btnPrevMonth);
        applyIconFocus(btnNextMonth);

        // Delayed so the focus request runs after the dialog is shown and laid out; initial focus
        // lands on the confirm button.
        new Handler().postDelayed(() -> btnConfirm.requestFocus(), 200);

        dialog.show();
    }

    private void updateMonthDisplay(TextView tv, Calendar c) {
        // Arabic month name and year shown above the grid; a new formatter is made on each call.
        tv.setText(new SimpleDateFormat("MMMM yyyy", new Locale("ar")).format(c.getTime()));
    }

    /**
     * Lists 1 up to the month's length, e.g. 29 entries for February in a leap year, and passes
     * the picker's current day as the selected one together with today and the month calendar.
     */
    private DayAdapter createDayAdapter(Calendar monthCal, Calendar today) {
        Calendar temp = (Calendar) monthCal.clone();
        // Works on a copy set to day 1, so getActualMaximum is read for this month without
        // touching the picker's calendar.
        temp.set(Calendar.DAY_OF_MONTH, 1);

        int maxDays = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<Integer> days = new ArrayList<>();

        for (int i = 1; i <= maxDays; i++) {
            days.add(i);
        }

        return new DayAdapter(
                this,
                days,
                monthCal.get(Calendar.DAY_OF_MONTH),
                today,
                monthCal
        );
    }

    /**
     * Called only from worker threads. Any network or parse failure is caught and logged, and the
     * matches parsed before it are returned, possibly none; the list is never null. The result is
     * sorted live first, then upcoming, then finished.
     */
    private List<MatchItem> fetchMatchesFromAPI(String date) {
        List<MatchItem> matches = new ArrayList<>();

        try {
            String apiUrl = "https://www.filgoal.com/matches/ajaxlist?date=" + date;

            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.connect();

            StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined without separators, which JSON parsing does not need; the
            // connection is closed even when reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                conn.disconnect();
            }

            // The body must be a top-level JSON array; anything else throws and leaves the list
            // empty.
            JSONArray jsonArray = new JSONArray(response.toString());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonMatch = jsonArray.getJSONObject(i);
                MatchItem match = new MatchItem();

                match.setTeam1(jsonMatch.optString("HomeTeamName", ""));
                match.setTeam2(jsonMatch.optString("AwayTeamName", ""));
                match.setChampionship(jsonMatch.optString("ChampionshipName", ""));

                String logo1 = jsonMatch.optString("HomeTeamLogoUrl", "");
                String logo2 = jsonMatch.optString("AwayTeamLogoUrl", "");

                // A non-empty logo that does not start with http gets https: prefixed, which turns
                // a scheme-relative value into an absolute one; absolute values are kept as they
                // are.
                if (!logo1.isEmpty() && !logo1.startsWith("http")) logo1 = "https:" + logo1;
                if (!logo2.isEmpty() && !logo2.startsWith("http")) logo2 = "https:" + logo2;

                match.setLogo1(logo1);
                match.setLogo2(logo2);

                JSONArray tvCoverages = jsonMatch.optJSONArray("TvCoverage");
                // Only the first TV coverage entry is used; without any, channel and commentator
                // are not set.
                if (tvCoverages != null && tvCoverages.length() > 0) {
                    JSONObject firstTv = tvCoverages.getJSONObject(0);
                    match.setChannel(firstTv.optString("TvChannelName", ""));
                    match.setCommentator(firstTv.optString("CommenterName", ""));
                }

                JSONObject statusObj = jsonMatch.optJSONObject("CurrentMatchStatus");

                if (statusObj != null) {
                    int statusId = statusObj.optInt("Status", 1);
                    String matchStatusName = statusObj.optString("MatchStatusName", "");

                    JSONObject timeElapsedObj = statusObj.optJSONObject("TimeElapsed");
                    int minutesElapsed = 0;
                    if (timeElapsedObj != null) {
                        minutesElapsed = timeElapsedObj.optInt("Minutes", 0);
                    }

                    // Status 1 with 0 to 5 elapsed minutes gets a fixed Arabic label in place of a
                    // time, otherwise the kickoff time. Status 3, 4 or 5 is live with the feed's
                    // status name, 9 is finished, and any other id stays upcoming with the status
                    // name. A missing Status counts as 1.
                    if (statusId == 1) {
                        if (minutesElapsed >= 0 && minutesElapsed <= 5) {
                            match.setStatus("upcoming");
                            match.setTime("بعد قليل");
                        } else {
                            match.setStatus("upcoming");
                            String timeStr = getTimeFromJsonDate(jsonMatch.optString("Date", ""));
                            match.setTime(timeStr);
                        }
                    } else if (statusId == 3 || statusId == 4 || statusId == 5) {
                        match.setStatus("live");
                        match.setTime(matchStatusName);
                    } else if (statusId == 9) {
                        match.setStatus("finished");
                        match.setTime("انتهت");
                    } else {
                        match.setStatus("upcoming");
                        match.setTime(matchStatusName);
                    }

                    // Scores are set only when both are present and non-negative; -1 is the
                    // default for an absent value.
                    int homeScore = jsonMatch.optInt("HomeScore", -1);
                    int awayScore = jsonMatch.optInt("AwayScore", -1);
                    if (homeScore >= 0 && awayScore >= 0) {
                        match.setScore1(String.valueOf(homeScore));
                        match.setScore2(String.valueOf(awayScore));
                    }
                } else {
                    // Without a status object the match counts as upcoming and shows its kickoff
                    // time.
                    match.setStatus("upcoming");
                    String timeStr = getTimeFromJsonDate(jsonMatch.optString("Date", ""));
                    match.setTime(timeStr);
                }

                matches.add(match);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // ✅ ترتيب: اللايف فوق - القادمة في النص - المنتهية تحت
        Collections.sort(matches, (m1, m2) -> {
            int order1 = getSortOrder(m1.getStatus());
            int order2 = getSortOrder(m2.getStatus());
            return order1 - order2;
        });

        return matches;
    }

    private int getSortOrder(String status) {
        if ("live".equals(status)) return 0;
        if ("upcoming".equals(status)) return 1;
        if ("finished".equals(status)) return 2;
        // Any other or null status ranks with upcoming.
        return 1;
    }

    /**
     * Strips the /Date( and )/ wrapper and reads the rest as epoch milliseconds, then formats a
     * 12-hour time in the device time zone followed by an Arabic morning or evening word. A value
     * carrying an offset, such as /Date(123+0300)/, leaves 123+0300, which parseLong rejects,
     * giving --:--; an empty string fails the same way.
     */
    private String getTimeFromJsonDate(String jsonDate) {
        try {
            long timestamp = Long.parseLong(
                    jsonDate.replace("/Date(", "").replace(")/", "")
            );
            Date date = new Date(timestamp);

            SimpleDateFormat sdfHour = new SimpleDateFormat("hh", Locale.US);
            SimpleDateFormat sdfMinute = new SimpleDateFormat("mm", Locale.US);
            SimpleDateFormat sdfAmPm = new SimpleDateFormat("aa", Locale.US);

            sdfHour.setTimeZone(java.util.TimeZone.getDefault());
            sdfMinute.setTimeZone(java.util.TimeZone.getDefault());
            sdfAmPm.setTimeZone(java.util.TimeZone.getDefault());

            String hour = sdfHour.format(date);
            String minute = sdfMinute.format(date);
            String amPm = sdfAmPm.format(date);

            // With Locale.US the marker is AM or PM, so anything other than AM gets the evening
            // word.
            String amPmArabic = amPm.equals("AM") ? "صباحاً" : "مساءً";

            return hour + ":" + minute + " " + amPmArabic;
        } catch (Exception e) {
            return "--:--";
        }
    }
}

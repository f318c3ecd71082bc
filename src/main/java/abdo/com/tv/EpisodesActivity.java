/*
 * Shows the episodes of one series, grouped by season, using the series and server given in the
 * launching Intent. onCreate reads the extras and calls loadSeasonTabs, which fetches the series
 * info on a worker thread, then builds one focusable tab per season on the UI thread and loads the
 * first season. Tapping a tab or pulling to refresh calls loadEpisodesBySeason, which fetches the
 * same series info again and keeps only that season's episodes. Network work runs on plain threads
 * and every list or view change is posted back with runOnUiThread, where currentSeason decides
 * which result is shown. Clicking an episode opens either an ad screen or the player, depending on
 * AdsHelper.
 */
package abdo.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesActivity extends Activity {

    private RecyclerView recyclerEpisodes;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout containerSeasons;
    private EpisodeAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * The adapter holds this same list by reference; it is only cleared and refilled on the UI
     * thread.
     */
    private List<EpisodeItem> episodesList = new ArrayList<>();
    /**
     * Sorted season numbers in the same order as the tabs in containerSeasons. updateTabSelection
     * relies on index i matching in both.
     */
    private List<Integer> seasonNumbers = new ArrayList<>();
    private String seriesId, seriesName, serverUrl, posterUrl;
    /**
     * The season whose episodes should be on screen. It is written only on the UI thread and
     * checked by loadEpisodesBySeason to drop late results.
     */
    private int currentSeason = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes);

        View statusBarSpace = findViewById(R.id.status_bar_space);
        // Looks up the platform's status bar height dimension by name; if it does not exist, the
        // spacer gets height 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
        ViewGroup.LayoutParams layoutParams = statusBarSpace.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBarSpace.setLayoutParams(layoutParams);

        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        btnBack.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
            }
        });

        TextView toolbarTitle = findViewById(R.id.toolbar_title_episodes);
        if (toolbarTitle != null) {
            toolbarTitle.setTypeface(FontHelper.getCairoBold());
        }

        recyclerEpisodes = findViewById(R.id.recycler_episodes);
        swipeRefresh = findViewById(R.id.swipe_refresh_episodes);
        containerSeasons = findViewById(R.id.container_seasons);

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent_color));
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.grad_start));
        // A pull reloads whichever season is selected at that moment.
        swipeRefresh.setOnRefreshListener(() -> loadEpisodesBySeason(currentSeason));

        // The column count is computed once here and does not change while the activity lives.
        layoutManager = new GridLayoutManager(this, calculateColumns());
        recyclerEpisodes.setLayoutManager(layoutManager);

        // These extras may be null. A null serverUrl makes parseServerUrl return null, so both
        // fetches come back empty and only the placeholder is shown.
        seriesId = getIntent().getStringExtra("series_id");
        seriesName = getIntent().getStringExtra("series_name");
        serverUrl = getIntent().getStringExtra("server_url");
        posterUrl = getIntent().getStringExtra("poster_url");

        if (toolbarTitle != null) {
            toolbarTitle.setText(seriesName != null ? seriesName : "المسلسل");
        }

        loadSeasonTabs();
    }

    /**
     * Picks the column count from screen width in dp. For example, 1920 px at density 2.0 is 960
     * dp and gives 5 columns, 1280 px at 2.0 is 640 dp and gives 4, and anything under 600 dp
     * gives 3.
     */
    private int calculateColumns() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dpWidth = dm.widthPixels / dm.density;
        if (dpWidth >= 900) return 5;
        if (dpWidth >= 600) return 4;
        return 3;
    }

    private void loadSeasonTabs() {
        // The fetch blocks on the network, so it runs here; everything inside runOnUiThread
        // changes views and seasonNumbers on the main thread.
        new Thread(() -> {
            List<Integer> seasons = fetchSeasonNumbers();
            runOnUiThread(() -> {
                seasonNumbers.clear();
                seasonNumbers.addAll(seasons);
                containerSeasons.removeAllViews();

                // No seasons came back, for example after a network failure, so no tabs are built
                // and season 1 is requested anyway.
                if (seasonNumbers.isEmpty()) {
                    currentSeason = 1;
                    loadEpisodesBySeason(1);
                    return;
                }

                // The list is sorted, so this is the lowest season; [3, 1, 2] arrives as [1, 2, 3]
                // and selects 1.
                currentSeason = seasonNumbers.get(0);

                for (int i = 0; i < seasonNumbers.size(); i++) {
                    // A per-iteration local, so each tab's click listener keeps its own season.
                    int season = seasonNumbers.get(i);
                    TextView tab = new TextView(this);
                    tab.setText("الموسم " + season);
                    tab.setTextSize(13);
                    tab.setPadding(24, 10, 24, 10);
                    tab.setGravity(4);
                    tab.setClickable(true);
                    // Focusable for D-pad navigation but not in touch mode, so a touch clicks on
                    // the first tap instead of only taking focus.
                    tab.setFocusable(true);
                    tab.setFocusableInTouchMode(false);
                    // The boxed season number is stored so the focus listener can find which
                    // season this tab stands for.
                    tab.setTag(season);

                    tab.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            v.setBackgroundResource(R.drawable.season_tab_focus_bg);
                            v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                        } else {
                            v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                            // The focus background replaced the tab's normal one, so on blur the
                            // tab gets back the selected or unselected background depending on
                            // whether its season is currentSeason.
                            int idx = seasonNumbers.indexOf(v.getTag());
                            if (idx >= 0 && seasonNumbers.get(idx) == currentSeason) {
                                v.setBackgroundResource(R.drawable.tab_selected);
                            } else {
                                v.setBackgroundResource(R.drawable.tab_unselected);
                            }
                        }
                    });

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(8, 0, 8, 0);
                    tab.setLayoutParams(params);

                    tab.setOnClickListener(v -> {
                        // currentSeason changes before the load starts, so a result still arriving
                        // for the previous season is dropped.
                        currentSeason = season;
                        updateTabSelection(season);
                        loadEpisodesBySeason(season);
                    });
                    containerSeasons.addView(tab);
                }

                updateTabSelection(currentSeason);
                loadEpisodesBySeason(currentSeason);
            });
        }).start();
    }

    /**
     * Restyles every tab: the tab for selectedSeason gets the selected background and main text
     * colour, and the rest are dimmed. Child i is read as seasonNumbers index i, which holds
     * because tabs are added in list order.
     */
    private void updateTabSelection(int selectedSeason) {
        int dimColor = getResources().getColor(R.color.text_sub);
        int selectedColor = getResources().getColor(R.color.text_main);

        for (int i = 0; i < containerSeasons.getChildCount(); i++) {
            View child = containerSeasons.getChildAt(i);
            if (child instanceof TextView) {
                TextView tab = (TextView) child;
                int season = seasonNumbers.get(i);

                if (season == selectedSeason) {
                    tab.setBackgroundResource(R.drawable.tab_selected);
                    tab.setTextColor(selectedColor);
                } else {
                    tab.setBackgroundResource(R.drawable.tab_unselected);
                    tab.setTextColor(dimColor);
                }
                tab.setTypeface(FontHelper.getCairoBold());
            }
        }
    }

    private void loadEpisodesBySeason(int season) {
        // The spinner shows at once and is hidden 300 ms after results are placed. Calls can
        // overlap, and only a result matching currentSeason is applied.
        swipeRefresh.setRefreshing(true);
        new Thread(() -> {
            List<EpisodeItem> episodes = fetchEpisodesForSeason(season);
            runOnUiThread(() -> {
                // A late answer for a season that is no longer selected is dropped.
                if (season != currentSeason) return;
                episodesList.clear();
                // A null or empty result becomes a single placeholder entry with id "0", so the
                // grid is never blank.
                if (episodes != null && !episodes.isEmpty()) {
                    episodesList.addAll(episodes);
                } else {
                    episodesList.add(new EpisodeItem("0", "لا توجد حلقات", posterUrl, 0, ""));
                }

                // A new adapter is built on each load and then installed with the grid scrolled
                // back to the top.
                adapter = new EpisodeAdapter(episodesList, episode -> {
                    // Ignores the placeholder and any item without an id.
                    if (episode.getId() == null || episode.getId().equals("0")) return;
                    new Thread(() -> {
                        // The ads setting is read off the UI thread; the chosen screen is then
                        // started on the UI thread.
                        boolean isAdsEnabled = AdsHelper.isAdsEnabled();
                        runOnUiThread(() -> {
                            Intent i;
                            if (isAdsEnabled) {
                                i = new Intent(EpisodesActivity.this, AdActivity.class);
                            } else {
                                i = new Intent(EpisodesActivity.this, PlayerActivity.class);
                            }
                            i.putExtra("episode_id", episode.getId());
                            i.putExtra("channel_name", episode.getName());
                            i.putExtra("server_url", serverUrl);
                            i.putExtra("series_id", seriesId);
                            i.putExtra("is_series", true);
                            startActivity(i);
                        });
                    }).start();
                });
                recyclerEpisodes.setAdapter(adapter);
                recyclerEpisodes.scrollToPosition(0);
                // Handler() binds to the current thread's looper, which is the main thread here
                // because this runs inside runOnUiThread.
                new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 300);
            });
        }).start();
    }

    /**
     * Season numbers come from the keys of the "episodes" object, parsed as integers with
     * non-numeric keys skipped. If none are found, they come from the "seasons" array's
     * season_number, which defaults to position plus one. On any failure, whatever was gathered so
     * far is returned, sorted ascending; keys "3", "1" and "x" give [1, 3].
     */
    private List<Integer> fetchSeasonNumbers() {
        List<Integer> seasons = new ArrayList<>();
        try {
            String[] parts = parseServerUrl(serverUrl);
            if (parts == null) return seasons;
            // The username and password are put into the query exactly as parseServerUrl extracted
            // them, with no re-encoding.
            String url = parts[0] + "/player_api.php?username=" + parts[1] + "&password=" + parts[2]
                    + "&action=get_series_info&series_id=" + seriesId;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            StringBuilder sb = new StringBuilder();
            String line;
            // try-with-resources closes the reader and finally disconnects even if reading fails.
            // Lines are joined with no separator, which JSON parsing does not mind.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) sb.append(line);
            } finally {
                conn.disconnect();
            }

            JSONObject json = new JSONObject(sb.toString());
            JSONObject episodesObj = json.optJSONObject("episodes");
            if (episodesObj != null) {
                JSONArray keys = episodesObj.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) {
                        try {
                            int s = Integer.parseInt(keys.getString(i));
                            seasons.add(s);
                        } catch (Exception ignored) {}
                    }
                }
            }

            if (seasons.isEmpty()) {
                JSONArray seasonsArr = json.optJSONArray("seasons");
                if (seasonsArr != null) {
                    for (int i = 0; i < seasonsArr.length(); i++) {
                        JSONObject s = seasonsArr.getJSONObject(i);
                        seasons.add(s.optInt("season_number", i + 1));
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        Collections.sort(seasons);
        return seasons;
    }

    /**
     * Sends the same request as fetchSeasonNumbers and reads the array stored under the season
     * number as text, so season 2 reads key "2". A missing key or any failure gives an empty list.
     */
    private List<EpisodeItem> fetchEpisodesForSeason(int season) {
        List<EpisodeItem> items = new ArrayList<>();
        try {
            String[] parts = parseServerUrl(serverUrl);
            if (parts == null) return items;
            String url = parts[0] + "/player_api.php?username=" + parts[1] + "&password=" + parts[2]
                    + "&action=get_series_info&series_id=" + seriesId;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            StringBuilder sb = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) sb.append(line);
            } finally {
                conn.disconnect();
            }

            JSONObject json = new JSONObject(sb.toString());
            JSONObject episodesObj = json.optJSONObject("episodes");
            if (episodesObj != null) {
                JSONArray episodesArr = episodesObj.optJSONArray(String.valueOf(season));
                if (episodesArr != null) {
                    for (int i = 0; i < episodesArr.length(); i++) {
                        JSONObject e = episodesArr.getJSONObject(i);
                        // Missing fields get defaults: an empty id, a title made of a prefix and
                        // the position, and a number equal to position plus one, so the third
                        // entry gets 3.
                        String id = e.optString("id", "");
                        String name = e.optString("title", "حلقة " + (i + 1));
                        int episodeNum = e.optInt("episode_num", i + 1);
                        // Every item gets the series poster and an empty stream address.
                        items.add(new EpisodeItem(id, name, posterUrl, episodeNum, ""));
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return items;
    }

    /**
     * Splits a server address into a base made of scheme, host and any explicit port, plus the
     * username and password query values; a missing parameter stays empty. A value stops at its
     * next "=". An invalid address, no query at all, or a parameter with nothing after "=" throws
     * inside and returns null.
     */
    private String[] parseServerUrl(String url) {
        try {
            URL u = new URL(url);
            // URL.getPort() is -1 when the address has no explicit port
            String baseUrl = u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
            String query = u.getQuery();
            String username = "", password = "";
            for (String p : query.split("&")) {
                if (p.startsWith("username="))       username = p.split("=")[1];
                else if (p.startsWith("password=")) password = p.split("=")[1];
            }
            return new String[]{baseUrl, username, password};
        } catch (Exception e) { return null; }
    }
}

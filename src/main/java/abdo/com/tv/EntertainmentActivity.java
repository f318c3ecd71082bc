/*
 * Top entertainment screen with a series tab and a movies tab, each listing category names from
 * the server in a grid; choosing a category opens ContentActivity for that tab. onCreate first
 * fetches the server list on a worker thread, keeps the first server's URL, then calls
 * loadCategories, which fetches the current tab's categories and rebuilds the grid through
 * updateGrid. currentTab is the shared state: tab clicks set it before loading, loadCategories
 * drops answers for a tab no longer current, and the category click passes it on as the category
 * type.
 */
package abdo.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class EntertainmentActivity extends Activity {

    private GridView gridCategories;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout tabSeries, tabMovies;
    private TextView tabSeriesText, tabMoviesText;
    private View indicatorSeries, indicatorMovies;
    private TextView toolbarTitle;

    private CategoryAdapter adapter;
    private List<String> categoriesList = new ArrayList<>();
    /**
     * Holds "series" or "movies"; ContentActivity treats only "series" as an episode list.
     */
    private String currentTab = "series";
    /**
     * Stays empty until the server list arrives; category clicks check it before opening content.
     */
    private String serverUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entertainment);

        View statusBarSpace = findViewById(R.id.status_bar_space);
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Status bar spacer height is the platform dimension, or 0 when the platform lacks it.
        int sbH = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
        ViewGroup.LayoutParams lp = statusBarSpace.getLayoutParams();
        lp.height = sbH; statusBarSpace.setLayoutParams(lp);

        ImageView btnBack = findViewById(R.id.btn_back);
        ImageView btnSearch = findViewById(R.id.btn_search);
        btnBack.setOnClickListener(v -> finish());

        toolbarTitle = findViewById(R.id.toolbar_title_entertainment);
        if (toolbarTitle != null) toolbarTitle.setTypeface(FontHelper.getCairoBold());

        tabSeries = findViewById(R.id.tab_series);
        tabMovies = findViewById(R.id.tab_movies);
        tabSeriesText = findViewById(R.id.tab_series_text);
        tabMoviesText = findViewById(R.id.tab_movies_text);
        indicatorSeries = findViewById(R.id.indicator_series);
        indicatorMovies = findViewById(R.id.indicator_movies);
        gridCategories = findViewById(R.id.grid_categories);
        swipeRefresh = findViewById(R.id.swipe_refresh_entertainment);

        // Initial fonts match the series tab, which selectTab also applies below.
        tabSeriesText.setTypeface(FontHelper.getCairoBold());
        tabMoviesText.setTypeface(FontHelper.getCairoRegular());

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent_color));
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.grad_start));
        swipeRefresh.setOnRefreshListener(() -> loadCategories());

        // Pull-to-refresh is enabled only while the first grid row is visible, so scrolling up
        // inside the grid is not taken as a refresh.
        gridCategories.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) {}
            @Override public void onScroll(AbsListView v, int first, int vis, int total) {
                swipeRefresh.setEnabled(first == 0);
            }
        });

        applyIconFocus(btnBack);
        applyIconFocus(btnSearch);

        // Tabs are focusable for D-pad use but not in touch mode, so a tap clicks them straight
        // away.
        applyTabFocus(tabSeries);
        applyTabFocus(tabMovies);

        selectTab("series");

        // جلب رابط السيرفر ومن ثم التصنيفات
        new Thread(() -> {
            // Only the first server returned is used.
            List<ServerItem> servers = ServerHelper.fetchServers();
            if (!servers.isEmpty()) {
                serverUrl = servers.get(0).getUrl();
                runOnUiThread(() -> loadCategories());
            } else {
                // With no servers a single placeholder entry is shown and serverUrl stays empty,
                // so clicking that entry only shows the not-connected toast.
                categoriesList.add("فشل الاتصال");
                runOnUiThread(() -> updateGrid());
            }
        }).start();

        tabSeries.setOnClickListener(v -> {
            // currentTab is set before loadCategories so that its snapshot picks up the new tab.
            currentTab = "series";
            selectTab("series");
            loadCategories();
        });

        tabMovies.setOnClickListener(v -> {
            currentTab = "movies";
            selectTab("movies");
            loadCategories();
        });

        btnSearch.setOnClickListener(v -> {
            Intent intent = new Intent(
                    EntertainmentActivity.this, SearchActivity.class);
            // Search gets the same server address, which is still empty if the server list has not
            // arrived.
            intent.putExtra("server_url", serverUrl);
            startActivity(intent);
        });
    }

    private void applyIconFocus(View view) {
        // Focus scales the icon up to 120% and losing focus brings it back to full size, each over
        // 200 ms.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        });
    }

    private void applyTabFocus(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        // The background is set to the same drawable in both branches, so only the 5% scale shows
        // which tab has focus.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.tab_focus_bg);
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
            } else {
                v.setBackgroundResource(R.drawable.tab_focus_bg);
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        });
    }

    private void updateGrid() {
        // The grid gets a new adapter over the same list; the click reads currentTab at click time
        // and passes it on as category_type.
        adapter = new CategoryAdapter(this, categoriesList, (category, position) -> {
            if (serverUrl.isEmpty()) {
                Toast.makeText(this, "السيرفر غير متصل", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("category_name", category);
            intent.putExtra("category_type", currentTab);
            intent.putExtra("server_url", serverUrl);
            startActivity(intent);
        });
        gridCategories.setAdapter(adapter);
    }

    private void loadCategories() {
        // Runs on the UI thread: from onCreate once the server is known, from tab clicks and from
        // pull-to-refresh.
        swipeRefresh.setRefreshing(true);

        // The tab is read once here, so a late answer for a tab left meanwhile is dropped below.
        String tab = currentTab;
        new Thread(() -> {
            List<String> categories;
            if ("series".equals(tab)) {
                // Series and movie categories come from separate server calls.
                categories = ServerHelper.fetchSeriesCategories(serverUrl);
            } else {
                categories = ServerHelper.fetchVodCategories(serverUrl);
            }

            runOnUiThread(() -> {
                if (!tab.equals(currentTab)) return;
                categoriesList.clear();
                if (categories != null && !categories.isEmpty()) {
                    categoriesList.addAll(categories);
                } else {
                    // An empty or failed result shows one placeholder entry instead of an empty
                    // grid.
                    categoriesList.add("لا توجد أقسام");
                }

                updateGrid();

                // The spinner stops 300 ms after the grid is rebuilt; a dropped answer leaves it
                // to the newer load.
                new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 300);
            });
        }).start();
    }

    private void selectTab(String tab) {
        // Only the look changes here; callers set currentTab themselves, and any value other than
        // "series" selects the movies look.
        int accentColor = getResources().getColor(R.color.accent_color);
        int unselectedColor = getResources().getColor(R.color.text_sub);

        if ("series".equals(tab)) {
            tabSeriesText.setTextColor(accentColor);
            tabMoviesText.setTextColor(unselectedColor);
            tabSeriesText.setTypeface(FontHelper.getCairoBold());
            tabMoviesText.setTypeface(FontHelper.getCairoRegular());
            indicatorSeries.setVisibility(View.VISIBLE);
            indicatorMovies.setVisibility(View.INVISIBLE);
        } else {
            tabSeriesText.setTextColor(unselectedColor);
            tabMoviesText.setTextColor(accentColor);
            tabSeriesText.setTypeface(FontHelper.getCairoRegular());
            tabMoviesText.setTypeface(FontHelper.getCairoBold());
            indicatorSeries.setVisibility(View.INVISIBLE);
            indicatorMovies.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Shows one category's items in a grid that works with a TV remote or with touch, loading them
 * from the server named in the launching intent. Clicking an item opens an episode list or starts
 * playback. onCreate wires the views and starts loadContent, which fetches on a worker thread and
 * rebuilds the adapter on the UI thread. dispatchKeyEvent moves D-pad focus through the grid
 * itself, keeping the focused index in currentFocusPosition and passing it to focusGridItem, which
 * scrolls when needed before focusing the item's card.
 */
package abdo.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ContentActivity extends Activity {

    private GridView gridContent;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView btnBack;
    private TextView toolbarTitle;

    private String categoryName, categoryType, serverUrl;
    private MovieAdapter adapter;
    private List<MovieItem> contentList = new ArrayList<>();

    /**
     * Index into contentList of the item the D-pad last moved to. Only the key handling changes
     * it, so focus gained by touch or by the system is not tracked here.
     */
    private int currentFocusPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        View statusBarSpace = findViewById(R.id.status_bar_space);
        // Sizes the spacer to the platform status bar height, looked up by resource name; if the
        // platform has no such dimension the id is 0 and the spacer gets zero height.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int sbH = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
        ViewGroup.LayoutParams lp = statusBarSpace.getLayoutParams();
        lp.height = sbH; statusBarSpace.setLayoutParams(lp);

        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        toolbarTitle = findViewById(R.id.toolbar_title_content);
        if (toolbarTitle != null) toolbarTitle.setTypeface(FontHelper.getCairoBold());

        gridContent = findViewById(R.id.grid_content);
        swipeRefresh = findViewById(R.id.swipe_refresh_content);

        // The column count chosen here is what dispatchKeyEvent later reads back through
        // getNumColumns for its row steps.
        setGridColumns();

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent_color));
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.grad_start));
        swipeRefresh.setOnRefreshListener(() -> loadContent());

        // الـ SwipeRefresh يُفعَّل فقط عند أعلى القائمة
        gridContent.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) {}
            @Override public void onScroll(AbsListView v, int first, int vis, int total) {
                swipeRefresh.setEnabled(first == 0);
            }
        });

        // All three values come from the launching intent; EntertainmentActivity supplies them,
        // with category_type set to its current tab.
        categoryName = getIntent().getStringExtra("category_name");
        categoryType = getIntent().getStringExtra("category_type");
        serverUrl = getIntent().getStringExtra("server_url");

        if (toolbarTitle != null)
            toolbarTitle.setText(categoryName != null ? categoryName : "");

        // Without a server address nothing is fetched and the grid stays empty.
        if (serverUrl != null && !serverUrl.isEmpty()) {
            loadContent();
        } else {
            Toast.makeText(this, "السيرفر غير متصل", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled, so a held key repeats the move while key releases fall
        // through to default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        int keyCode = event.getKeyCode();
        View focused = getCurrentFocus();
        int cols = gridContent.getNumColumns();
        int count = contentList.size();

        // زر الرجوع أو العنوان + زر أسفل
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                (focused == btnBack || focused == toolbarTitle) && count > 0) {
            // Entering the grid from the toolbar always lands on index 0, whatever item was
            // focused before leaving it.
            currentFocusPosition = 0;
            focusGridItem(0);
            return true;
        }

        // Inside the grid each arrow key is consumed even when the move is blocked at an edge, so
        // default focus search never moves focus out; the one exit is UP from the top row, which
        // goes to the back button.
        if (focused != null && isFocusedInGrid()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // DOWN and UP step by a whole row: with 4 columns, index 5 goes down to 9 (only if
                // at least 10 items exist) and up to 1.
                int next = currentFocusPosition + cols;
                if (next < count) { currentFocusPosition = next; focusGridItem(next); }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                int next = currentFocusPosition - cols;
                if (next >= 0) { currentFocusPosition = next; focusGridItem(next); }
                else { btnBack.requestFocus(); }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT moves to the lower index and LEFT to the higher one, so column zero sits
                // at the right edge; with 4 columns, RIGHT from 5 goes to 4, but from 4 it stops
                // because 4 % 4 is 0.
                int next = currentFocusPosition - 1;
                if (next >= 0 && currentFocusPosition % cols != 0) {
                    currentFocusPosition = next; focusGridItem(next);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT never wraps into the next row: with 4 columns, LEFT from 6 goes to 7, but
                // from 7 the target 8 starts a new row (8 % 4 == 0) and focus stays.
                int next = currentFocusPosition + 1;
                if (next < count && next % cols != 0) {
                    currentFocusPosition = next; focusGridItem(next);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Walks up the parent chain from the focused view, so focus on a view nested inside a grid
     * cell still counts as being in the grid.
     */
    private boolean isFocusedInGrid() {
        View focused = getCurrentFocus();
        if (focused == null) return false;
        ViewParent parent = focused.getParent();
        while (parent != null) {
            if (parent == gridContent) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * GridView has children only for visible positions. A visible target is focused by child index
     * right away. An off-screen one is first scrolled to with setSelection, then focused in a
     * posted task that runs after the new layout and recomputes the offset from the new first
     * visible position.
     */
    private void focusGridItem(int position) {
        int firstVisible = gridContent.getFirstVisiblePosition();
        int lastVisible = gridContent.getLastVisiblePosition();
        if (position >= firstVisible && position <= lastVisible) {
            applyFocusAtIndex(position - firstVisible);
        } else {
            gridContent.setSelection(position);
            gridContent.post(() -> applyFocusAtIndex(position - gridContent.getFirstVisiblePosition()));
        }
    }

    private void applyFocusAtIndex(int index) {
        // Child indexes are relative to the first visible position; an index outside the current
        // children is ignored and focus stays where it was.
        if (index < 0 || index >= gridContent.getChildCount()) return;
        View itemView = gridContent.getChildAt(index);
        if (itemView == null) return;
        // Focus goes to the card inside the cell when the layout has one, otherwise to the cell
        // itself.
        View cardContainer = itemView.findViewById(R.id.card_container);
        (cardContainer != null ? cardContainer : itemView).requestFocus();
    }

    private void setGridColumns() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Picks columns from width in dp: a 1920-pixel screen at density 2.0 is 960 dp and gets 5
        // columns, 1280 pixels at 2.0 is 640 dp and gets 4, and anything under 600 dp gets 3.
        float dpWidth = dm.widthPixels / dm.density;
        int cols;
        if      (dpWidth >= 900) cols = 5;
        else if (dpWidth >= 600) cols = 4;
        else                     cols = 3;
        gridContent.setNumColumns(cols);
    }

    private void loadContent() {
        // Also reached from pull-to-refresh; each call fetches again and replaces the whole list.
        swipeRefresh.setRefreshing(true);

        new Thread(() -> {
            // Blocking fetch on a worker thread. The result is applied on the UI thread, which is
            // where contentList and the adapter are changed.
            List<MovieItem> items = ServerHelper.fetchContentByCategory(serverUrl, categoryType, categoryName);

            runOnUiThread(() -> {
                contentList.clear();

                if (items != null && !items.isEmpty()) {
                    contentList.addAll(items);
                } else {
                    // An empty or failed result shows a single placeholder item with id "0" rather
                    // than an empty grid.
                    contentList.add(new MovieItem("0", "لا يوجد محتوى", ""));
                }

                // A new adapter is built on every load. Only the category type "series" opens an
                // episode list; any other type, such as movies, goes to playback.
                adapter = new MovieAdapter(this, contentList, item -> {
                    if ("series".equals(categoryType)) {
                        Intent intent = new Intent(this, EpisodesActivity.class);
                        intent.putExtra("series_id", item.getId());
                        intent.putExtra("series_name", item.getName());
                        intent.putExtra("server_url", serverUrl);
                        intent.putExtra("poster_url", item.getPoster());
                        startActivity(intent);
                    } else {
                        // Whether ads are on is checked off the UI thread. The chosen screen,
                        // either the ad first or the player directly, then gets the same stream
                        // extras.
                        new Thread(() -> {
                            boolean adsEnabled = AdsHelper.isAdsEnabled();
                            runOnUiThread(() -> {
                                Intent intent;
                                if (adsEnabled) {
                                    intent = new Intent(this, AdActivity.class);
                                } else {
                                    intent = new Intent(this, PlayerActivity.class);
                                }
                                intent.putExtra("stream_id", item.getId());
                                intent.putExtra("channel_name", item.getName());
                                intent.putExtra("server_url", serverUrl);
                                intent.putExtra("is_movie", true);
                                startActivity(intent);
                            });
                        }).start();
                    }
                });

                gridContent.setAdapter(adapter);
                // The spinner is cleared 300 ms after the new adapter is attached; the Handler
                // binds to this thread's looper, which here is the main one.
                new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 300);
            });
        }).start();
    }
}

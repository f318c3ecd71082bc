/*
 * Lists the channels of one category in a grid with pull-to-refresh. The category id and name come
 * from the intent. loadChannels fetches through JsonHelper on a worker thread, then on the main
 * thread refills channelsList and builds a new ChannelAdapter around it. A channel click checks
 * AdsHelper on another worker thread and then opens AdActivity or PlayerActivity with the
 * channel's id and name.
 */
package abdo.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ChannelsActivity extends Activity {

    private GridView gridChannels;
    private ChannelAdapter adapter;
    private String categoryId;
    private String categoryName;
    private List<ChannelItem> channelsList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channels);

        // Determine status-bar height and use it as a spacer height so
        // the header sits immediately under the system status bar without
        // requiring the view to draw into the status area.
        View statusSpace = findViewById(R.id.status_bar_space);
        int spacerHeight = 0;
        // When the platform has no such dimension, the identifier is 0 and the spacer height stays
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            spacerHeight = getResources().getDimensionPixelSize(resourceId);
        }
        ViewGroup.LayoutParams lp = statusSpace.getLayoutParams();
        lp.height = spacerHeight;
        statusSpace.setLayoutParams(lp);

        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());
        applyIconFocus(btnBack);

        TextView toolbarTitle = findViewById(R.id.toolbar_title_channels);
        if (toolbarTitle != null) {
            // Apply Cairo font
            toolbarTitle.setTypeface(FontHelper.getCairoBold());
        }

        gridChannels = findViewById(R.id.grid_channels);
        swipeRefresh = findViewById(R.id.swipe_refresh_channels);

        setGridColumns();

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent_color));
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.grad_start));

        swipeRefresh.setOnRefreshListener(() -> loadChannels());

        gridChannels.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh works only while the top row is visible, so a downward drag
                // lower in the grid scrolls it instead of reloading.
                swipeRefresh.setEnabled(firstVisibleItem == 0);
            }
        });

        categoryId = getIntent().getStringExtra("category_id");
        categoryName = getIntent().getStringExtra("category_name");
        
        if (toolbarTitle != null) {
            toolbarTitle.setText(categoryName != null ? categoryName : "القنوات");
        }

        loadChannels();
    }

    private void applyIconFocus(View view) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            }
        });
    }

    private void setGridColumns() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        
        int columns;
        // Width in dp picks the column count: 1920 px at density 2.0 is 960 dp and gives 5
        // columns, 1280 px at 2.0 is 640 dp and gives 4, and anything below 600 dp gives 3.
        if (dpWidth >= 900) {
            columns = 5;
        } else if (dpWidth >= 600) {
            columns = 4;
        } else {
            columns = 3;
        }
        
        gridChannels.setNumColumns(columns);
    }

    private void loadChannels() {
        // Shown at once and hidden 300 ms after the results are applied, whether or not any
        // channels came back.
        swipeRefresh.setRefreshing(true);
        new Thread(() -> {
            List<ChannelItem> channels = JsonHelper.fetchChannels(categoryId);
            runOnUiThread(() -> {
                // Cleared and refilled in place on the main thread, because the adapter reads this
                // same list.
                channelsList.clear();
                if (channels != null && !channels.isEmpty()) {
                    channelsList.addAll(channels);
                } else {
                    // Null and empty results are treated alike: the grid is emptied and a toast is
                    // shown.
                    Toast.makeText(this, "لا توجد قنوات", Toast.LENGTH_SHORT).show();
                }
                // A new adapter per load also means an empty logo memory cache, so logos come back
                // from the disk cache.
                adapter = new ChannelAdapter(this, channelsList, channel -> {
                    new Thread(() -> {
                        // Asked on every click, so a change to the remote config applies to the
                        // next channel opened; on any failure the player opens directly.
                        boolean enabled = AdsHelper.isAdsEnabled();

                        runOnUiThread(() -> {
                            Intent intent;

                            if (enabled) {
                                intent = new Intent(this, AdActivity.class);
                            } else {
                                intent = new Intent(this, PlayerActivity.class);
                            }

                            // Only id and name are passed; the other extras that AdActivity
                            // forwards stay unset.
                            intent.putExtra("channel_id", channel.getChannelId());
                            intent.putExtra("channel_name", channel.getName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        });
                    }).start();
                });
                
                gridChannels.setAdapter(adapter);
                // Right-to-left, so the first channel sits at the right edge.
                gridChannels.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                
                new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 300);
            });
        }).start();
    }
}

package abdo.com.tv;

import static abdo.com.tv.Support.clickToStart;
import static abdo.com.tv.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @After
    public void tearDown() {
        Support.settle();
    }

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = Support.standIn();
    }

    private static Intent clickAndWait(Activity activity, GridView grid, int position, int cardId) {
        assertTrue(waitUntil(() -> grid.getChildCount() > position));
        return clickToStart(activity, grid.getChildAt(position).findViewById(cardId));
    }

    private static ChannelsActivity channels(String id, String name) {
        Intent intent = new Intent().putExtra("category_id", id).putExtra("category_name", name);
        return Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get();
    }

    @Test
    public void aPackageOpensItsChannels() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = clickAndWait(main, main.findViewById(R.id.grid_packages), 1, R.id.card_main);
        assertEquals(ChannelsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("category_id"));
        assertEquals("News", opened.getStringExtra("category_name"));

        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class, opened).setup().get();
        GridView grid = activity.findViewById(R.id.grid_channels);
        assertTrue(waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        assertEquals("News 24", ((ChannelItem) grid.getAdapter().getItem(0)).getName());
    }

    @Test
    public void reopeningAPackageStartsNoNewLogoThreads() {
        StringBuilder channels = new StringBuilder("[");
        for (int i = 0; i < 8; i++) {
            channels.append(i == 0 ? "" : ",").append("{\"category_id\":\"1\",\"id\":\"").append(i)
                    .append("\",\"name\":\"C").append(i).append("\",\"logo\":\"{media}/images/gone-").append(i).append(".jpg\"}");
        }
        standIn.replace("config/tv/channels.json", channels.append("]").toString());
        long before = poolThreads();
        for (int i = 0; i < 3; i++) {
            GridView grid = channels("1", "Sports").findViewById(R.id.grid_channels);
            assertTrue(waitUntil(() -> grid.getChildCount() > 3));
            Support.settle();
        }
        assertTrue(poolThreads() - before <= 6);
    }

    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void aRowReusedForAChannelWithoutALogoKeepsThePlaceholder() {
        GridView grid = channels("9", "Empty").findViewById(R.id.grid_channels);
        List<ChannelItem> items = new ArrayList<>(List.of(new ChannelItem("9", "1", "Late", standIn.mediaAddress() + "/images/late.png")));
        ChannelAdapter adapter = new ChannelAdapter(grid.getContext(), items, channel -> {});
        View row = adapter.getView(0, null, grid);
        items.set(0, new ChannelItem("9", "2", "Plain", ""));
        adapter.getView(0, row, grid);
        ImageView logo = row.findViewById(R.id.channel_logo);
        Drawable shown = logo.getDrawable();

        assertTrue(waitUntil(() -> standIn.headersOf("/images/late.png") != null));
        Support.settle();
        assertSame(shown, logo.getDrawable());
    }

    @Test
    public void aPackageWithoutChannelsSaysSo() {
        ChannelsActivity activity = channels("9", "Empty");
        assertTrue(waitUntil(() -> "لا توجد قنوات".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, ((GridView) activity.findViewById(R.id.grid_channels)).getAdapter().getCount());
    }

    @Test
    public void aChannelOpensThePlayerWhenAdsAreOffAndTheAdWhenOn() {
        ChannelsActivity activity = channels("1", "Sports");
        GridView grid = activity.findViewById(R.id.grid_channels);
        assertTrue(waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));

        Intent player = clickAndWait(activity, grid, 1, R.id.card_main);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("12", player.getStringExtra("channel_id"));
        assertEquals("Sport Two", player.getStringExtra("channel_name"));

        standIn.replace("config/tv/config.json", "{\"mode\":\"on\"}");
        Intent ad = clickAndWait(activity, grid, 0, R.id.card_main);
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("11", ad.getStringExtra("channel_id"));
        assertEquals("Sport One", ad.getStringExtra("channel_name"));
    }
}

package abdo.com.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;

/** The library calls that nothing in the app calls yet, and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @After
    public void tearDown() {
        Support.settle();
    }

    private StandIn standIn;
    private String server;

    @Before
    public void setUp() throws Exception {
        standIn = Support.standIn();
        server = Support.server(standIn);
    }

    private static List<String> names(List<MovieItem> items) {
        List<String> names = new ArrayList<>();
        for (MovieItem item : items) names.add(item.getName());
        return names;
    }

    @Test
    public void fetchEpisodesListsEverySeasonsEpisodes() {
        List<EpisodeItem> episodes = ServerHelper.fetchEpisodes(server, "201", "Desert Road");
        assertEquals(3, episodes.size());
        assertEquals("3021", episodes.get(2).getId());
        assertEquals("Desert Road 2x1", episodes.get(2).getName());
        assertEquals(1, episodes.get(2).getEpisodeNum());
    }

    @Test
    public void searchAllContentPutsMoviesFirstCapsAtTenAndIgnoresBlank() {
        assertEquals(List.of("The Long Road", "Road Home", "Desert Road"), names(ServerHelper.searchAllContent(server, " Road ")));
        assertTrue(ServerHelper.searchAllContent(server, "  ").isEmpty());

        StringBuilder media = new StringBuilder("{\"users\":{\"demo\":\"secret\"},\"vod_streams\":[");
        for (int i = 1; i <= 12; i++) media.append(i > 1 ? "," : "").append("{\"stream_id\":").append(i)
                .append(",\"name\":\"Film ").append(i).append("\"}");
        standIn.replace("media.json", media.append("],\"series\":[{\"name\":\"Film S\"}]}").toString());
        List<MovieItem> capped = ServerHelper.searchAllContent(server, "film");
        assertEquals(10, capped.size());
        assertEquals("Film 10", capped.get(9).getName());
    }

    @Test
    public void packageAdapterSwitchesToListRows() {
        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(R.style.AppTheme);
        List<PackageItem> packages = List.of(new PackageItem("1", "Sports", ""));
        PackageAdapter adapter = new PackageAdapter(app, packages, true);
        FrameLayout parent = new FrameLayout(app);
        View grid = adapter.getView(0, null, parent);
        assertEquals(Boolean.TRUE, grid.getTag(R.id.tag_grid_mode));

        adapter.setGridView(false);
        View list = adapter.getView(0, grid, parent);
        assertEquals(Boolean.FALSE, list.getTag(R.id.tag_grid_mode));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ((FrameLayout) list).getChildAt(0)).getOrientation());
    }

    @Test
    public void categoryListsStartWithAllDropNamelessAndFilterByTheChosenCategory() {
        assertEquals(List.of("ALL", "Action", "Comedy"), ServerHelper.fetchVodCategories(server));
        assertEquals(List.of("Road Home", "Night Laughs"), names(ServerHelper.fetchContentByCategory(server, "movies", "Comedy")));
        assertEquals(3, ServerHelper.fetchContentByCategory(server, "movies", "ALL").size());
        assertEquals(List.of("ALL", "Drama", "Documentary"), ServerHelper.fetchSeriesCategories(server));
        assertEquals(List.of("Ocean Life"), names(ServerHelper.fetchContentByCategory(server, "series", "Documentary")));

        String wrong = standIn.mediaAddress() + "/get.php?username=demo&password=wrong";
        assertEquals(List.of("ALL"), ServerHelper.fetchSeriesCategories(wrong));
        assertEquals(List.of("ALL"), ServerHelper.fetchSeriesCategories("not a url"));
    }

    @Test
    public void dialogModesOffAlwaysAndOtherwiseOnce() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(DialogHelper.shouldShowDialog(app, "off"));
        assertTrue(DialogHelper.shouldShowDialog(app, "once"));
        assertTrue(DialogHelper.shouldShowDialog(app, "weekly"));
        DialogHelper.markDialogShown(app);
        assertFalse(DialogHelper.shouldShowDialog(app, "once"));
        assertFalse(DialogHelper.shouldShowDialog(app, "weekly"));
        assertTrue(DialogHelper.shouldShowDialog(app, "always"));
    }

    @Test
    public void onlyTextThatIsNotJsonCountsAsEncrypted() {
        assertFalse(CryptoHelper.isEncrypted(" [1]"));
        assertFalse(CryptoHelper.isEncrypted("{\"mode\":\"on\"}"));
        assertFalse(CryptoHelper.isEncrypted(""));
        assertFalse(CryptoHelper.isEncrypted(null));
        assertTrue(CryptoHelper.isEncrypted("q83vAAEC"));
    }

    @Test
    public void autoFontFollowsTheFirstCharacter() {
        FontHelper.init(RuntimeEnvironment.getApplication());
        assertSame(FontHelper.getCairoRegular(), FontHelper.getAutoFont("عالم Hello"));
        assertSame(FontHelper.getPoppinsRegular(), FontHelper.getAutoFont("Hello عالم"));
        assertSame(FontHelper.getCairoRegular(), FontHelper.getAutoFont(""));
        assertSame(FontHelper.getCairoRegular(), FontHelper.getAutoFont(null));
    }
}

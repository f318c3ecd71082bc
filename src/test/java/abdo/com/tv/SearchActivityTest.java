/*
 * Tests SearchActivity's filtering over the movie and series catalogue behind Support.server, the
 * intent each result opens, the cap on the number of results and the exit when no server is given.
 * search retypes the query on every poll because the results depend on the catalogue having
 * loaded. open passes server_url, which the activity needs in order to stay open.
 */
package abdo.com.tv;

import static abdo.com.tv.Support.clickToStart;
import static abdo.com.tv.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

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
public class SearchActivityTest {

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

    /** Types the query until the results, which need the catalogue loaded, number count. */
    private static List<String> search(SearchActivity activity, String query, int count) {
        EditText field = activity.findViewById(R.id.et_search);
        GridView grid = activity.findViewById(R.id.grid_search_results);
        // Clearing and then setting the text on each poll applies the query again, so a query
        // typed before the catalogue arrived is still filtered once it has loaded.
        assertTrue(waitUntil(() -> {
            field.setText("");
            field.setText(query);
            return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
        }));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) names.add(((MovieItem) grid.getAdapter().getItem(i)).getName());
        return names;
    }

    private SearchActivity open() {
        Intent intent = new Intent().putExtra("server_url", server);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * Waits until the grid has laid out the cell, then clicks its card_container and returns the
     * intent that this started.
     */
    private Intent click(SearchActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.grid_search_results);
        assertTrue(waitUntil(() -> grid.getChildCount() > position));
        return clickToStart(activity, grid.getChildAt(position).findViewById(R.id.card_container));
    }

    @Test
    public void typingFiltersMoviesThenSeriesAndAResultOpensWhatItIs() {
        SearchActivity activity = open();
        // Matching ignores case. ROAD finds two movies and then one series, with movies listed
        // before series; a series opens EpisodesActivity and a movie opens PlayerActivity with
        // is_movie set.
        assertEquals(List.of("The Long Road", "Road Home", "Desert Road"), search(activity, "ROAD", 3));

        Intent series = click(activity, 2);
        assertEquals(EpisodesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("201", series.getStringExtra("series_id"));
        Intent movie = click(activity, 1);
        assertEquals(PlayerActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("102", movie.getStringExtra("stream_id"));
        assertTrue(movie.getBooleanExtra("is_movie", false));

        assertEquals(List.of("Night Laughs"), search(activity, "laugh", 1));
    }

    @Test
    public void atMostTwentyResultsWithMoviesFirst() {
        // Builds 18 movies and 3 series whose names all contain film. The 20-result cap keeps all
        // 18 movies and only the first two series, so Film S3 is dropped.
        StringBuilder media = new StringBuilder("{\"users\":{\"demo\":\"secret\"},\"vod_streams\":[");
        for (int i = 1; i <= 18; i++) media.append(i > 1 ? "," : "").append("{\"stream_id\":").append(i)
                .append(",\"name\":\"Film ").append(i).append("\"}");
        media.append("],\"series\":[{\"series_id\":90,\"name\":\"Film S1\"},{\"series_id\":91,\"name\":\"Film S2\"},"
                + "{\"series_id\":92,\"name\":\"Film S3\"}]}");
        standIn.replace("media.json", media.toString());
        List<String> results = search(open(), "film", 20);
        assertEquals("Film 18", results.get(17));
        assertEquals(List.of("Film S1", "Film S2"), results.subList(18, 20));
    }

    @Test
    public void withoutAServerItSaysSoAndCloses() {
        // Without server_url the activity finishes during setup and shows a toast.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("السيرفر غير متصل", ShadowToast.getTextOfLatestToast());
    }
}

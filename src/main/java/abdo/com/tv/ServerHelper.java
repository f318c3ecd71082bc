/*
 * Fetches the server list and, for each server, category lists, content lists, episodes and search
 * results over HTTP GET, parsing each JSON reply into item lists. Every content call first splits
 * the server URL into a base address and credentials through parseServerUrl, then builds a
 * player_api.php request with an action parameter. The two static category maps are filled by the
 * category fetches and read by fetchContentByCategory, so categories must be fetched for a type
 * before its content is fetched by name. Errors are printed and swallowed, so each method returns
 * an empty or partial list rather than throwing, and every call blocks on the network.
 */
package abdo.com.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHelper {
    
    private static final String SERVERS_URL = "https://config.example/servers.json";
    
    /**
     * Category name to category id, rebuilt by fetchSeriesCategories; "ALL" maps to "" so content
     * requests for it carry no category filter.
     */
    public static Map<String, String> seriesCategoryMap = new HashMap<>();
    /**
     * Same as seriesCategoryMap, for movie categories, rebuilt by fetchVodCategories.
     */
    public static Map<String, String> vodCategoryMap = new HashMap<>();
    
    /**
     * Returns whatever servers were parsed before any failure, and an empty list if the download
     * or JSON fails outright.
     */
    public static List<ServerItem> fetchServers() {
        List<ServerItem> servers = new ArrayList<>();
        try {
            URL url = new URL(SERVERS_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            
            StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined without separators, which the JSON parser does not need.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) response.append(line);
            } finally {
                conn.disconnect();
            }
            
            String rawData = response.toString();
            // The decrypted text is used only when it is non-null and non-empty; otherwise the raw
            // reply is parsed as is.
            if (CryptoHelper.isEncrypted(rawData)) {
                String decrypted = CryptoHelper.decrypt(rawData);
                if (decrypted != null && !decrypted.isEmpty()) rawData = decrypted;
            }
            
            JSONArray array = new JSONArray(rawData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // getString throws on a missing field, which ends the loop and keeps only the
                // servers read before it.
                servers.add(new ServerItem(obj.getString("id"), obj.getString("name"), obj.getString("url")));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return servers;
    }
    
    static String[] parseServerUrl(String serverUrl) {
        try {
            URL url = new URL(serverUrl);
            String baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
            String[] params = url.getQuery().split("&");
            String username = "", password = "";
            for (String p : params) {
                // Only the text between the first and second "=" is kept, and a missing key leaves
                // its value as "".
                if (p.startsWith("username=")) username = p.split("=")[1];
                if (p.startsWith("password=")) password = p.split("=")[1];
            }
            return new String[]{baseUrl, username, password};
        } catch (Exception e) { return null; }
    }
    
    /**
     * The list and map always start with "ALL", so even a failed request returns one entry and a
     * usable "ALL" mapping.
     */
    public static List<String> fetchSeriesCategories(String serverUrl) {
        List<String> categories = new ArrayList<>();
        categories.add("ALL");
        // Clearing first drops categories of the previously used server before the new ones are
        // added.
        seriesCategoryMap.clear();
        seriesCategoryMap.put("ALL", "");
        
        try {
            String[] parsed = parseServerUrl(serverUrl);
            if (parsed == null) return categories;
            
            String baseUrl = parsed[0], username = parsed[1], password = parsed[2];
            String apiUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_series_categories";
            
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) response.append(line);
            } finally {
                conn.disconnect();
            }
            
            JSONArray array = new JSONArray(response.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String catId = obj.optString("category_id", "");
                String catName = obj.optString("category_name", "");
                // Nameless categories are skipped; a repeated name appears twice in the list, but
                // the map keeps the later id.
                if (!catName.isEmpty()) {
                    categories.add(catName);
                    seriesCategoryMap.put(catName, catId);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return categories;
    }
    
    /**
     * Movie-category twin of fetchSeriesCategories, filling vodCategoryMap instead.
     */
    public static List<String> fetchVodCategories(String serverUrl) {
        List<String> categories = new ArrayList<>();
        categories.add("ALL");
        vodCategoryMap.clear();
        vodCategoryMap.put("ALL", "");
        
        try {
            String[] parsed = parseServerUrl(serverUrl);
            if (parsed == null) return categories;
            
            String baseUrl = parsed[0], username = parsed[1], password = parsed[2];
            String apiUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_vod_categories";
            
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) response.append(line);
            } finally {
                conn.disconnect();
            }
            
            JSONArray array = new JSONArray(response.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String catId = obj.optString("category_id", "");
                String catName = obj.optString("category_name", "");
                if (!catName.isEmpty()) {
                    categories.add(catName);
                    vodCategoryMap.put(catName, catId);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return categories;
    }
    
    /**
     * type "series" selects the series action and map; any other type selects movies.
     */
    public static List<MovieItem> fetchContentByCategory(String serverUrl, String type, String categoryName) {
        List<MovieItem> items = new ArrayList<>();
        try {
            String[] parsed = parseServerUrl(serverUrl);
            if (parsed == null) return items;
            
            String baseUrl = parsed[0], username = parsed[1], password = parsed[2];
            String categoryId = "";
            
            // A name not in the map gives null, which like "" sends the request without a
            // category_id, returning the whole type.
            if ("series".equals(type)) categoryId = seriesCategoryMap.get(categoryName);
            else categoryId = vodCategoryMap.get(categoryName);
            
            String action = "series".equals(type) ? "get_series" : "get_vod_streams";
            String apiUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=" + action;
            if (categoryId != null && !categoryId.isEmpty()) apiUrl += "&category_id=" + categoryId;
            
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) response.append(line);
            } finally {
                conn.disconnect();
            }
            
            JSONArray array = new JSONArray(response.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // stream_id is used when present, else series_id, else ""; the same fallback picks
                // stream_icon before cover for the poster.
                String id = obj.optString("stream_id", obj.optString("series_id", ""));
                // A missing name gets a fixed Arabic placeholder, so only entries whose name is
                // present but empty are dropped here.
                String name = obj.optString("name", "بدون اسم");
                String poster = obj.optString("stream_icon", obj.optString("cover", ""));
                if (!name.isEmpty()) items.add(new MovieItem(id, name, poster));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return items;
    }
    
    /**
     * Flattens every season under the reply's "episodes" object into one list; a reply without it,
     * or with it empty, gives an empty list.
     */
    public static List<EpisodeItem> fetchEpisodes(String serverUrl, String seriesId, String seriesName) {
        List<EpisodeItem> episodes = new ArrayList<>();
        try {
            String[] parsed = parseServerUrl(serverUrl);
            if (parsed == null) return episodes;
            
            String baseUrl = parsed[0], username = parsed[1], password = parsed[2];
            String apiUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_series_info&series_id=" + seriesId;
            
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) response.append(line);
            } finally {
                conn.disconnect();
            }
            
            JSONObject root = new JSONObject(response.toString());
            JSONObject episodesObj = root.optJSONObject("episodes");
            if (episodesObj == null) return episodes;
            
            JSONArray seasonKeys = episodesObj.names();
            if (seasonKeys == null) return episodes;
            
            for (int i = 0; i < seasonKeys.length(); i++) {
                String seasonKey = seasonKeys.getString(i);
                // A season whose value is not an array is skipped rather than failing the whole
                // series.
                JSONArray seasonEpisodes = episodesObj.optJSONArray(seasonKey);
                if (seasonEpisodes == null) continue;
                
                for (int j = 0; j < seasonEpisodes.length(); j++) {
                    JSONObject ep = seasonEpisodes.getJSONObject(j);
                    String id = ep.optString("id", "");
                    // Missing titles and numbers fall back to the episode's 1-based position
                    // within its season, so numbering restarts for each season.
                    String title = ep.optString("title", "حلقة " + (j+1));
                    int epNum = ep.optInt("episode_num", j+1);
                    episodes.add(new EpisodeItem(id, title, seriesName, epNum, ""));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return episodes;
    }
    
    /**
     * Whole movie catalogue with no category filter; the parsing is shared with fetchAllSeries
     * through fetchAllFromApi.
     */
    public static List<MovieItem> fetchAllMovies(String serverUrl) {
        List<MovieItem> movies = new ArrayList<>();
        try {
            String[] parsed = parseServerUrl(serverUrl);
            if (parsed == null) return movies;
            
            String baseUrl = parsed[0], username = parsed[1], password = parsed[2];
            String apiUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_vod_streams";
            
            fetchAllFromApi(apiUrl, movies);
        } catch (Exception e) { e.printStackTrace(); }
        return movies;
    }
    
    public static List<MovieItem> fetchAllSeries(String serverUrl) {
        List<MovieItem> seriesList = new ArrayList<>();
        try {
            String[] parsed = parseServerUrl(serverUrl);
            if (parsed == null) return seriesList;
            
            String baseUrl = parsed[0], username = parsed[1], password = parsed[2];
            String apiUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_series";
            
            fetchAllFromApi(apiUrl, seriesList);
        } catch (Exception e) { e.printStackTrace(); }
        return seriesList;
    }
    
    /**
     * Appends to the caller's list, so items parsed before a failure stay in it; unlike
     * fetchContentByCategory, entries without a name are dropped.
     */
    private static void fetchAllFromApi(String apiUrl, List<MovieItem> list) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) response.append(line);
            } finally {
                conn.disconnect();
            }
            
            JSONArray array = new JSONArray(response.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.optString("stream_id", obj.optString("series_id", ""));
                String name = obj.optString("name", "");
                String poster = obj.optString("stream_icon", obj.optString("cover", ""));
                
                if (!name.isEmpty()) {
                    list.add(new MovieItem(id, name, poster));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * A null or blank query returns an empty list without any request; the match is a
     * case-insensitive substring test on the trimmed query.
     */
    public static List<MovieItem> searchAllContent(String serverUrl, String query) {
        List<MovieItem> results = new ArrayList<>();
        
        if (query == null || query.trim().isEmpty()) return results;
        
        try {
            String[] parsed = parseServerUrl(serverUrl);
            if (parsed == null) return results;
            
            String baseUrl = parsed[0], username = parsed[1], password = parsed[2];
            String lowerQuery = query.toLowerCase().trim();
            
            // البحث في الأفلام أولاً
            String moviesUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_vod_streams";
            // Movies fill the list first; e.g. with 7 movie matches the series pass may add at
            // most 3 more.
            searchInApi(moviesUrl, lowerQuery, results, 10);
            
            // إذا كانت النتائج أقل من 10، نبحث في المسلسلات
            if (results.size() < 10) {
                String seriesUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_series";
                searchInApi(seriesUrl, lowerQuery, results, 10);
            }
            
        } catch (Exception e) { e.printStackTrace(); }
        
        return results;
    }
    
    /**
     * maxResults counts entries already in results, so the loop stops once the shared list reaches
     * it, not after this call's own matches.
     */
    private static void searchInApi(String apiUrl, String query, List<MovieItem> results, int maxResults) {
        try {
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) response.append(line);
            } finally {
                conn.disconnect();
            }
            
            JSONArray array = new JSONArray(response.toString());
            for (int i = 0; i < array.length() && results.size() < maxResults; i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.optString("name", "");
                // Both sides are lowercased with the default locale, so "Matrix" matches "matrix".
                if (name.toLowerCase().contains(query)) {
                    String id = obj.optString("stream_id", obj.optString("series_id", ""));
                    String poster = obj.optString("stream_icon", obj.optString("cover", ""));
                    results.add(new MovieItem(id, name, poster));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}

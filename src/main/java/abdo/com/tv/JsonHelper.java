package abdo.com.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The channel data of the config server: packages, their channels and each channel's servers.
 * Every method but searchAllChannels blocks on the network, so call it off the UI thread. Errors
 * are printed and an empty result is returned.
 */
public class JsonHelper {

    private static final String PACKAGES_URL = "https://config.example/tv/packages.json";
    private static final String CHANNELS_URL = "https://config.example/tv/channels.json";

    /**
     * The whole channel list as the last searchChannelByNameMatch downloaded it, so that
     * searchAllChannels can search it without the network.
     */
    private static volatile List<ChannelItem> allChannels = new ArrayList<>();

    public static List<PackageItem> fetchPackages() {
        List<PackageItem> packages = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(download(PACKAGES_URL));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                packages.add(new PackageItem(obj.optString("id", ""), obj.optString("name", ""),
                        obj.optString("logo", "")));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return packages;
    }

    /**
     * The channels whose category_id is categoryId; a null id matches none.
     */
    public static List<ChannelItem> fetchChannels(String categoryId) {
        List<ChannelItem> channels = new ArrayList<>();
        for (ChannelItem channel : fetchAllChannels()) {
            if (channel.getCategoryId().equals(categoryId)) channels.add(channel);
        }
        return channels;
    }

    /**
     * Downloads the channels, keeps them for searchAllChannels and returns those whose name_match
     * equals name, ignoring case.
     */
    public static List<ChannelItem> searchChannelByNameMatch(String name) {
        allChannels = fetchAllChannels();
        List<ChannelItem> results = new ArrayList<>();
        for (ChannelItem channel : allChannels) {
            if (name.equalsIgnoreCase(channel.getNameMatch())) results.add(channel);
        }
        return results;
    }

    /**
     * No network: the kept channels whose name contains name, ignoring case.
     */
    public static List<ChannelItem> searchAllChannels(String name) {
        List<ChannelItem> results = new ArrayList<>();
        String lowerName = name.toLowerCase();
        for (ChannelItem channel : allChannels) {
            if (channel.getName().toLowerCase().contains(lowerName)) results.add(channel);
        }
        return results;
    }

    /**
     * The servers of one channel, in the order the config server lists them; none when the channel
     * is unknown or the download fails.
     */
    public static ServerInfo fetchServerInfo(String channelId) {
        List<ServerItem> servers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(download(CHANNELS_URL));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                JSONArray serverArray = obj.optJSONArray("servers");
                if (!obj.optString("id", "").equals(channelId) || serverArray == null) continue;
                for (int j = 0; j < serverArray.length(); j++) {
                    JSONObject server = serverArray.getJSONObject(j);
                    servers.add(new ServerItem(server.optString("id", ""), server.optString("name", ""),
                            server.optString("url", "")));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return new ServerInfo(channelId, servers);
    }

    private static List<ChannelItem> fetchAllChannels() {
        List<ChannelItem> channels = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(download(CHANNELS_URL));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ChannelItem channel = new ChannelItem(obj.optString("category_id", ""), obj.optString("id", ""),
                        obj.optString("name", ""), obj.optString("logo", ""));
                channel.setNameMatch(obj.optString("name_match", ""));
                channels.add(channel);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return channels;
    }

    /**
     * Reads the whole answer; encrypted text is decrypted, falling back to the raw text when that
     * yields nothing.
     */
    private static String download(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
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

        String data = response.toString();
        if (CryptoHelper.isEncrypted(data)) {
            String decrypted = CryptoHelper.decrypt(data);
            if (decrypted != null && !decrypted.isEmpty()) data = decrypted;
        }
        return data;
    }
}

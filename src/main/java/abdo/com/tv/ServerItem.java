package abdo.com.tv;

/**
 * One entry of a server list: an Xtream-style server of servers.json, or one of a channel's
 * stream servers.
 */
public class ServerItem {
    private String id;
    private String name;
    private String url;

    public ServerItem(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getUrl() { return url; }
}

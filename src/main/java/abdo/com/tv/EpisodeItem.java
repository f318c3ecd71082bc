/*
 * Holds one episode's id, title, poster address, episode number and stream address; they are set
 * once in the constructor and only read through getters afterwards.
 */
package abdo.com.tv;

public class EpisodeItem {
    private String id;
    private String name;
    private String poster;
    private int episodeNum;
    private String streamUrl;

    /**
     * EpisodesActivity builds its placeholder entry with id "0" and number 0, and it passes an
     * empty stream address for every item.
     */
    public EpisodeItem(String id, String name, String poster, int episodeNum, String streamUrl) {
        this.id = id;
        this.name = name;
        this.poster = poster;
        this.episodeNum = episodeNum;
        this.streamUrl = streamUrl;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPoster() { return poster; }
    public int getEpisodeNum() { return episodeNum; }
    public String getStreamUrl() { return streamUrl; }
}

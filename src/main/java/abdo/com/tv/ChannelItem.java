package abdo.com.tv;

/**
 * Plain value holder for one channel; nameMatch starts null and is filled only through its setter.
 */
public class ChannelItem {
    private String categoryId;
    private String channelId;
    private String name;
    private String logo;
    private String nameMatch;

    public ChannelItem(String categoryId, String channelId, String name, String logo) {
        this.categoryId = categoryId;
        this.channelId = channelId;
        this.name = name;
        this.logo = logo;
    }

    public String getCategoryId() { return categoryId; }
    public String getChannelId() { return channelId; }
    public String getName() { return name; }
    /**
     * Undoes JSON-escaped slashes, so "logos\/a.png" becomes "logos/a.png"; logo must be non-null
     * when this is called.
     */
    public String getLogo() { return logo.replace("\\/", "/"); }
    
    public String getNameMatch() { return nameMatch; }
    public void setNameMatch(String nameMatch) { this.nameMatch = nameMatch; }
}

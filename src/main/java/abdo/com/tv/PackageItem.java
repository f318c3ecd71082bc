package abdo.com.tv;

/**
 * A channel package shown on the Home grid; its id is the category_id of its channels.
 */
public class PackageItem {
    private String id;
    private String name;
    private String logo;

    public PackageItem(String id, String name, String logo) {
        this.id = id;
        this.name = name;
        this.logo = logo;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getLogo() { return logo; }
}

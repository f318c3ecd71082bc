/*
 * Holds one title's id, name and poster URL for MovieAdapter; its type starts as "movie" and is
 * the only field that can change.
 */
package abdo.com.tv;

public class MovieItem {
    private String id;
    private String name;
    private String poster;
    private String type;

    public MovieItem(String id, String name, String poster) {
        this.id = id;
        this.name = name;
        this.poster = poster;
        this.type = "movie"; // Default
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPoster() { return poster; }
    
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}

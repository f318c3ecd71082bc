package abdo.com.tv;

/**
 * One match of the matches feed. Every field stays null until set, so a new MatchItem is the
 * blank row that MatchesActivity shows when a day has no matches.
 */
public class MatchItem {
    private String team1;
    private String team2;
    private String championship;
    private String logo1;
    private String logo2;
    private String channel;
    private String commentator;
    private String status;
    private String time;
    private String score1;
    private String score2;

    public String getTeam1() { return team1; }
    public void setTeam1(String team1) { this.team1 = team1; }
    public String getTeam2() { return team2; }
    public void setTeam2(String team2) { this.team2 = team2; }
    public String getChampionship() { return championship; }
    public void setChampionship(String championship) { this.championship = championship; }
    public String getLogo1() { return logo1; }
    public void setLogo1(String logo1) { this.logo1 = logo1; }
    public String getLogo2() { return logo2; }
    public void setLogo2(String logo2) { this.logo2 = logo2; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getCommentator() { return commentator; }
    public void setCommentator(String commentator) { this.commentator = commentator; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getScore1() { return score1; }
    public void setScore1(String score1) { this.score1 = score1; }
    public String getScore2() { return score2; }
    public void setScore2(String score2) { this.score2 = score2; }
}

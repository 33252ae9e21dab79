/*
 * Holds one schedule row as nine strings with a getter and setter each, filled by setters after
 * the no-argument constructor. Every field starts as "", so a field never set shows as empty text
 * in MatchAdapter, unless a setter is given null.
 */
package unnamed;

/**
 * One row of the World Cup schedule.
 */
public class MatchInfo {
    private String date = "";
    private String time = "";
    private String team1 = "";
    /**
     * Flag image URL for the first team; MatchAdapter clears the flag image when this is empty or
     * null.
     */
    private String team1_img = "";
    /**
     * Shown as it stands between the two team names; no number is parsed from it.
     */
    private String goal = "";
    private String team2 = "";
    /**
     * Flag image URL for the second team, treated like team1_img.
     */
    private String team2_img = "";
    private String table = "";
    private String channel = "";

    public MatchInfo() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTeam1() {
        return team1;
    }

    public void setTeam1(String team1) {
        this.team1 = team1;
    }

    public String getTeam1_img() {
        return team1_img;
    }

    public void setTeam1_img(String team1_img) {
        this.team1_img = team1_img;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getTeam2() {
        return team2;
    }

    public void setTeam2(String team2) {
        this.team2 = team2;
    }

    public String getTeam2_img() {
        return team2_img;
    }

    public void setTeam2_img(String team2_img) {
        this.team2_img = team2_img;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}

package app.data.model;

import java.util.ArrayList;

/** A saved search keyword with the ids of products recently added under it. */
public class KeywordItem {

    private String keyword = "";
    private ArrayList<String> recentProductId = new ArrayList<>();

    public String getKeyword() { return keyword; }
    public void setKeyword(String keyword) { this.keyword = keyword; }
    public ArrayList<String> getRecentProductId() { return recentProductId; }
    public void setRecentProductId(ArrayList<String> recentProductId) { this.recentProductId = recentProductId; }
}

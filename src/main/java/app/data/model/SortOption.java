package app.data.model;

/** A sort choice of a product listing: the title shown and the alias sent to the server. */
public class SortOption {

    private String title = "";
    private String alias = "";

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
}

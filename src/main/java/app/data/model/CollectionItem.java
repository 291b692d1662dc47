/*
 * Immutable pair of a collection's title and handle, both fixed by the constructor and only read
 * through getters.
 */
package app.data.model;

/** A collection suggested while typing a search. */
public class CollectionItem {

    private final String title;
    private final String handle;

    public CollectionItem(String title, String handle) {
        this.title = title;
        this.handle = handle;
    }

    public String getTitle() { return title; }
    public String getHandle() { return handle; }
}

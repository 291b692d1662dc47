package app.data.model;

import java.util.ArrayList;
import java.util.List;

/** An entry of the store's category menu (drawer tree); tapping a leaf opens type/value. */
public class Category {

    private String categoryId = "";
    private String name = "";
    private String type = "";
    private String value = "";
    private String imageUrl = "";
    private List<Category> childArray = new ArrayList<>();

    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** What value is: "url" (a store path such as /collections/shoes), "collection", "product"... */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public List<Category> getChildArray() { return childArray; }
    public void setChildArray(List<Category> childArray) { this.childArray = childArray; }
}

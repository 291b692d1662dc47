package app.core.model;

import java.util.List;

import app.data.model.Product;

/** A titled row of products on a page, in the order the widget's sort asked for. */
public class ProductCollection {

    private final String title;
    private final List<Product> products;
    private final String sort;

    public ProductCollection(String title, List<Product> products, String sort) {
        this.title = title;
        this.products = products;
        this.sort = sort;
    }

    public String getTitle() { return title; }
    public List<Product> getProducts() { return products; }
    public String getSort() { return sort; }
}

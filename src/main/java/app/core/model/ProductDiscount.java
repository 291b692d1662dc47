package app.core.model;

/** A quantity tier: from discountQuantity units on, each costs discountPrice. */
public class ProductDiscount {

    private Integer discountQuantity;
    private Float discountPrice;

    public ProductDiscount(Integer discountQuantity, Float discountPrice) {
        this.discountQuantity = discountQuantity;
        this.discountPrice = discountPrice;
    }

    public Integer getDiscountQuantity() { return discountQuantity; }
    public Float getDiscountPrice() { return discountPrice; }
}

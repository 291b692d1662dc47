// Stands in for the Shopify Mobile Buy SDK's com.shopify.graphql.support.ID: a GraphQL ID value.
package com.shopify.graphql.support;

public class ID {
    private final String id;

    public ID(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ID && id.equals(((ID) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

// Stands in for the Shopify Mobile Buy SDK's per-type *QueryDefinition / *ArgumentsDefinition callbacks, as one generic callback.
package com.shopify.graphql.support;

public interface Definition<T> {
    void define(T selection);
}

// Stands in for the Shopify Mobile Buy SDK's com.shopify.graphql.support.Error: one entry of a GraphQL answer's "errors".
package com.shopify.graphql.support;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}

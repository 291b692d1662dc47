// Stands in for the Shopify Mobile Buy SDK's GraphQL input objects: the fields set so far, written as a GraphQL object literal.
package com.shopify.graphql.support;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Input {
    final Map<String, Object> fields = new LinkedHashMap<>();

    /** Sets a field; null clears it, so it is left out of the literal. */
    protected void set(String name, Object value) {
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        Query.literal(b, this);
        return b.toString();
    }
}

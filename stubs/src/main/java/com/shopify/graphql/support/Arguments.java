// Stands in for the Shopify Mobile Buy SDK's field-argument builders (e.g. CustomerQuery.AddressesArguments): the arguments set so far.
package com.shopify.graphql.support;

import java.util.ArrayList;
import java.util.List;

public abstract class Arguments {
    private final List<Object> namesAndValues = new ArrayList<>();

    protected void add(String name, Object value) {
        namesAndValues.add(name);
        namesAndValues.add(value);
    }

    @Override
    public String toString() {
        return Query.args(namesAndValues.toArray());
    }
}

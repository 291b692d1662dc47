// Stands in for the Shopify Mobile Buy SDK's com.shopify.graphql.support.Query: writes the selected fields as GraphQL text.
package com.shopify.graphql.support;

import java.util.List;
import java.util.Map;

public abstract class Query<Q extends Query<Q>> {
    protected final StringBuilder text;

    protected Query(StringBuilder text) {
        this.text = text;
    }

    @SuppressWarnings("unchecked")
    private Q self() {
        return (Q) this;
    }

    /** Selects what the type always answers, as the real library's Node types select id. */
    protected void always() {
    }

    /** Selects a field without sub-selection. */
    protected Q field(String name) {
        text.append(' ').append(name);
        return self();
    }

    /** Selects an object field: name(args) { what the definition selects }. */
    protected <S> Q object(String name, String args, S sub, Definition<S> definition) {
        text.append(' ').append(name);
        if (args != null && !args.isEmpty()) {
            text.append('(').append(args).append(')');
        }
        text.append(" {");
        if (sub instanceof Query) ((Query<?>) sub).always();
        definition.define(sub);
        text.append(" }");
        return self();
    }

    /** Writes name: value pairs as a GraphQL argument list, leaving out null values. */
    protected static String args(Object... namesAndValues) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] == null) continue;
            if (b.length() > 0) b.append(", ");
            b.append(namesAndValues[i]).append(": ");
            literal(b, namesAndValues[i + 1]);
        }
        return b.toString();
    }

    /** Writes a value as a GraphQL literal: strings and IDs quoted, inputs as objects, lists in brackets. */
    static void literal(StringBuilder b, Object value) {
        if (value == null) {
            b.append("null");
        } else if (value instanceof String || value instanceof ID) {
            String s = value.toString();
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        } else if (value instanceof Input) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Input) value).fields.entrySet()) {
                if (!first) b.append(", ");
                first = false;
                b.append(e.getKey()).append(": ");
                literal(b, e.getValue());
            }
            b.append('}');
        } else if (value instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) b.append(", ");
                first = false;
                literal(b, item);
            }
            b.append(']');
        } else {
            b.append(value);
        }
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

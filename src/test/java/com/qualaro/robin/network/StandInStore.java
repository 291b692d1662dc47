/*
 * Reads the store data file and hands out its storedata answer or a single product by id.
 */
package com.qualaro.robin.network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The stand-in backend's data file, as the tests read it. */
final class StandInStore {

    /**
     * Each call re-reads and re-parses the file, relative to the working directory, so edits to a
     * returned object never reach another call.
     */
    static JSONObject read() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/store.json")), StandardCharsets.UTF_8));
    }

    /** The storedata answer (a fresh copy). */
    static JSONObject storedata() throws Exception {
        return read().getJSONObject("storedata");
    }

    /**
     * A linear search by string id; an unknown id throws IllegalArgumentException carrying the id.
     */
    static JSONObject product(String id) throws Exception {
        JSONArray products = read().getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(id)) return products.getJSONObject(i);
        }
        throw new IllegalArgumentException(id);
    }
}

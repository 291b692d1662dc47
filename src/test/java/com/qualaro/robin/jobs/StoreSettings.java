package com.qualaro.robin.jobs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;

/**
 * Changes the stand-in store's settings (the storedata answer) for one test, and puts them back
 * after it, with the app's field a setting absent before had set.
 */
final class StoreSettings {

    private static final List<Runnable> undo = new ArrayList<>();

    private StoreSettings() {
    }

    /** section: "app_config" or "feature_flags"; json: the value as JSON text. */
    static void set(String section, String name, String json) {
        JsonObject part = AppRun.backend().storeSettings().getAsJsonObject(section);
        JsonElement before = part.get(name);
        if (before != null) {
            undo.add(() -> part.add(name, before));
        } else {
            Class<?> holder = section.equals("app_config") ? AppConfig.class : FeatureFlags.class;
            Object field = fieldValue(holder, name);
            undo.add(() -> {
                part.remove(name);
                setField(holder, name, field);
            });
        }
        part.add(name, JsonParser.parseString(json));
    }

    static void flag(String name, String json) {
        set("feature_flags", name, json);
    }

    static void config(String name, String json) {
        set("app_config", name, json);
    }

    /** A member of the add-on config (addonConfigJson). */
    static void addon(String name, String json) {
        put(AppRun.backend().storeSettings().getAsJsonObject("feature_flags").getAsJsonObject("addonConfigJson"), name, json);
    }

    /** A member of a page's settings, as pages.handle.path... (each but the last an object). */
    static void page(String handle, String path, String json) {
        JsonObject parent = AppRun.backend().storeSettings().getAsJsonObject("pages").getAsJsonObject(handle);
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1; i++) parent = parent.getAsJsonObject(names[i]);
        put(parent, names[names.length - 1], json);
    }

    private static void put(JsonObject parent, String name, String json) {
        JsonElement before = parent.get(name);
        undo.add(() -> {
            if (before == null) parent.remove(name);
            else parent.add(name, before);
        });
        parent.add(name, JsonParser.parseString(json));
    }

    static void restore() {
        Collections.reverse(undo);
        for (Runnable step : undo) step.run();
        undo.clear();
    }

    private static Object fieldValue(Class<?> holder, String name) {
        try {
            return holder.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void setField(Class<?> holder, String name, Object value) {
        try {
            Field field = holder.getField(name);
            field.set(null, value);
        } catch (ReflectiveOperationException ignored) {
            // not a field of the app
        }
    }
}

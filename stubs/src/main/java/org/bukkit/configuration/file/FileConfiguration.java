/* Stand-in for Bukkit's FileConfiguration: values read from YAML by dotted path. */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private Object root;

    public FileConfiguration(String url) {
        try (InputStream in = new URL(url).openStream()) {
            root = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    // A missing value, or one of another kind, gives the default.
    protected <T> T get(String path, Class<T> type, T def) {
        Object value = get(path);
        return type.isInstance(value) ? type.cast(value) : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, Boolean.class, def);
    }

    /**
     * Only a String value is returned in this stub; Bukkit's getString gives any other non-null
     * value as its toString(), so a number 5 gives "5".
     */
    public String getString(String path, String def) {
        return get(path, String.class, def);
    }

    public int getInt(String path, int def) {
        return get(path, Number.class, def).intValue();
    }

    public long getLong(String path, long def) {
        return get(path, Number.class, def).longValue();
    }

    public double getDouble(String path, double def) {
        return get(path, Number.class, def).doubleValue();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        for (Object item : get(path, List.class, Collections.emptyList())) {
            list.add(String.valueOf(item));
        }
        return list;
    }
}

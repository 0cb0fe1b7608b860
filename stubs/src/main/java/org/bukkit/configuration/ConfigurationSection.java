// Stand-in for the Paper API: a section of YAML settings read and written by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no defaults section, so a missing path gives only the default passed in or the built-in one,
 * where Bukkit also looks in defaults set on the configuration.
 */
public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    /**
     * An empty path looks up the key "" and usually gives null, where Bukkit returns the section
     * itself.
     */
    public Object get(String path) {
        Object value = this;
        for (String key : path.split("\\.")) {
            if (!(value instanceof ConfigurationSection section)) return null;
            value = section.map.get(key);
        }
        return value;
    }

    /** Sets a value, making the sections on its path; null removes it. A Map becomes a section. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.map.get(keys[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                section.map.put(keys[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String last = keys[keys.length - 1];
        if (value == null) section.map.remove(last);
        else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = new ConfigurationSection();
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
            section.map.put(last, child);
        } else section.map.put(last, value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof ConfigurationSection) ? String.valueOf(value) : def;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** A new list each call, empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Turns every non-null element into text, where Bukkit keeps only strings and boxed
        // primitives.
        if (get(path) instanceof List<?> values) values.stream().filter(v -> v != null).forEach(v -> list.add(String.valueOf(v)));
        return list;
    }

    /** Plain nested maps, as YAML writes them. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof ConfigurationSection s ? s.toMap() : value));
        return out;
    }
}

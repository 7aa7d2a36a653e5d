// Stand-in for the Bukkit API: a YAML file whose "a.b" paths are nested sections, with defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads and writes YAML with dotted paths as nested maps, and falls back to the bundled defaults.
 * Bukkit has no static load here and declares IOException on save, while this one throws
 * UncheckedIOException. Setting null stores a null value, whereas Bukkit removes the key.
 */
public class FileConfiguration {
    private final Map<String, Object> root;
    private final Map<String, Object> defaults;
    private boolean copyDefaults;

    public class Options {
        // With true, save() writes the defaults that the file lacks
        public Options copyDefaults(boolean value){
            copyDefaults = value;
            return this;
        }
    }

    private FileConfiguration(Map<String, Object> root, Map<String, Object> defaults){
        this.root = root;
        this.defaults = defaults;
    }

    // A missing file, or no defaults, reads as empty
    public static FileConfiguration load(File file, InputStream defaults) throws IOException {
        Map<String, Object> root = null;
        if (file.exists()){
            try (Reader in = new FileReader(file)){
                root = new Yaml().load(in);
            }
        }
        Map<String, Object> bundled = defaults == null ? null : new Yaml().load(defaults);
        return new FileConfiguration(root == null ? new LinkedHashMap<>() : root,
                bundled == null ? new LinkedHashMap<>() : bundled);
    }

    public Options options(){
        return new Options();
    }

    // The value in the file, else the default, else null
    private Object get(String path){
        Object value = get(root, path);
        return value != null ? value : get(defaults, path);
    }

    private static Object get(Object section, String path){
        for (String key : path.split("\\.")){
            if (!(section instanceof Map)){
                return null;
            }
            section = ((Map<?, ?>) section).get(key);
        }
        return section;
    }

    public String getString(String path){
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    // Any stored number; 0 when there is none
    public int getInt(String path){
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String path){
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value){
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++){
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)){
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        section.put(keys[keys.length - 1], value);
    }

    public void save(File file){
        if (copyDefaults){
            defaults.forEach(root::putIfAbsent);
        }
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new FileWriter(file)){
            new Yaml(options).dump(root, out);
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }
}

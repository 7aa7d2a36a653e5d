// Stand-in for the Bukkit API: the plug-in's plugin.yml.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

/**
 * Missing name or version reads "null"; Bukkit rejects such files.
 */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    // yaml: plugin.yml as read
    public PluginDescriptionFile(Map<String, Object> yaml){
        this.yaml = yaml;
    }

    public String getName(){
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion(){
        return String.valueOf(yaml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors(){
        return (List<String>) yaml.getOrDefault("authors", List.of());
    }
}

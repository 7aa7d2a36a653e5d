// Stand-in for the Bukkit API: the base class of a plug-in, with its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;

    // Called by the server that loads the plug-in, before onEnable
    public final void init(Server server, PluginDescriptionFile description, File dataFolder){
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public void onEnable(){
    }

    public void onDisable(){
    }

    // false makes the server send the command's usage
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
        return false;
    }

    public Server getServer(){
        return server;
    }

    public PluginDescriptionFile getDescription(){
        return description;
    }

    public File getDataFolder(){
        return dataFolder;
    }

    // Loaded on first use
    public FileConfiguration getConfig(){
        if (config == null){
            reloadConfig();
        }
        return config;
    }

    // Reads config.yml again, with the jar's bundled config.yml as defaults
    public void reloadConfig(){
        try (InputStream defaults = bundledConfig()){
            config = FileConfiguration.load(configFile(), defaults);
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig(){
        getConfig().save(configFile());
    }

    // Writes the bundled config.yml where no file exists
    public void saveDefaultConfig(){
        if (configFile().exists()){
            return;
        }
        dataFolder.mkdirs();
        try (InputStream defaults = bundledConfig()){
            Files.copy(defaults, configFile().toPath());
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    private InputStream bundledConfig(){
        return getClass().getClassLoader().getResourceAsStream("config.yml");
    }

    private File configFile(){
        return new File(dataFolder, "config.yml");
    }
}

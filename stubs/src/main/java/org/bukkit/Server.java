// Stand-in for the Bukkit API: the server that hosts the plug-in.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    // The online player of that name, or null
    Player getPlayer(String name);
}

// Stand-in for the Bukkit API: a player, who is an entity and can run commands.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
}

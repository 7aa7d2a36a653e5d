// Stand-in for the Bukkit API: a living thing in the world.
package org.bukkit.entity;

public interface Entity {
    // 20 ticks make a second
    int getTicksLived();

    void setTicksLived(int ticks);
}

// Stand-in for the Bukkit API: the chat colours that the plug-in uses.
package org.bukkit;

public enum ChatColor {
    RED('c'), AQUA('b');

    private final char code;

    ChatColor(char code){
        this.code = code;
    }

    // The colour code that a chat client reads in a message
    @Override
    public String toString(){
        return "\u00A7" + code;
    }
}

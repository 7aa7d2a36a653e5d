package me.SeltaBex.CWDeath;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin main class that also listens for its own events. All statistics live in config.yml under
 * "<playerName>.<key>", so they follow the player name rather than any other identity. Every
 * change is written to disk straight away with saveConfig().
 */
public class CWDeath extends JavaPlugin implements Listener {

    public static CWDeath plugin;
    public final Logger logger = Logger.getLogger("Minecraft");
    public final ChatColor RED = ChatColor.RED;
    public final ChatColor AQUA = ChatColor.AQUA;
    
    @Override
    public void onEnable(){
        // Copies the bundled defaults into the loaded config and writes them out. This keeps keys
        // such as config_version present in a config that lacks them.
        this.getConfig().options().copyDefaults(true);
        saveConfig();
        getServer().getPluginManager().registerEvents(this, this); //Registers this plugin as an event listener.
        PluginDescriptionFile pdfFile = this.getDescription();
        // The versions must match exactly as strings. A missing config_version gives null, which
        // never equals the plugin version, so the warning is logged.
        if (!(pdfFile.getVersion().equals(getConfig().getString("config_version")))){
            logger.info("[CWDeath] Plugin version: " + pdfFile.getVersion());
            logger.info("[CWDeath] Config version: " + getConfig().getString("config_version"));
            logger.warning("[CWDeath] Config version does not match plugin version. If errors occur, please back up and delete the config and restart your server to generate a new one.");
        }
        logger.info(pdfFile.getName() + " " + pdfFile.getVersion() + " by ExampleDev enabled.");
    }
    
    @Override
    public void onDisable(){
        PluginDescriptionFile pdfFile = this.getDescription();
        logger.info(pdfFile.getName() + " " + pdfFile.getVersion() + " by " + pdfFile.getAuthors() + " disabled.");
    }
    
    @EventHandler
    public void onPlayerDeath(EntityDeathEvent death){
        // EntityDeathEvent fires for every entity that dies, so only players are counted.
        if(death.getEntity() instanceof Player){
            Entity entity = death.getEntity();
            String playerName = ((Player)entity).getName();
            //total deaths
            int totalDeaths = getConfig().getInt(playerName + ".total_deaths"); //Gets total deaths
            // getInt returns 0 for a missing key, so a player's first death stores 1.
            totalDeaths++;
            getConfig().set(playerName + ".total_deaths", totalDeaths); //Totals up total deaths
            //session deaths
            int sessionDeaths = getConfig().getInt(playerName + ".session_deaths"); //Gets session deaths
            sessionDeaths++;
            getConfig().set(playerName + ".session_deaths", sessionDeaths); //Totals up session deaths.
            //personal deaths
            int personalDeaths = getConfig().getInt(playerName + ".personal_deaths");
            personalDeaths++;
            getConfig().set(playerName + ".personal_deaths", personalDeaths);
            //last life
            int lifeLength = entity.getTicksLived() / 20; //Get player ticks alive, convert to seconds
            getConfig().set(playerName + ".last_life_length", lifeLength); //Sets last life length
            //Say last life length
            String time = this.time(lifeLength); //Returns last life length into mm:ss format
            ((Player) entity).sendMessage(AQUA + "Your life lasted " + time); //Send formatted life length message
            //total life length
            int totalLifeLength = getConfig().getInt(playerName + ".total_life_length");
            totalLifeLength = totalLifeLength + lifeLength;
            getConfig().set(playerName + ".total_life_length", totalLifeLength);
            //longest life length
            int longestLife = getConfig().getInt(playerName + ".longest_life_length");
            // Both values are whole seconds. A life equal to the current record does not replace
            // it.
            if (lifeLength > longestLife){ //If this life is the longest.
                getConfig().set(playerName + ".longest_life_length", lifeLength); //Set longest life length.
                ((Player) entity).sendMessage(AQUA + "That was your longest life length! ^_^"); //Send message.
            }
            //shortest life length
            int shortestLife = getConfig().getInt(playerName + ".shortest_life_length");
            // A stored 0 means no shortest life is recorded yet. That case is handled by the else
            // branch, so the first recorded life becomes the shortest without the message.
            if (lifeLength < shortestLife){ //If this life is shorter than the last shortest life.
                getConfig().set(playerName + ".shortest_life_length", lifeLength); //It is the new shortest life.
                ((Player) entity).sendMessage(AQUA + "That was your shortest life length! -_-");
            } else if (shortestLife == 0){ //If this is the first life ever lived.
                getConfig().set(playerName + ".shortest_life_length", lifeLength); //Set the shortest life to this life
            }
            //average life length
            int averageLife = totalLifeLength / totalDeaths;
            getConfig().set(playerName + ".average_life_length",averageLife);
            //Save
            saveConfig();
            // Restarts the tick counter so the next life is measured from this death. Without it,
            // the next life length would include this one.
            entity.setTicksLived(1); //Resets ticks alive
        }
    }
    
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent login){
        Player loggedinPlayer = login.getPlayer();
        String playerName = loggedinPlayer.getName();
        // Session deaths cover one login only, so they are cleared each time the player joins.
        getConfig().set(playerName + ".session_deaths", 0); //Resets session deaths
        saveConfig();
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent quit){//Updates a player's logins and average deaths on quit
        Player quittingPlayer = quit.getPlayer();
        String playerName = quittingPlayer.getName();
        // Both counts are read as ints and widened so the division below is floating point.
        double total = getConfig().getInt(playerName + ".total_deaths"); //Get total deaths
        double logins = getConfig().getInt(playerName + ".logins"); //Get logins
        // Logins are counted when a player quits, not when they join. Incrementing before the
        // division keeps the divisor at least 1.
        logins = logins + 1; //Increment logins
        getConfig().set(playerName + ".logins", logins); //Set logins
        // For example, 5 total deaths over 2 logins stores 2.5.
        double average = total / logins; //Calculate average deaths per login
        getConfig().set(playerName + ".average_deaths", average); //Set average deaths
        saveConfig();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
        //Deal with the CWDeath commands.
        if (cmd.getName().equalsIgnoreCase("cwd")){
            // A single argument other than "resetall" falls through to the final return false.
            // Returning false makes Bukkit show the command's usage text.
            if (args.length == 1){
                if (args[0].equalsIgnoreCase("resetall")){
                    return this.cwd_resetall(sender, args);
                }
            } else {
                sender.sendMessage(RED + "Incorrect number of arguments");
            }
        }
        //Deal with the deaths command.
        if (cmd.getName().equalsIgnoreCase("deaths")){
            // Checked before args[0] is read, so an empty argument list cannot go out of bounds.
            if (args.length < 1){
                sender.sendMessage(RED + "Not enough arguments!");
                return false;
            }
            // args[1] is the statistic type and args[2] is the other player's name. Any other
            // argument count falls through to return false.
            if (args[0].equalsIgnoreCase("check")){
                if (args.length == 2){
                    return this.deaths_check(sender, args);
                }
                if (args.length == 3){
                    return this.deaths_check_other(sender, args);
                }
            }
            if (args[0].equalsIgnoreCase("reset")){
                if (args.length == 2){
                    return this.deaths_reset(sender, args);
                }
                if (args.length == 3){
                    return this.deaths_reset_other(sender, args);
                }
            }
        }
        //Deal with the life command.
        if (cmd.getName().equalsIgnoreCase("life")){
            if (args.length < 1){
                sender.sendMessage(RED + "Not enough arguments!");
                return false;
            }
            if (args[0].equalsIgnoreCase("check")){
                if (args.length == 2){
                    return this.life_check(sender, args);
                }
                if (args.length == 3){
                    return this.life_check_other(sender, args);
                }
            }
            if (args[0].equalsIgnoreCase("reset")){
                // Only the bare "life reset" form is answered. Other forms fall through to return
                // false.
                if (args.length == 1){
                    sender.sendMessage("This hasn't been implemented yet.");
                    return true;
                }
            }
        }
        
        return false;
    }

    /*
     * Handles the resetall command. Sender must have cwd.reset.all permission
     * Results: Deletes config and makes a new, default config.yml
     */
    public boolean cwd_resetall(CommandSender sender, String[] args) {
        // Only players are checked for permission. The console and command blocks skip the check.
        if (sender instanceof Player){ //Check permissions from player
            if (!sender.hasPermission("cwd.reset.all")){ //Check for permissions
                sender.sendMessage(RED + "You do not have permission.");
                return true;
            }
        }
        String fileName = getDataFolder() + "/config.yml";
        File f = new File(fileName);
        // delete() returns false when the file is missing or cannot be removed. In that case the
        // stored data is left as it was.
        boolean success = f.delete();
        if (success){
            // The default config is written first and then reloaded. Without the reload, the old
            // in-memory data would be written back by the next saveConfig().
            saveDefaultConfig();
            logger.info("[CWDeath] Config.yml deleted and replaced with default!");
            this.reloadConfig();
            sender.sendMessage(AQUA + "All death counts erased!");
        }else{
            logger.severe("[CWDeath] Config.yml deletion failed!");
            sender.sendMessage(RED + "Failed to delete old config!");
        }
        return true;
    }

    /*
     * Handles the check other command. Sender must have a check other permission.
     * Results: Sender gets another player's death data
     */
    public boolean deaths_check_other(CommandSender sender, String[] args) {
        // Non-player senders skip the permission check, so the console can look up any name.
        if (sender instanceof Player){
            if (!sender.hasPermission("cwd.check.other")){
                sender.sendMessage(RED + "You do not have permission.");
                return true;
            }
        }
        String playerName = args[2];
        // An unrecognised type yields 0.0. The message still uses whatever type was typed.
        double deaths = this.deathCheck(playerName, args[1]);
        sender.sendMessage(AQUA + playerName + "'s " + args[1] + " deaths: " + deaths);
        return true;
    }

    /*
     * Handles the check deaths command. Command sender is notified of deaths based on args.
     * Results: Sender is notified of deaths based on given arguments.
     */
    public boolean deaths_check(CommandSender sender, String[] args) {
        if (sender instanceof Player){ //Checks that command was run by a player
            if (!sender.hasPermission("cwd.check.self")){
                sender.sendMessage(RED + "You do not have permission.");
                return true;
            }
            String playerName = sender.getName();
            double deaths = this.deathCheck(playerName, args[1]);
            sender.sendMessage(AQUA + "Your " + args[1] + " deaths: " + deaths);
            return true;
        } else { //The command was run via command block or console
            sender.sendMessage(RED + "You must define a player to use this command from the console.");
            return true;
        }
    }

    /*
     * Handles the reset others command. Command sender must have permission for this.
     * Results: death counts will be reset to 0 for the player named.
     */
    public boolean deaths_reset_other(CommandSender sender, String[] args) {
        // Only "personal" and "total" have permission checks here. Any other type reaches the
        // final return false without changing anything.
        if (sender instanceof Player){
            if (args[1].equalsIgnoreCase("personal")){
                if (!sender.hasPermission("cwd.reset.other")){
                    sender.sendMessage(RED + "You do not have permission.");
                    return true;
                }
            }
            if (args[1].equalsIgnoreCase("total")){
                if (!sender.hasPermission("cwd.reset.other.total")){
                    sender.sendMessage(RED + "You do not have permission.");
                    return true;
                }
            }
        }
        // The name is used as given, so it must match the stored key exactly, including case.
        String playerName = args[2];
        if (args[1].equalsIgnoreCase("personal")){
            this.deathResetPersonal(playerName);
            sender.sendMessage(AQUA + args[2] + "'s personal deaths have been reset.");
            return true;
        } else if (args[1].equalsIgnoreCase("total")){
            this.deathResetTotal(playerName);
            sender.sendMessage(AQUA + args[2] + "'s total deaths have been reset.");
            return true;
        }
        return false;
    }

    /*
     * Handles the reset single command. Command sender must have permission for this.
     * Results: Sender's namesake death count for personal or total is reset to 0.
     */
    public boolean deaths_reset(CommandSender sender, String[] args) {
        if (sender instanceof Player){ //Checks that command was run by a player
            String playerName = sender.getName();
            // Personal and total resets use separate permissions. A sender may be allowed one
            // without the other.
            if (args[1].equalsIgnoreCase("personal")){
                if (!sender.hasPermission("cwd.reset.self")){
                    sender.sendMessage(RED + "You do not have permission.");
                    return true;
                }
                this.deathResetPersonal(playerName);                 
                sender.sendMessage(AQUA + "Your personal deaths have been reset.");
                return true;
            } else if (args[1].equalsIgnoreCase("total")){
                if (!sender.hasPermission("cwd.reset.self.total")){
                    sender.sendMessage(RED + "You do not have permission.");
                    return true;
                }
                this.deathResetTotal(playerName);                  
                sender.sendMessage(AQUA + "Your total deaths have been reset.");
                return true;
            }
        } else { //The command was run via command block or console
            sender.sendMessage(RED + "You must define a player to use this command from the console.");
            return true;
        }
        // Reached only by a player with a type other than "personal" or "total".
        return false;
    }

   /*
    * Handles the check your life length command. Requires permission cwd.check.self
    * Results: Sender is returned their life length in mm:ss based on the given args.
    */
    public boolean life_check(CommandSender sender, String[] args) {
        if (sender instanceof Player){ //Checks that command was run by a player
            if (!sender.hasPermission("cwd.check.self")){
                sender.sendMessage(RED + "You do not have permission.");
                return true;
            }
            String playerName = sender.getName();
            String time = this.lifeTime(playerName, args[1]);
            sender.sendMessage(AQUA + "Your " + args[1] + " life length: " + time);
            return true;
        } else { //The command was run via command block or console
            sender.sendMessage(RED + "You must define a player to use this command from the console.");
            return true;
        }
    }

    /*
     * Handles the check other life length command. Requires permission cwd.check.other
     * Results: Sender is returned another player's life length in mm:ss based on the given args.
     */
     public boolean life_check_other(CommandSender sender, String[] args) {
         if (sender instanceof Player){
            if (!sender.hasPermission("cwd.check.other")){
                sender.sendMessage(RED + "You do not have permission.");
                return true;
            }
        }
         // Non-player senders skip the permission check above and reach this lookup directly.
         String playerName = args[2];
         String time = this.lifeTime(playerName, args[1]);
         sender.sendMessage(AQUA + playerName + "'s " + args[1] + " life length: " + time);
         return true;
    }
    
    /*
     * Resets personal deaths for a given player. Permissions are checked by command handler
     * Results death will be cleaned for given player.
     */
    public void deathResetPersonal(String playerName) {
        int deaths = getConfig().getInt(playerName + ".personal_deaths");//Gets How many personal deaths they have
        // The config is saved whether or not anything changed.
        if (deaths != 0){ //Only reset if they have deaths
            getConfig().set(playerName + ".personal_deaths", 0); //Resets Deaths   
        }
        saveConfig();
    }

    /*
     * Resets total deaths for a given player. Permissions are checked by command handler.
     * Results: Will reset player's total, logins, average deaths, and total life length.
     */
    public void deathResetTotal(String playerName) {
        int deaths = getConfig().getInt(playerName + ".total_deaths");//Gets How many total deaths they have
        // Logins, average deaths and total life length are cleared together, so the per-login
        // average starts again with the new count. Session deaths, personal deaths and the last,
        // longest, shortest and average life lengths are left unchanged.
        if (deaths != 0){ //Only reset if they have deaths
            getConfig().set(playerName + ".total_deaths", 0); //Resets Deaths
            getConfig().set(playerName + ".logins", 0); //Reset Logins
            getConfig().set(playerName + ".average_deaths", 0); //Reset average deaths
            getConfig().set(playerName + ".total_life_length", 0); //Reset total life length
        }
        saveConfig();
    }

    /*
     * Returns the players death totals based on the given type with the name given
     */
    public double deathCheck(String playerName, String option) {
        // An unrecognised option returns 0. Only "average" is stored as a fraction; the other
        // options are whole counts widened to double.
        double deaths = 0;
        if (option.equalsIgnoreCase("total")){
            deaths = getConfig().getInt(playerName + ".total_deaths");
        }
        if (option.equalsIgnoreCase("session")){
            deaths = getConfig().getInt(playerName + ".session_deaths");
        }
        if (option.equalsIgnoreCase("personal")){
            deaths = getConfig().getInt(playerName + ".personal_deaths");
        }
        if (option.equalsIgnoreCase("average")){
            deaths = getConfig().getDouble(playerName + ".average_deaths");
        }
        return deaths;
    }

    /*
     * Get the requested life length for the given player name, based on the given type, and format it for output
     */
    public String lifeTime(String playerName, String option) {
        int life = 0;
        // "current" reads the live tick counter of the named online player instead of stored data.
        // A name that is not online gives "not online". All other options go through lifeCheck().
        if (option.equalsIgnoreCase("current")){
            Entity ePlayer = getServer().getPlayer(playerName);
            if (ePlayer == null){ //Offline or misspelled name
                return "not online";
            }
            life = ePlayer.getTicksLived() / 20;
        } else {
            life = lifeCheck(playerName, option);
        }
        return this.time(life);
    }

    /*
     * Gets the requested life length, last, longest, shortest, average, total, based on the given type for the given name
     */
    public int lifeCheck(String playerName, String option) {
        // An unrecognised option returns 0 seconds, which time() shows as "0:00".
        int life = 0;
        if (option.equalsIgnoreCase("total")){
            life = getConfig().getInt(playerName + ".total_life_length");
        }
        if (option.equalsIgnoreCase("last")){
            life = getConfig().getInt(playerName + ".last_life_length");
        }
        if (option.equalsIgnoreCase("average")){
            life = getConfig().getInt(playerName + ".average_life_length");
        }
        if (option.equalsIgnoreCase("longest")){
            life = getConfig().getInt(playerName + ".longest_life_length");
        }
        if (option.equalsIgnoreCase("shortest")){
            life = getConfig().getInt(playerName + ".shortest_life_length");
        }
        return life;
    }
    
    /*
     * Converts seconds into mm:ss format
     */
    public String time(int totalSeconds){
        // Minutes are not wrapped into hours. For example, 3725 seconds gives "62:05".
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String time = "";
        // Pads seconds to two digits, so 125 seconds gives "2:05" rather than "2:5".
        if (seconds < 10){
            time = minutes + ":0" + seconds;
        } else {
            time = minutes + ":" + seconds;
        }
        return time;
    }
}

// Stand-in for the game server that hosts a Bukkit plug-in. It is no game: players, the passing
// of time and deaths are lines typed on standard input. It loads the plug-in jar, fires the
// plug-in's events and dispatches its commands, and prints what players and the console are told.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server, PluginManager {
    private final File dir;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Sender console = new Sender("console");
    private JavaPlugin plugin;
    private Map<String, Map<String, Object>> commands;
    private Map<String, Map<String, Object>> permissions;

    // dir: the working directory, which holds plugins/<name>/
    public StubServer(File dir, PrintStream out){
        this.dir = dir;
        this.out = out;
        // The plug-in's log lines go to the same output as the messages
        for (Handler handler : logger.getHandlers()){
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler(){
            public void publish(LogRecord record){
                out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            public void flush(){
            }

            public void close(){
            }
        });
    }

    // java -jar bukkit-stub.jar <plug-in jar or classes folder>
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."), System.out);
        server.load(new File(args[0]));
        server.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    // Loads the plug-in as a server does: plugin.yml, its main class, then onEnable
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yaml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()){
            yaml = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) yaml.get("commands");
        permissions = (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of());
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        plugin = (JavaPlugin) loader.loadClass((String) yaml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(dir, "plugins/" + description.getName()));
        plugin.onEnable();
    }

    // One action a line, until "stop" or the end of the input; then onDisable
    public void run(BufferedReader in) throws Exception {
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()){
            try {
                handle(line.trim());
            } catch (Exception e){
                out.println("Error: " + e.getMessage());
            }
        }
        plugin.onDisable();
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" ");
        if (words[0].endsWith(":")){
            String name = words[0].substring(0, words[0].length() - 1);
            dispatch(name.equals("console") ? console : online(name), Arrays.copyOfRange(words, 1, words.length));
            return;
        }
        switch (words[0]){
            case "login":
                StubPlayer player = new StubPlayer(words[1]);
                players.put(player.name, player);
                fire(new PlayerLoginEvent(player));
                break;
            case "wait":
                for (StubPlayer each : players.values()){
                    each.ticks += 20 * Integer.parseInt(words[1]);
                }
                break;
            case "die":
                fire(new EntityDeathEvent(online(words[1])));
                break;
            case "quit":
                fire(new PlayerQuitEvent(online(words[1])));
                players.remove(words[1]);
                break;
            case "op":
                ops.add(words[1]);
                break;
            default:
                out.println("Unknown action: " + line);
        }
    }

    private StubPlayer online(String name){
        StubPlayer player = players.get(name);
        if (player == null){
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    // Runs a command as a server does: onCommand, and the usage from plugin.yml when it returns false
    private void dispatch(CommandSender sender, String[] words){
        Map<String, Object> command = commands.get(words[0]);
        if (command == null){
            sender.sendMessage("Unknown command");
            return;
        }
        try {
            if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))){
                sender.sendMessage(String.valueOf(command.get("usage")));
            }
        } catch (RuntimeException e){
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            out.println("[SEVERE] " + e);
        }
    }

    // Calls each @EventHandler method that takes this kind of event
    public void fire(Object event) throws Exception {
        for (Listener listener : listeners){
            for (Method method : listener.getClass().getMethods()){
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)){
                    method.invoke(listener, event);
                }
            }
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin){
        listeners.add(listener);
    }

    public PluginManager getPluginManager(){
        return this;
    }

    public Player getPlayer(String name){
        return players.get(name);
    }

    // The console, and the base of a player: what it is sent is printed with its name
    class Sender implements CommandSender {
        final String name;

        Sender(String name){
            this.name = name;
        }

        public String getName(){
            return name;
        }

        public void sendMessage(String message){
            out.println("[to " + name + "] " + message);
        }

        // The console has every permission
        public boolean hasPermission(String permission){
            return true;
        }
    }

    class StubPlayer extends Sender implements Player {
        int ticks;

        StubPlayer(String name){
            super(name);
        }

        public int getTicksLived(){
            return ticks;
        }

        public void setTicksLived(int ticks){
            this.ticks = ticks;
        }

        // plugin.yml's default: true for everyone, else ops only; a missing permission counts as op
        public boolean hasPermission(String permission){
            Object value = permissions.getOrDefault(permission, Map.of()).get("default");
            return ops.contains(name) || Boolean.TRUE.equals(value);
        }
    }
}

/*
 * Runs the CWDeath plug-in inside StubServer and checks its behaviour from the outside. Each test
 * types scripted lines (logins, waits, deaths, quits, ops and commands) and reads back two things:
 * the chat and log text collected in one buffer, and the per-player statistics that config.yml
 * holds after the server stops. The checks cover death and life-length counting, the deaths, life
 * and cwd commands with their permission rules, and the config version check.
 */
package me.SeltaBex.CWDeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import stubs.StubServer;

/**
 * Each test starts the stand-in server on the built plug-in in a fresh folder, types lines into
 * it as a user would, and reads what players and the console were told and what config.yml holds.
 */
class CWDeathTest {

    /**
     * JUnit gives each test a new empty folder, so no config.yml carries over from another test.
     */
    @TempDir
    File dir;
    /**
     * Collects everything that StubServer prints, including the plug-in's log lines; it is never
     * cleared, so a second run in one test still holds the first run's text.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StubServer server;

    void start() throws Exception {
        // The PrintStream flushes on each println, so the buffer is complete when it is read.
        server = new StubServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Loads plugin.yml and the classes from the build output, so the plug-in must be compiled
        // before the tests run; load also calls onEnable.
        server.load(new File("target/classes"));
    }

    // Types the lines, then stops the server; gives all that it printed
    String run(String... lines) throws Exception {
        // Starts the server only if a test has not already done so, so a test can call start()
        // first and fire events before typing any lines.
        if (server == null){
            start();
        }
        // At the end of the lines, run calls onDisable.
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    File config(){
        return new File(dir, "plugins/CWDeath/config.yml");
    }

    // A player's statistic as config.yml holds it
    Object stat(String player, String key) throws Exception {
        try (FileReader in = new FileReader(config())){
            // SnakeYAML reads whole numbers as Integer and decimals as Double, which is why some
            // checks expect 3 and others 2.0.
            Map<String, Map<String, Object>> yaml = new Yaml().load(in);
            return yaml.get(player).get(key);
        }
    }

    void told(String output, String who, String message){
        // Matches the "[to name] message" form that StubServer prints; a message containing "\n[to
        // name] " checks two lines that were sent one right after the other.
        assertTrue(output.contains("[to " + who + "] " + message), who + " told " + message + " in:\n" + output);
    }

    @Test
    void enableAndDisable() throws Exception {
        // With no lines, the server is enabled and then disabled at once.
        String output = run();
        assertFalse(output.contains("Config version does not match"), output);
        assertTrue(output.contains("CWDeath 1.0 by [SeltaBex] disabled."), output);
        assertEquals("1.0", new Yaml().<Map<String, Object>>load(Files.readString(config().toPath())).get("config_version"));

        // Writes an older version into the same folder, and setting server to null makes the next
        // run start a new server on it.
        Files.writeString(config().toPath(), "config_version: '0.9'\nAlice:\n  total_deaths: 3\n");
        server = null;
        output = run();
        assertTrue(output.contains("[WARNING] [CWDeath] Config version does not match plugin version."), output);
        // The warning does not stop the old statistics from being read and kept.
        assertEquals(3, stat("Alice", "total_deaths"));
    }

    @Test
    void deathsCountAndLifeLengths() throws Exception {
        start();
        // A non-player entity's death is not counted
        server.fire(new EntityDeathEvent(new Entity(){
            public int getTicksLived(){
                return 100;
            }

            public void setTicksLived(int ticks){
            }
        }));
        // A wait of 125 seconds adds 2500 ticks, shown as 2:05; the second life is shown as 0:30,
        // not 2:35, so the count restarts after a death.
        String output = run("login Alice", "wait 125", "die Alice", "wait 30", "die Alice");
        told(output, "Alice", ChatColor.AQUA + "Your life lasted 2:05\n[to Alice] " + ChatColor.AQUA + "That was your longest life length!");
        told(output, "Alice", ChatColor.AQUA + "Your life lasted 0:30\n[to Alice] " + ChatColor.AQUA + "That was your shortest life length!");
        // Splitting on the phrase yields one more piece than the number of times it appears, so
        // this proves the 30-second life was not announced as a new longest.
        assertEquals(1, output.split("longest life").length - 1, output);
        // The total of 155 is 125 + 30, and the average of 77 is 155 / 2 rounded down.
        Map<String, Object> expected = Map.of("total_deaths", 2, "session_deaths", 2, "personal_deaths", 2,
                "last_life_length", 30, "total_life_length", 155, "longest_life_length", 125,
                "shortest_life_length", 30, "average_life_length", 77);
        for (Map.Entry<String, Object> each : expected.entrySet()){
            assertEquals(each.getValue(), stat("Alice", each.getKey()), each.getKey());
        }
    }

    @Test
    void loginClearsSessionAndQuitCountsLogins() throws Exception {
        run("login Alice", "die Alice", "die Alice", "quit Alice",
                "login Alice", "die Alice", "die Alice", "die Alice", "quit Alice");
        // Logging in again sets session deaths back to 0, so only the 3 deaths of the second
        // session remain.
        assertEquals(3, stat("Alice", "session_deaths"));
        assertEquals(2.0, stat("Alice", "logins"));
        // 5 deaths over 2 logins gives 2.5.
        assertEquals(2.5, stat("Alice", "average_deaths"));
    }

    @Test
    void deathsCheckSelf() throws Exception {
        // The average stays at 1.0, from 1 death over 1 login at the only quit, even though the
        // total later reaches 3; kills has no stored value and reads as 0.0.
        String output = run("login Alice", "die Alice", "quit Alice", "login Alice", "die Alice", "die Alice",
                "Alice: deaths check total", "Alice: deaths check session", "Alice: deaths check personal",
                "Alice: deaths check average", "Alice: deaths check kills", "console: deaths check total");
        told(output, "Alice", ChatColor.AQUA + "Your total deaths: 3.0");
        told(output, "Alice", ChatColor.AQUA + "Your session deaths: 2.0");
        told(output, "Alice", ChatColor.AQUA + "Your personal deaths: 3.0");
        told(output, "Alice", ChatColor.AQUA + "Your average deaths: 1.0");
        told(output, "Alice", ChatColor.AQUA + "Your kills deaths: 0.0");
        told(output, "console", ChatColor.RED + "You must define a player to use this command from the console.");
    }

    @Test
    void deathsCheckOther() throws Exception {
        // Bob, who is not an op, may check another player, and so may the console.
        String output = run("login Alice", "die Alice", "login Bob",
                "Bob: deaths check total Alice", "console: deaths check session Alice");
        told(output, "Bob", ChatColor.AQUA + "Alice's total deaths: 1.0");
        told(output, "console", ChatColor.AQUA + "Alice's session deaths: 1.0");
    }

    @Test
    void deathsResetSelf() throws Exception {
        // Resetting one's own personal count needs no op, but resetting one's own total does until
        // the op line.
        String output = run("login Alice", "wait 10", "die Alice", "quit Alice", "login Alice",
                "Alice: deaths reset personal", "Alice: deaths reset total", "op Alice", "Alice: deaths reset total");
        told(output, "Alice", ChatColor.AQUA + "Your personal deaths have been reset.");
        told(output, "Alice", ChatColor.RED + "You do not have permission.\n[to Alice] " + ChatColor.AQUA + "Your total deaths have been reset.");
        for (String key : new String[]{"personal_deaths", "total_deaths", "logins", "average_deaths", "total_life_length"}){
            assertEquals(0, stat("Alice", key), key);
        }
        // The last life length of 10 seconds survives the resets.
        assertEquals(10, stat("Alice", "last_life_length"));
    }

    @Test
    void deathsResetOther() throws Exception {
        // Resetting another player's total is denied to Bob until he is an op; the console is
        // always allowed.
        String output = run("login Alice", "die Alice", "login Bob", "Bob: deaths reset total Alice",
                "op Bob", "Bob: deaths reset total Alice", "console: deaths reset personal Alice");
        told(output, "Bob", ChatColor.RED + "You do not have permission.\n[to Bob] " + ChatColor.AQUA + "Alice's total deaths have been reset.");
        told(output, "console", ChatColor.AQUA + "Alice's personal deaths have been reset.");
        assertEquals(0, stat("Alice", "total_deaths"));
        assertEquals(0, stat("Alice", "personal_deaths"));
    }

    @Test
    void lifeCheckSelf() throws Exception {
        // Lives of 125, 30 and 70 seconds give a total of 225 (3:45) and an average of 75 (1:15);
        // the current life is 61 seconds (1:01) after the last death.
        String output = run("login Alice", "wait 125", "die Alice", "wait 30", "die Alice", "wait 70", "die Alice", "wait 61",
                "Alice: life check last", "Alice: life check longest", "Alice: life check shortest",
                "Alice: life check average", "Alice: life check total", "Alice: life check current");
        told(output, "Alice", ChatColor.AQUA + "Your last life length: 1:10");
        told(output, "Alice", ChatColor.AQUA + "Your longest life length: 2:05");
        told(output, "Alice", ChatColor.AQUA + "Your shortest life length: 0:30");
        told(output, "Alice", ChatColor.AQUA + "Your average life length: 1:15");
        told(output, "Alice", ChatColor.AQUA + "Your total life length: 3:45");
        told(output, "Alice", ChatColor.AQUA + "Your current life length: 1:01");
    }

    @Test
    void lifeCheckOther() throws Exception {
        // Carol never logged in, so her current life length reads as not online.
        String output = run("login Alice", "wait 125", "die Alice", "wait 42", "login Bob",
                "Bob: life check last Alice", "console: life check current Alice",
                "console: life check current Carol");
        told(output, "Bob", ChatColor.AQUA + "Alice's last life length: 2:05");
        told(output, "console", ChatColor.AQUA + "Alice's current life length: 0:42");
        told(output, "console", ChatColor.AQUA + "Carol's current life length: not online");
    }

    @Test
    void resetAll() throws Exception {
        // Alice is denied the first time; the console's reset and then her own reset after op each
        // erase the counts.
        String output = run("login Alice", "die Alice", "Alice: cwd resetall", "console: cwd resetall",
                "die Alice", "op Alice", "Alice: cwd resetall", "die Alice");
        told(output, "Alice", ChatColor.RED + "You do not have permission.");
        told(output, "console", ChatColor.AQUA + "All death counts erased!");
        told(output, "Alice", ChatColor.AQUA + "All death counts erased!");
        // Only the death after the last reset is left
        assertEquals(1, stat("Alice", "total_deaths"));
        // After the reset, config_version is still the first entry in the file.
        assertTrue(Files.readString(config().toPath()).startsWith("config_version: '1.0'"));
    }

    @Test
    void wrongInput() throws Exception {
        // Covers a missing subcommand, one argument too many, and a subcommand with no action
        // behind it.
        String output = run("console: deaths", "console: cwd resetall now", "console: life reset");
        told(output, "console", ChatColor.RED + "Not enough arguments!\n[to console] /deaths check");
        told(output, "console", ChatColor.RED + "Incorrect number of arguments\n[to console] /cwd resetall");
        told(output, "console", "This hasn't been implemented yet.");
    }
}

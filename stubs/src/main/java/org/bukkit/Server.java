// Stand-in for the game server: loads one plug-in jar, runs the main thread and reads console
// lines, some of which stand in for what players and mobs do in game.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server implements PluginManager, BukkitScheduler {

    private static final double MAX_HEALTH = 20.0D;
    private static final long TICK_NANOS = 50_000_000L;

    private final File pluginPath;
    private final File workDir;
    private final PrintStream out;
    private final CommandSender console;
    private final List<Player> players = new ArrayList<>();
    private final Map<String, LivingEntity> mobs = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    /** Main-thread tasks in the order they were added; any thread may add under its lock. */
    private final List<Task> tasks = new ArrayList<>();
    private JavaPlugin plugin;
    private LivingEntity attacker;
    /** Written by the main thread only. */
    private volatile long tick;
    private int spawned;
    private boolean running = true;

    private record Registered(Listener listener, Method method, EventHandler info) {
    }

    private record Task(long due, Runnable run) {
    }

    public Server(File pluginPath, File workDir, PrintStream out) {
        this.pluginPath = pluginPath;
        this.workDir = workDir;
        this.out = out;
        this.console = out::println;
    }

    /** Takes the plug-in jar's path; standard input is the console, and its end stops the server. */
    public static void main(String[] args) {
        Server server = new Server(new File(args[0]), new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
            while (in.hasNextLine()) {
                server.command(in.nextLine());
            }
            server.command("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /** Queues a console line for the main thread; any thread may call it. */
    public void command(String line) {
        runTask(null, () -> dispatch(line));
    }

    /** The main thread: enables the plug-in, then runs the due tasks once a tick until stop. */
    public void run() {
        Bukkit.setServer(this);
        try {
            enable();
        } catch (Exception ex) {
            ex.printStackTrace(out);
            return;
        }
        while (running) {
            List<Runnable> due = new ArrayList<>();
            synchronized (tasks) {
                tasks.removeIf(task -> task.due() <= tick && due.add(task.run()));
            }
            due.forEach(Runnable::run);
            tick++;
            LockSupport.parkNanos(TICK_NANOS);
        }
        disablePlugin(plugin);
    }

    @SuppressWarnings("unchecked")
    private void enable() throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(Objects.requireNonNull(in, "No plugin.yml in " + pluginPath));
        }
        String name = (String) yml.get("name");
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, new PluginCommand()));
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(String.valueOf(yml.get("version"))),
                new File(workDir, "plugins/" + name), logger);
        plugin.onEnable();
    }

    private void dispatch(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> running = false;
                case "join" -> join(new Player(words[1], words.length > 2 && "op".equals(words[2])));
                case "quit" -> quit(player(words[1]));
                case "gamemode" -> {
                    player(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
                    out.println(words[2] + " is now in " + words[1]);
                }
                case "spawn" -> spawn(EntityType.valueOf(words[1].toUpperCase(Locale.ROOT)),
                        words.length > 2 ? line.trim().split(" +", 3)[2] : null);
                case "hit" -> hit(entity(words[1]), entity(words[2]));
                case "tab" -> tab(line.substring(line.indexOf("tab ") + 4).split(" ", -1));
                default -> {
                    PluginCommand command = pluginCommand(words[0]);
                    command.getExecutor().onCommand(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                }
            }
        } catch (RuntimeException ex) {
            out.println("Could not run '" + line + "': " + ex);
        }
    }

    private void join(Player player) {
        players.add(player);
        out.println(player.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        players.remove(player);
        player.setOnline(false);
        out.println(player.getName() + " left the game");
    }

    private void spawn(EntityType type, String customName) {
        String id = type.name().toLowerCase(Locale.ROOT) + "#" + ++spawned;
        mobs.put(id, new LivingEntity(id, UUID.randomUUID(), type, customName));
        out.println("Spawned " + type + (customName == null ? "" : " named " + customName) + ": hit it as " + id);
    }

    private void hit(LivingEntity damager, LivingEntity target) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target);
        attacker = damager;
        callEvent(event);
        if (!event.isCancelled() && !target.isDead()) {
            target.setHealth(target.getHealth() - 1);
        }
        attacker = null;
        out.println(target.getName() + " has " + target.getHealth() + " health");
    }

    /** Called once when an entity's health reaches 0. A player respawns on the next tick. */
    public void die(LivingEntity entity) {
        if (entity instanceof Player player) {
            String message = player.getName() + (attacker == null ? " died" : " was slain by " + attacker.getName());
            PlayerDeathEvent event = new PlayerDeathEvent(player, message);
            callEvent(event);
            if (event.getDeathMessage() != null) {
                broadcastMessage(event.getDeathMessage());
            }
            runTask(null, () -> {
                player.setHealth(MAX_HEALTH);
                out.println(player.getName() + " respawned");
            });
        } else {
            callEvent(new EntityDeathEvent(entity));
            mobs.values().remove(entity);
            out.println(entity.getName() + " died");
        }
    }

    private void tab(String[] words) {
        PluginCommand command = pluginCommand(words[0]);
        out.println("Completions: " + command.getTabCompleter()
                .onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private PluginCommand pluginCommand(String label) {
        return Objects.requireNonNull(plugin == null ? null : commands.get(label), "Unknown command " + label);
    }

    private Player player(String name) {
        return Objects.requireNonNull(getPlayerExact(name), "No online player named " + name);
    }

    private LivingEntity entity(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : Objects.requireNonNull(mobs.get(name), "No player or mob named " + name);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * A fixed string in this stub; a real server reports its own version text.
     */
    public String getVersion() {
        return "stand-in server";
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    /** Like the real server, the name is matched ignoring case. */
    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Sends to every player and the console, whereas Bukkit delivers only to holders of the
     * bukkit.broadcast.user permission.
     */
    public int broadcastMessage(String message) {
        players.forEach(player -> player.sendMessage(message));
        out.println(message);
        return players.size();
    }

    /**
     * The owner is ignored and may be null here; Bukkit's registerEvents throws when the plug-in
     * is not enabled.
     */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null) {
                // As on the real server, a listener class need not be public.
                method.setAccessible(true);
                handlers.add(new Registered(listener, method, info));
            }
        }
        // The sort is stable, so handlers of one priority keep the order they were registered in.
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /**
     * Only onDisable runs here; Bukkit's disablePlugin also cancels the plug-in's tasks and
     * unregisters its listeners, which this stub keeps.
     */
    @Override
    public void disablePlugin(Plugin target) {
        if (target != null && target == plugin) {
            plugin = null;
            target.onDisable();
        }
    }

    /** A handler gets every event of its parameter's type or a subtype, in priority order. */
    @Override
    public void callEvent(Event event) {
        for (Registered handler : handlers) {
            boolean skipped = !handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled();
            if (!skipped) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException ex) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method().getName() + ": " + ex.getCause());
                }
            }
        }
    }

    /**
     * The owner is ignored and nothing is returned; Bukkit's scheduler rejects a null or disabled
     * plug-in and returns a BukkitTask.
     */
    @Override
    public void runTask(Plugin owner, Runnable task) {
        runTaskLater(owner, task, 0L);
    }

    @Override
    public void runTaskLater(Plugin owner, Runnable task, long delay) {
        synchronized (tasks) {
            tasks.add(new Task(tick + delay, task));
        }
    }
}

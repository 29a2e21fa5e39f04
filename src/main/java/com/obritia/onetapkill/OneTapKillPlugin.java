/*
 * Lets chosen players kill a living entity they hit directly by setting its health to zero, within
 * game-mode rules read from config, and replaces player death messages for those kills with a
 * configurable broadcast. Two UUID sets, one-tap players and immune players, live in memory. They
 * are read from players.yml on enable and reload, and written back after each toggle or immune
 * command and on disable. The damage handler records who killed whom in a pending map keyed by
 * victim, and the player-death handlers use that record to clear the vanilla message and broadcast
 * their own. A handled set, cleared two ticks later, keeps repeat death events for the same victim
 * silent, while update checks run asynchronously and return to the server thread before logging or
 * messaging.
 */
package com.obritia.onetapkill;

import com.obritia.onetapkill.utils.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as plugin, event listener, command executor and tab completer, so onEnable
 * registers this same object in all three roles.
 */
public final class OneTapKillPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Chat prefix for command replies and update notices; it ends with RESET so the colour placed
     * after it applies on its own.
     */
    private static final String PREFIX = ChatColor.DARK_GRAY + "[" + ChatColor.RED + "1tk" + ChatColor.DARK_GRAY + "] " + ChatColor.RESET;
    private static final String PLAYERS_FILE_NAME = "players.yml";
    /**
     * Keys in players.yml; each holds a list of UUID strings.
     */
    private static final String ENABLED_PLAYERS_KEY = "enabled-players";
    private static final String IMMUNE_PLAYERS_KEY = "immune-players";
    private static final String UPDATE_URL = "https://www.onetap-updates.example/versions/1tapkill.txt";

    /**
     * UUIDs of players whose direct hits kill outright; stored in players.yml so membership
     * survives restarts.
     */
    private final Set<UUID> enabledPlayers = new HashSet<>();
    /**
     * UUIDs of players that one-tap hits never kill; canOneTap checks this before any game-mode
     * rule.
     */
    private final Set<UUID> immunePlayers = new HashSet<>();
    /**
     * Kills recorded by the damage handler and waiting for the victim's death event; onPlayerDeath
     * removes an entry when it announces it, and onEntityDeath removes entries for non-player
     * victims.
     */
    private final Map<UUID, OneTapDeath> oneTapDeaths = new HashMap<>();
    /**
     * Victims whose one-tap death was already announced; each is kept for two ticks so further
     * PlayerDeathEvents for the same victim are silenced instead of announced again.
     */
    private final Set<UUID> oneTapDeathsHandled = new HashSet<>();

    /**
     * Set by loadPlayersFile; both stay null until it runs, so it must come before any load or
     * save of the sets.
     */
    private File playersFile;
    private YamlConfiguration playersConfig;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml if absent, then merges any missing default keys into the
        // existing file and saves it.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        // The players file must be opened before the two sets are read from it.
        loadPlayersFile();
        loadEnabledPlayers();
        loadImmunePlayers();

        // Without the command entry the plugin cannot work, so it disables itself before
        // registering anything.
        if (getCommand("1tk") == null) {
            getLogger().severe("Command /1tk is missing from plugin.yml. Disabling plugin.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        getCommand("1tk").setExecutor(this);
        getCommand("1tk").setTabCompleter(this);
        getServer().getPluginManager().registerEvents(this, this);

        // Runs after loading, so the logged counts match the stored sets.
        logStartupStatus();
        getLogger().info("1tk v" + getDescription().getVersion() + " has been enabled!");
        // No player is passed, so the result only reaches the console.
        checkForUpdates(false, null);
    }

    @Override
    public void onDisable() {
        saveEnabledPlayers();
        saveImmunePlayers();
        getLogger().info("1tk has been disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Subcommands match case-insensitively and by exact argument count, so "toggle Name"
        // without a value falls through to the usage text. Every path returns true, so Bukkit
        // never prints the plugin.yml usage line itself.
        if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
            reloadPluginData();
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Configuration and player data reloaded.");
            return true;
        }

        if (args.length == 1 && "status".equalsIgnoreCase(args[0])) {
            sendStatus(sender);
            return true;
        }

        if (args.length == 3 && "toggle".equalsIgnoreCase(args[0])) {
            return handleToggleCommand(sender, args[1], args[2]);
        }

        if (args.length == 3 && "immune".equalsIgnoreCase(args[0])) {
            return handleImmuneCommand(sender, label, args);
        }

        sendUsage(sender, label);
        return true;
    }

    private boolean handleToggleCommand(CommandSender sender, String targetName, String value) {
        // The value is checked before the target, so a bad value is reported even when the name is
        // also wrong.
        Boolean enabled = parseBoolean(value);
        if (enabled == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "The value must be true or false.");
            return true;
        }

        // "*" changes only players online now; offline players keep their stored state.
        if ("*".equals(targetName)) {
            setAllOnlinePlayers(enabled);
            // Saved right away, so the change reaches disk without waiting for onDisable.
            saveEnabledPlayers();
            sender.sendMessage(PREFIX + ChatColor.GREEN + "One-tap kill " + stateText(enabled)
                    + " for all online players.");
            return true;
        }

        // Only the full name of an online player is accepted; offline players cannot be named.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "That player is not online.");
            return true;
        }

        setEnabled(target.getUniqueId(), enabled);
        saveEnabledPlayers();
        sender.sendMessage(PREFIX + ChatColor.GREEN + "One-tap kill " + stateText(enabled)
                + " for " + target.getName() + ".");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: subcommands matching what is typed so far, e.g. "r" gives reload.
        if (args.length == 1) {
            return filterPrefix(Arrays.asList("toggle", "immune", "reload", "status"), args[0]);
        }

        // Second argument of toggle or immune: "*" plus every online player name, filtered by
        // prefix.
        if (args.length == 2 && ("toggle".equalsIgnoreCase(args[0]) || "immune".equalsIgnoreCase(args[0]))) {
            List<String> suggestions = new ArrayList<>();
            suggestions.add("*");
            for (Player player : Bukkit.getOnlinePlayers()) {
                suggestions.add(player.getName());
            }
            return filterPrefix(suggestions, args[1]);
        }

        if (args.length == 2 && !"toggle".equalsIgnoreCase(args[0]) && !"immune".equalsIgnoreCase(args[0])) {
            return filterPrefix(Arrays.asList("true", "false"), args[1]);
        }

        // Third argument of toggle or immune: the boolean value.
        if (args.length == 3 && ("toggle".equalsIgnoreCase(args[0]) || "immune".equalsIgnoreCase(args[0]))) {
            return filterPrefix(Arrays.asList("true", "false"), args[2]);
        }

        // Any other argument position gets no suggestions.
        return Collections.emptyList();
    }

    /**
     * Runs at HIGH and ignores events already cancelled, so a hit cancelled by an earlier listener
     * never one-taps.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only a Player as the direct damager counts; for a shot the damager is the projectile, so
        // ranged hits do not one-tap.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }

        Player damager = (Player) event.getDamager();
        if (!enabledPlayers.contains(damager.getUniqueId())) {
            return;
        }

        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }

        LivingEntity target = (LivingEntity) event.getEntity();
        if (!canOneTap(damager, target)) {
            return;
        }

        // The record is stored before the health change so the death handlers can find it even if
        // the death event fires inside setHealth.
        UUID targetId = target.getUniqueId();
        oneTapDeaths.put(targetId, OneTapDeath.from(damager, target));
        // The event is left uncancelled; the kill comes from this health change, not from the
        // event's damage value.
        target.setHealth(0.0D);
    }

    /**
     * Clears the vanilla message for any one-tap victim, pending or recently handled, at HIGHEST
     * so that listeners at lower priorities have already run.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeathSuppress(PlayerDeathEvent event) {
        UUID victimId = event.getEntity().getUniqueId();
        if (!oneTapDeaths.containsKey(victimId) && !oneTapDeathsHandled.contains(victimId)) {
            return;
        }

        suppressDeathMessage(event);
    }

    /**
     * Announces each pending record only once: the first death event removes it, marks the victim
     * handled and broadcasts, while a repeat event within the cleanup window only has its message
     * cleared.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        UUID victimId = event.getEntity().getUniqueId();
        OneTapDeath death = oneTapDeaths.get(victimId);
        // No pending record: a recently handled victim still gets its message cleared, and any
        // other death is left alone.
        if (death == null) {
            if (oneTapDeathsHandled.contains(victimId)) {
                suppressDeathMessage(event);
            }
            return;
        }

        // add returns false when this victim was already announced, so a second event does not
        // broadcast twice.
        if (!oneTapDeathsHandled.add(victimId)) {
            suppressDeathMessage(event);
            return;
        }

        oneTapDeaths.remove(victimId);
        // Cleared again here because HIGHEST listeners that ran after onPlayerDeathSuppress could
        // have set the message again.
        suppressDeathMessage(event);

        // With death messages off the kill is silent: the vanilla text is cleared and nothing is
        // broadcast.
        if (!getConfig().getBoolean("death-messages.enabled", true)) {
            scheduleOneTapHandledCleanup(victimId);
            return;
        }

        String message = formatPlayerDeathMessage(death);
        // A template that is blank after substitution sends nothing, so setting it to an empty
        // string turns the broadcast off.
        if (!message.trim().isEmpty()) {
            Bukkit.broadcastMessage(message);
        }
        scheduleOneTapHandledCleanup(victimId);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        // Players are skipped because PlayerDeathEvent is also an EntityDeathEvent, and removing a
        // player's record here could beat onPlayerDeath at the same priority. Mob kills get no
        // broadcast; their record is simply dropped.
        if (event.getEntity() instanceof Player) {
            return;
        }

        UUID victimId = event.getEntity().getUniqueId();
        oneTapDeaths.remove(victimId);
        oneTapDeathsHandled.remove(victimId);
    }

    private void scheduleOneTapHandledCleanup(UUID victimId) {
        // Two ticks later the handled mark is removed, so the next one-tap death of that player is
        // announced normally.
        Bukkit.getScheduler().runTaskLater(this, () -> oneTapDeathsHandled.remove(victimId), 2L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Ops hear about updates on join unless updates.notify-ops-on-join is false;
        // checkForUpdates also returns early when updates.enabled is false.
        if (player.isOp() && getConfig().getBoolean("updates.notify-ops-on-join", true)) {
            checkForUpdates(true, player);
        }
    }

    private void loadEnabledPlayers() {
        // Cleared first, so a reload drops UUIDs removed from the file instead of merging them.
        enabledPlayers.clear();
        loadUuidSet(ENABLED_PLAYERS_KEY, enabledPlayers);
    }

    private void saveEnabledPlayers() {
        saveUuidSet(ENABLED_PLAYERS_KEY, enabledPlayers);
    }

    private void loadImmunePlayers() {
        immunePlayers.clear();
        loadUuidSet(IMMUNE_PLAYERS_KEY, immunePlayers);
    }

    private void saveImmunePlayers() {
        saveUuidSet(IMMUNE_PLAYERS_KEY, immunePlayers);
    }

    private void loadPlayersFile() {
        // A failed mkdirs is only logged; loading continues.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create plugin data folder: " + getDataFolder().getPath());
        }

        playersFile = new File(getDataFolder(), PLAYERS_FILE_NAME);
        // A missing file loads as an empty configuration, so the first start needs no special
        // case.
        playersConfig = YamlConfiguration.loadConfiguration(playersFile);

        // Absent keys get empty lists and the file is saved, so after the first start it exists
        // with both keys.
        if (!playersConfig.contains(ENABLED_PLAYERS_KEY)) {
            playersConfig.set(ENABLED_PLAYERS_KEY, new ArrayList<String>());
        }
        if (!playersConfig.contains(IMMUNE_PLAYERS_KEY)) {
            playersConfig.set(IMMUNE_PLAYERS_KEY, new ArrayList<String>());
        }
        savePlayersFile();
    }

    /**
     * Same steps and order as onEnable, without registration. The sets are replaced with what is
     * on disk, which already holds every command change because each command saves immediately,
     * and hand edits to players.yml are picked up.
     */
    private void reloadPluginData() {
        reloadConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        loadPlayersFile();
        loadEnabledPlayers();
        loadImmunePlayers();
    }

    /**
     * Adds every parseable UUID string under key to target; malformed entries are logged and
     * skipped, so one bad line does not block the rest, and duplicates collapse in the set.
     */
    private void loadUuidSet(String key, Set<UUID> target) {
        for (String rawUuid : playersConfig.getStringList(key)) {
            try {
                target.add(UUID.fromString(rawUuid));
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Ignoring invalid UUID in " + PLAYERS_FILE_NAME + " under "
                        + key + ": " + rawUuid);
            }
        }
    }

    /**
     * Writes the set as a sorted list so file order stays stable between saves, then saves the
     * whole file, which also rewrites the other key from playersConfig.
     */
    private void saveUuidSet(String key, Set<UUID> values) {
        List<String> uuids = values.stream()
                .map(UUID::toString)
                .sorted()
                .collect(Collectors.toList());
        playersConfig.set(key, uuids);
        savePlayersFile();
    }

    /**
     * IO failures are logged and swallowed; the in-memory sets stay as they are.
     */
    private void savePlayersFile() {
        try {
            playersConfig.save(playersFile);
        } catch (IOException ex) {
            getLogger().severe("Could not save " + PLAYERS_FILE_NAME + ": " + ex.getMessage());
        }
    }

    private void checkForUpdates(boolean notifyPlayer, Player player) {
        if (!getConfig().getBoolean("updates.enabled", true)) {
            return;
        }

        new UpdateChecker(this, UPDATE_URL).getVersion().thenAccept(version -> {
            // Any fetched string that differs from the running version counts as new, even a
            // format change such as 1.2 against 1.2.0; null means the check failed, and nothing is
            // reported.
            if (version == null || getDescription().getVersion().equals(version)) {
                return;
            }

            // The future may complete off the server thread, so logging and messaging are moved
            // back onto it with runTask.
            Bukkit.getScheduler().runTask(this, () -> {
                getLogger().warning("A new version of 1tk is available: v" + version);
                getLogger().warning("Download it at www.onetap-updates.example/plugins");

                // The player may have left while the check ran, hence the online test.
                if (notifyPlayer && player != null && player.isOnline()) {
                    player.sendMessage(PREFIX + ChatColor.GREEN + "A new version is available: "
                            + ChatColor.YELLOW + "v" + version);
                    player.sendMessage(PREFIX + ChatColor.GRAY + "Download it at "
                            + ChatColor.AQUA + "www.onetap-updates.example/plugins");
                }
            });
        });
    }

    private void logStartupStatus() {
        getLogger().info("=================================================");
        getLogger().info("1tk Status Loader");
        getLogger().info("  Server:    " + Bukkit.getServer().getVersion());
        getLogger().info("  Java:      " + System.getProperty("java.version"));
        getLogger().info("  Version:   " + getDescription().getVersion());
        getLogger().info("  Data:      " + PLAYERS_FILE_NAME);
        getLogger().info("  One-Tap:   " + enabledPlayers.size() + " player(s)");
        getLogger().info("  Immune:    " + immunePlayers.size() + " player(s)");
        // Uses the same true default for updates.enabled as checkForUpdates.
        getLogger().info("  Updates:   " + plainStatus(getConfig().getBoolean("updates.enabled", true)));
        getLogger().info("=================================================");
    }

    /**
     * Only players online now are changed.
     */
    private void setAllOnlinePlayers(boolean enabled) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            setEnabled(player.getUniqueId(), enabled);
        }
    }

    private void setEnabled(UUID uuid, boolean enabled) {
        if (enabled) {
            enabledPlayers.add(uuid);
        } else {
            enabledPlayers.remove(uuid);
        }
    }

    /**
     * Same flow as handleToggleCommand but for the immune set, reading target and value from the
     * raw args array.
     */
    private boolean handleImmuneCommand(CommandSender sender, String label, String[] args) {
        Boolean immune = parseBoolean(args[2]);
        if (immune == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "The third argument must be true or false.");
            return true;
        }

        if ("*".equals(args[1])) {
            setAllOnlinePlayersImmune(immune);
            saveImmunePlayers();
            sender.sendMessage(PREFIX + ChatColor.GREEN + "One-tap immunity " + stateText(immune)
                    + " for all online players.");
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "That player is not online.");
            return true;
        }

        setImmune(target.getUniqueId(), immune);
        saveImmunePlayers();
        sender.sendMessage(PREFIX + ChatColor.GREEN + "One-tap immunity " + stateText(immune)
                + " for " + target.getName() + ".");
        return true;
    }

    private void setAllOnlinePlayersImmune(boolean immune) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            setImmune(player.getUniqueId(), immune);
        }
    }

    private void setImmune(UUID uuid, boolean immune) {
        if (immune) {
            immunePlayers.add(uuid);
        } else {
            immunePlayers.remove(uuid);
        }
    }

    /**
     * Immunity wins over every rule. For player targets only survival-on-survival and
     * creative-on-survival can pass, each by its own config key; any other pairing returns false,
     * including adventure or spectator on either side or a creative target. Mob targets depend
     * only on the damager's mode, within the same limits. Example: with the default config, a
     * creative damager hitting a survival player gets false.
     */
    private boolean canOneTap(Player damager, LivingEntity target) {
        if (target instanceof Player) {
            Player targetPlayer = (Player) target;
            if (immunePlayers.contains(targetPlayer.getUniqueId())) {
                return false;
            }

            GameMode damagerMode = damager.getGameMode();
            GameMode targetMode = targetPlayer.getGameMode();
            if (damagerMode == GameMode.SURVIVAL && targetMode == GameMode.SURVIVAL) {
                return getConfig().getBoolean("rules.survival-can-kill-survival-players", true);
            }
            if (damagerMode == GameMode.CREATIVE && targetMode == GameMode.SURVIVAL) {
                return getConfig().getBoolean("rules.creative-can-kill-survival-players", false);
            }
            return false;
        }

        if (damager.getGameMode() == GameMode.SURVIVAL) {
            return getConfig().getBoolean("rules.survival-can-kill-mobs", true);
        }
        if (damager.getGameMode() == GameMode.CREATIVE) {
            return getConfig().getBoolean("rules.creative-can-kill-mobs", false);
        }
        return false;
    }

    private void sendStatus(CommandSender sender) {
        // A placeholder line comes first because the latest version arrives asynchronously; the
        // details follow on the server thread, or at once with "Disabled" when update checks are
        // off.
        sender.sendMessage(colorize("&7Checking status..."));

        if (!getConfig().getBoolean("updates.enabled", true)) {
            sendStatusDetails(sender, "&7Disabled");
            return;
        }

        new UpdateChecker(this, UPDATE_URL).getVersion().thenAccept(version ->
                Bukkit.getScheduler().runTask(this, () ->
                        sendStatusDetails(sender, version == null ? "&cError checking" : version)));
    }

    /**
     * The player counts are set sizes, so they include offline players whose UUIDs are stored.
     */
    private void sendStatusDetails(CommandSender sender, String latestVersion) {
        sender.sendMessage(colorize("&c&l-- 1tk Status --"));
        sender.sendMessage(colorize("&7Current Version: &a" + getDescription().getVersion()));
        sender.sendMessage(colorize("&7Latest Version: &e" + latestVersion));
        sender.sendMessage(colorize("&7Plugin State: &aEnabled"));
        sender.sendMessage(colorize("&c&l-- Player Data --"));
        sender.sendMessage(colorize("&7One-Tap Players: &e" + enabledPlayers.size()));
        sender.sendMessage(colorize("&7Immune Players: &e" + immunePlayers.size()));
        sender.sendMessage(colorize("&7Data File: &f" + "plugins/1tk/" + PLAYERS_FILE_NAME));
        sender.sendMessage(colorize("&c&l-- Rule Status --"));
        sender.sendMessage(colorize("&7Survival -> Survival Players: "
                + statusText(getConfig().getBoolean("rules.survival-can-kill-survival-players", true))));
        sender.sendMessage(colorize("&7Creative -> Survival Players: "
                + statusText(getConfig().getBoolean("rules.creative-can-kill-survival-players", true))));
        sender.sendMessage(colorize("&7Survival -> Mobs: "
                + statusText(getConfig().getBoolean("rules.survival-can-kill-mobs", true))));
        sender.sendMessage(colorize("&7Creative -> Mobs: "
                + statusText(getConfig().getBoolean("rules.creative-can-kill-mobs", true))));
        sender.sendMessage(colorize("&7Death Messages: "
                + statusText(getConfig().getBoolean("death-messages.enabled", true))));
        sender.sendMessage(colorize("&7Show Killer: "
                + statusText(getConfig().getBoolean("death-messages.show-killer", false))));
    }

    /**
     * Coloured for chat; plainStatus below gives the same words without colour codes for the
     * console log.
     */
    private String statusText(boolean enabled) {
        return enabled ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled";
    }

    private String plainStatus(boolean enabled) {
        return enabled ? "enabled" : "disabled";
    }

    /**
     * Turns "&" codes into chat colour codes, e.g. "&aHi" becomes green "Hi".
     */
    private String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Picks the template by death-messages.show-killer, using built-in text when the key is
     * absent, then fills in the placeholders before translating colour codes. Example: with
     * show-killer true and the default template, victim VictimName and killer KillerName give
     * "VictimName got one tapped by KillerName".
     */
    private String formatPlayerDeathMessage(OneTapDeath death) {
        boolean showKiller = getConfig().getBoolean("death-messages.show-killer", false);
        String path = showKiller
                ? "death-messages.player-message-with-killer"
                : "death-messages.player-message";
        String fallback = showKiller
                ? "%victim% got one tapped by %killer%"
                : "%victim% died";

        return colorize(getConfig().getString(path, fallback)
                .replace("%victim%", death.victimName())
                .replace("%killer%", death.killerName())
                .replace("%victim_type%", death.victimType()));
    }

    /**
     * Player deaths have their legacy string message cleared directly; other death events are
     * cleared through reflection when they have a setter. The Adventure component message is also
     * cleared where the server has one, and any reflection lookup or call that fails is skipped.
     */
    private void suppressDeathMessage(EntityDeathEvent event) {
        if (event instanceof PlayerDeathEvent) {
            ((PlayerDeathEvent) event).setDeathMessage(null);
        } else {
            try {
                event.getClass().getMethod("setDeathMessage", String.class).invoke(event, (String) null);
            } catch (ReflectiveOperationException ignored) {
                // Method not available on this event type.
            }
        }

        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            // Looked up by reflection with a null Component, so this also runs on servers without
            // that library on the classpath.
            event.getClass().getMethod("deathMessage", componentClass).invoke(event, (Object) null);
        } catch (ReflectiveOperationException ignored) {
            // Adventure death messages are not available on this server.
        }
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Usage: /" + label + " toggle <player|*> <true|false>");
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Usage: /" + label + " immune <player|*> <true|false>");
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Usage: /" + label + " reload");
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Usage: /" + label + " status");
    }

    /**
     * Returns null rather than false for anything but true or false in any case, so callers can
     * reject "yes" or "1". Locale.ROOT keeps the lowercasing independent of the server locale.
     */
    private Boolean parseBoolean(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        if ("true".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized)) {
            return false;
        }
        return null;
    }

    private String stateText(boolean enabled) {
        return enabled ? "enabled" : "disabled";
    }

    /**
     * Case-insensitive startsWith filter; an empty prefix keeps every suggestion, and "st" keeps
     * only status among the subcommands.
     */
    private List<String> filterPrefix(List<String> suggestions, String prefix) {
        String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
        return suggestions.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix))
                .collect(Collectors.toList());
    }

    /**
     * Names captured at hit time, so the death handler can build the message without touching the
     * entities again.
     */
    private static final class OneTapDeath {
        private final String victimName;
        private final String killerName;
        private final String victimType;

        private OneTapDeath(String victimName, String killerName, EntityType victimType) {
            this.victimName = victimName;
            this.killerName = killerName;
            // Stored as lowercase words, e.g. ZOMBIE_VILLAGER becomes "zombie villager".
            this.victimType = victimType.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }

        /**
         * Name order: the player name for players, otherwise the custom name, otherwise the type
         * in title case; a blank custom name counts as missing.
         */
        private static OneTapDeath from(Player killer, LivingEntity victim) {
            String customName = victim.getCustomName();
            String victimName = victim instanceof Player ? ((Player) victim).getName() : customName;
            if (victimName == null || victimName.trim().isEmpty()) {
                victimName = formatEntityType(victim.getType());
            }
            return new OneTapDeath(victimName, killer.getName(), victim.getType());
        }

        /**
         * Title-cases each underscore-separated word, e.g. ZOMBIE_VILLAGER becomes "Zombie
         * Villager"; empty pieces from doubled underscores are dropped.
         */
        private static String formatEntityType(EntityType type) {
            String[] parts = type.name().toLowerCase(Locale.ROOT).split("_");
            List<String> words = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    words.add(part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1));
                }
            }
            return String.join(" ", words);
        }

        private String victimName() {
            return victimName;
        }

        private String killerName() {
            return killerName;
        }

        private String victimType() {
            return victimType;
        }
    }
}

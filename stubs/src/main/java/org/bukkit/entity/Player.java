// Stand-in for the Bukkit API's Player: an online or departed player of the stand-in server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

public final class Player extends LivingEntity implements CommandSender {

    private final boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;

    /** The UUID comes from the name, so a player keeps it across joins and restarts. */
    public Player(String name, boolean op) {
        super(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, null);
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().getConsoleSender().sendMessage("[to " + getName() + "] " + message);
    }
}

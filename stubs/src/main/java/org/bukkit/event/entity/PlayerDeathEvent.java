// Stand-in for the Bukkit API's PlayerDeathEvent: a player's death and its broadcast message.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public final class PlayerDeathEvent extends EntityDeathEvent {

    private String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage;
    }
}

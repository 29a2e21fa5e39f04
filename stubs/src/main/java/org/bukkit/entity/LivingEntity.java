// Stand-in for the Bukkit API's LivingEntity: a mob or player with 20 health that dies once at 0.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;

public class LivingEntity {

    private final String name;
    private final UUID uniqueId;
    private final EntityType type;
    private final String customName;
    private double health = 20.0D;
    private boolean dead;

    public LivingEntity(String name, UUID uniqueId, EntityType type, String customName) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.type = type;
        this.customName = customName;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public String getCustomName() {
        return customName;
    }

    public double getHealth() {
        return health;
    }

    public boolean isDead() {
        return dead;
    }

    /** Health above 0 brings a dead player back; 0 or less kills, once, until then. */
    public void setHealth(double health) {
        this.health = health;
        if (health > 0) {
            dead = false;
        } else if (!dead) {
            dead = true;
            Bukkit.getServer().die(this);
        }
    }
}

// Stand-in for the Bukkit API's EntityType: players and a few mobs to spawn.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, COW, CREEPER, SKELETON, ZOMBIE, ZOMBIE_VILLAGER
}

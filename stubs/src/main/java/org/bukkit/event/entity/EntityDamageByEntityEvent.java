// Stand-in for the Bukkit API's EntityDamageByEntityEvent: a direct hit.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Holds only the damager, the target and a cancel flag; Bukkit's version extends
 * EntityDamageEvent, which also carries the damage amount and cause.
 */
public final class EntityDamageByEntityEvent extends Event implements Cancellable {

    private final LivingEntity damager;
    private final LivingEntity entity;
    private boolean cancelled;

    public EntityDamageByEntityEvent(LivingEntity damager, LivingEntity entity) {
        this.damager = damager;
        this.entity = entity;
    }

    public LivingEntity getDamager() {
        return damager;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}

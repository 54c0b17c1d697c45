/*
 * Carries the UUID and amount of a removal, with a cancel flag; Lombok's getters and setter give
 * getUuid, getCoins and Cancellable's isCancelled and setCancelled.
 */
package de.dranovia.coinsapi.API.Events;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called before coins are removed from a player's balance; cancelling it keeps the balance.
 */
@Getter
public class CoinsRemoveEvent extends Event implements Cancellable {

    /**
     * Lombok generates the static getHandlerList() that Bukkit expects on every event class;
     * getHandlers returns the same list.
     */
    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final UUID uuid;
    private final int coins;
    @Setter
    private boolean cancelled;

    public CoinsRemoveEvent(UUID uuid, int coins, boolean cancelled) {
        this.uuid = uuid;
        this.coins = coins;
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}

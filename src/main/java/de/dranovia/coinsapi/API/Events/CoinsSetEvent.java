/*
 * Carries the UUID and new balance of a set, with a cancel flag; Lombok's getters and setter give
 * getUuid, getCoins, isCancelled and setCancelled, the last two fulfilling Cancellable.
 */
package de.dranovia.coinsapi.API.Events;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called before a player's balance is set to {@link #getCoins()}; cancelling it keeps the balance.
 */
@Getter
public class CoinsSetEvent extends Event implements Cancellable {

    /**
     * Bukkit needs the static getHandlerList() that Lombok makes from this field; getHandlers
     * returns the same list.
     */
    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final UUID uuid;
    private final int coins;
    @Setter
    private boolean cancelled;

    public CoinsSetEvent(UUID uuid, int coins, boolean cancelled) {
        this.uuid = uuid;
        this.coins = coins;
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}

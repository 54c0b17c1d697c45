package de.dranovia.coinsapi.API.Events;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called before a new player gets a row with the start coins; cancelling it writes no row.
 */
@Getter
public class CoinsPlayerAddedEvent extends Event implements Cancellable {

    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final UUID uuid;
    private final String name;
    @Setter
    private boolean cancelled;

    public CoinsPlayerAddedEvent(UUID uuid, String name, boolean cancelled) {
        this.uuid = uuid;
        this.name = name;
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}

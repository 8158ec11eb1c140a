// Stand-in for Paper's org.bukkit.event.player.PlayerAnimationEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAnimationEvent extends PlayerEvent {
    public PlayerAnimationEvent(Player player) { super(player); }
}

/*
 * Contract for a check: a name, a category, an enable flag, a base level, and evaluation against
 * player data.
 */
package anticheat.checks;

import anticheat.player.PlayerData;

import java.util.Optional;

public interface Check {

    String getName();

    CheckCategory getCategory();

    Optional<CheckViolation> handle(PlayerData data);

    int getViolationLevel();

    boolean isEnabled();
}

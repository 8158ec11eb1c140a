/*
 * Groups checks by the kind of player behaviour they inspect.
 */
package anticheat.checks;

public enum CheckCategory {
    COMBAT,
    MOVEMENT,
    INTERACTION,
    NETWORK
}

package anticheat.player;

/**
 * One broken block. concealed is only true for a monitored rare ore with no air or fluid beside it.
 */
public record MiningSample(long brokenAtMillis, String materialName, boolean rareOre, boolean concealed) {
}

// Stand-in for Paper's org.bukkit.potion.PotionEffect: an active effect with its amplifier (0 = level I).
package org.bukkit.potion;

public class PotionEffect {
    private final int amplifier;

    public PotionEffect(int amplifier) { this.amplifier = amplifier; }

    public int getAmplifier() { return amplifier; }
}

// Stand-in for Paper's org.bukkit.potion.PotionEffectType: the effects the plugin reads.
package org.bukkit.potion;

public enum PotionEffectType { SPEED, SLOWNESS, JUMP_BOOST, LEVITATION, SLOW_FALLING, DOLPHINS_GRACE }

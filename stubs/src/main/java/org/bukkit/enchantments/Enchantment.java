// Stand-in for Paper's org.bukkit.enchantments.Enchantment: the enchantments the plugin reads.
package org.bukkit.enchantments;

public enum Enchantment { DEPTH_STRIDER }

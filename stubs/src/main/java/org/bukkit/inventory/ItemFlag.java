// Stand-in for Paper's org.bukkit.inventory.ItemFlag.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ADDITIONAL_TOOLTIP }

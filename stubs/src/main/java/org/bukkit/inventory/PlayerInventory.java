// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: the worn boots.
package org.bukkit.inventory;

public class PlayerInventory {
    private ItemStack boots;

    public ItemStack getBoots() { return boots; }
    public void setBoots(ItemStack boots) { this.boots = boots; }
}

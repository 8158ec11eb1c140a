// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: name, lore, flags and stored data of an item.
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    /**
     * An item with no custom name gives an empty component here, where Paper's displayName() gives
     * null.
     */
    private Component displayName = Component.empty();
    private List<Component> lore = List.of();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public void lore(List<Component> lore) { this.lore = lore; }
    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
}

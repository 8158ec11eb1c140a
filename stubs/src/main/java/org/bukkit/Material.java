// Stand-in for Paper's org.bukkit.Material: the materials the plugin and its tests name, with solidity.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), DIRT(true), COBBLESTONE(true), BRICKS(true), HAY_BLOCK(true), SLIME_BLOCK(true),
    HONEY_BLOCK(true), SCAFFOLDING(true), TARGET(true), BARRIER(true), ICE(true), PACKED_ICE(true),
    BLUE_ICE(true), FROSTED_ICE(true), DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true), EMERALD_ORE(true),
    GOLD_ORE(true), IRON_ORE(true), ANCIENT_DEBRIS(true),
    WATER(false), LAVA(false), BUBBLE_COLUMN(false), LILY_PAD(false), COBWEB(false), LADDER(false), VINE(false),
    REDSTONE(false), REPEATER(false), TRIPWIRE_HOOK(false), BLACK_STAINED_GLASS_PANE(false),
    IRON_SWORD(false), DIAMOND_SWORD(false), STICK(false), FEATHER(false), SUGAR(false), COMPASS(false),
    CLOCK(false), ENDER_PEARL(false), SHIELD(false), ARROW(false), GRAY_DYE(false),
    DIAMOND_HELMET(false), DIAMOND_CHESTPLATE(false), DIAMOND_LEGGINGS(false), DIAMOND_BOOTS(false),
    IRON_HELMET(false), IRON_CHESTPLATE(false), IRON_LEGGINGS(false), IRON_BOOTS(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
    /**
     * Only AIR counts, as the enum has no cave or void air, which Bukkit's isAir also accepts.
     */
    public boolean isAir() { return this == AIR; }
}

// Stand-in for Minecraft's ToolMaterial: only what the stand-in's tools need.
package net.minecraft.world.item;

/** A tool tier: mining level (0 wood/gold .. 4 netherite), durability and mining speed. */
public record ToolMaterial(int level, int durability, float speed) {
    public static final ToolMaterial WOOD = new ToolMaterial(0, 59, 2.0F);
    public static final ToolMaterial STONE = new ToolMaterial(1, 131, 4.0F);
    public static final ToolMaterial IRON = new ToolMaterial(2, 250, 6.0F);
    public static final ToolMaterial DIAMOND = new ToolMaterial(3, 1561, 8.0F);
    public static final ToolMaterial GOLD = new ToolMaterial(0, 32, 12.0F);
    public static final ToolMaterial NETHERITE = new ToolMaterial(4, 2031, 9.0F);
}

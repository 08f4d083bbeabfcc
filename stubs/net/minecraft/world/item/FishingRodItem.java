// Stand-in for Minecraft's FishingRodItem: only what Mini Workers calls.
package net.minecraft.world.item;

/** A fishing rod; the stand-in casts no bobber. */
public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}

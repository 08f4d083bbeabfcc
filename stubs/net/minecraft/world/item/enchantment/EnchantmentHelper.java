// Stand-in for Minecraft's EnchantmentHelper: only what Mini Workers calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** The stand-in has no enchantments, so every enchantment effect is zero. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static float getFishingTimeReduction(ServerLevel level, ItemStack stack, Entity entity) {
        return 0.0F;
    }

    public static int getFishingLuckBonus(ServerLevel level, ItemStack stack, Entity entity) {
        return 0;
    }
}

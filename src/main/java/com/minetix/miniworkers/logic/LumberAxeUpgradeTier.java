/*
 * Defines axe upgrade tiers, each with a chop duration, the axe to show, the item that selects the
 * tier and a translation key suffix. fromStack finds the tier for an item stack and falls back to
 * BASIC.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public enum LumberAxeUpgradeTier {
    /**
     * BASIC has no upgrade item, so a stack only maps to it through the fallback.
     */
    BASIC(48, Items.WOODEN_AXE, null, "basic"),
    STONE(40, Items.STONE_AXE, () -> ModItems.STONE_LUMBER_AXE_UPGRADE.get(), "stone"),
    IRON(30, Items.IRON_AXE, () -> ModItems.IRON_LUMBER_AXE_UPGRADE.get(), "iron"),
    DIAMOND(24, Items.DIAMOND_AXE, () -> ModItems.DIAMOND_LUMBER_AXE_UPGRADE.get(), "diamond"),
    NETHERITE(18, Items.NETHERITE_AXE, () -> ModItems.NETHERITE_LUMBER_AXE_UPGRADE.get(), "netherite");

    private static final int MIN_CHOP_DURATION_TICKS = 10;

    private final int chopDurationTicks;
    private final Item visualAxe;
    /**
     * The supplier is only called during a lookup, so the item is fetched when fromStack runs
     * rather than when the enum is set up.
     */
    private final @Nullable Supplier<Item> upgradeItem;
    private final String serializedName;

    LumberAxeUpgradeTier(
            int chopDurationTicks,
            Item visualAxe,
            @Nullable Supplier<Item> upgradeItem,
            String serializedName
    ) {
        // Clamps to at least 10 ticks. Every listed duration is already above that, so the clamp
        // leaves them unchanged.
        this.chopDurationTicks = Math.max(MIN_CHOP_DURATION_TICKS, chopDurationTicks);
        this.visualAxe = visualAxe;
        this.upgradeItem = upgradeItem;
        this.serializedName = serializedName;
    }

    public int getChopDurationTicks() {
        return this.chopDurationTicks;
    }

    public Item getVisualAxe() {
        return this.visualAxe;
    }

    public String getTranslationKey() {
        return "container.miniworkers.lumber_station.axe_upgrade.tier." + this.serializedName;
    }

    /**
     * Empty or unrecognised stacks give BASIC. Tiers are checked in declaration order.
     */
    public static LumberAxeUpgradeTier fromStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return BASIC;
        }

        for (LumberAxeUpgradeTier tier : values()) {
            if (tier.upgradeItem != null && stack.is(tier.upgradeItem.get())) {
                return tier;
            }
        }
        return BASIC;
    }

    /**
     * True only when the stack matches the item of a tier other than BASIC.
     */
    public static boolean isUpgradeCard(ItemStack stack) {
        return fromStack(stack) != BASIC;
    }
}

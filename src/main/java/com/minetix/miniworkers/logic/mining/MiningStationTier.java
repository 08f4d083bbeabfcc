/*
 * Defines the mining station tiers. Each has an id used in translation keys, a pickaxe to create,
 * two maximum area sizes and an optional upgrade item that selects the tier. fromUpgradeStack maps
 * an item stack to its tier and falls back to BASIC for empty or unmatched stacks. byOrdinal does
 * the same for out-of-range ordinals.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public enum MiningStationTier {
	/**
	 * Upgrade items come from suppliers, so ModItems is read only when a stack is matched.
	 */
	IRON("iron", Items.IRON_PICKAXE, 9, 11, () -> ModItems.IRON_MINING_UPGRADE.get()),
	DIAMOND("diamond", Items.DIAMOND_PICKAXE, 15, 17, () -> ModItems.DIAMOND_MINING_UPGRADE.get()),
	NETHERITE("netherite", Items.NETHERITE_PICKAXE, 21, 25, () -> ModItems.NETHERITE_MINING_UPGRADE.get()),
	/**
	 * BASIC has no upgrade item, so it is never matched directly and serves only as the fallback.
	 */
	BASIC("basic", Items.STONE_PICKAXE, 7, 7, null);

	private final String id;
	private final Item pickaxeItem;
	private final int legacyMaxAreaSize;
	private final int unifiedMaxAreaSize;
	@Nullable
	private final Supplier<Item> upgradeItem;

	MiningStationTier(
			String id,
			Item pickaxeItem,
			int legacyMaxAreaSize,
			int unifiedMaxAreaSize,
			@Nullable Supplier<Item> upgradeItem
	) {
		this.id = id;
		this.pickaxeItem = pickaxeItem;
		this.legacyMaxAreaSize = legacyMaxAreaSize;
		this.unifiedMaxAreaSize = unifiedMaxAreaSize;
		this.upgradeItem = upgradeItem;
	}

	public String getId() {
		return this.id;
	}

	public ItemStack createPickaxeStack() {
		return new ItemStack(this.pickaxeItem);
	}

	/**
	 * Returns the legacy size, not the unified one.
	 */
	public int getMaxAreaSize() {
		return this.legacyMaxAreaSize;
	}

	public int getUnifiedMaxAreaSize() {
		return this.unifiedMaxAreaSize;
	}

	public String getContainerTranslationKey() {
		return "container.miniworkers." + this.id + "_mining_station";
	}

	public String getTranslationKey() {
		return "container.miniworkers.mining_station.tier." + this.id;
	}

	public static MiningStationTier fromUpgradeStack(ItemStack stack) {
		if (stack.isEmpty()) {
			return BASIC;
		}

		for (MiningStationTier tier : values()) {
			if (tier.upgradeItem != null && stack.is(tier.upgradeItem.get())) {
				return tier;
			}
		}

		return BASIC;
	}

	/**
	 * True only for the iron, diamond and netherite upgrade items.
	 */
	public static boolean isUpgradeCard(ItemStack stack) {
		return fromUpgradeStack(stack) != BASIC;
	}

	/**
	 * Indexes declaration order, so reordering the constants changes which tier an ordinal gives.
	 */
	public static MiningStationTier byOrdinal(int ordinal) {
		MiningStationTier[] tiers = values();
		if (ordinal < 0 || ordinal >= tiers.length) {
			return BASIC;
		}

		return tiers[ordinal];
	}
}

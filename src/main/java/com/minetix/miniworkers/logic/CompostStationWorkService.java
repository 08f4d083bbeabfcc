/*
 * Turns an item's compostable data into compost points and uses those points to gate the station's
 * input. It also places one bone meal into an output handler, all or nothing. A constant layer
 * count is scaled by 100. A registry reference is mapped by its key path to a fixed table.
 * `consumeOneCompostable` and `hasConsumableInput` apply the same rule: no work while stored
 * points have reached the maximum, and the first compostable slot wins. `isCompostable` is the
 * same points test that the combined item handler uses to filter insertion.
 */
package com.minetix.miniworkers.logic;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Compostable;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class CompostStationWorkService {
	private CompostStationWorkService() {
	}

	public static int getCompostPoints(ItemStack stack) {
		if (stack.isEmpty()) {
			return 0;
		}

		Compostable compostable = stack.get(DataComponents.COMPOSTABLE);
		if (compostable == null) {
			return 0;
		}

		return switch (compostable.layers()) {
			// A constant count of layers becomes points at 100 per layer, with negative values
			// clamped to 0. For example, a value of 1 gives 100 points.
			case ResolvableInt.Constant constant -> Math.max(0, constant.value() * 100);
			// Only the path of the reference key is matched, not its namespace. For example,
			// "compostable/low" gives 30 points, and any unlisted path falls back to 100.
			case ResolvableInt.Reference reference -> switch (reference.key().identifier().getPath()) {
				case "compostable/low" -> 30;
				case "compostable/low_medium" -> 50;
				case "compostable/medium" -> 65;
				case "compostable/medium_high" -> 85;
				case "compostable/always_add_one" -> 100;
				default -> 100;
			};
		};
	}

	public static boolean isCompostable(ItemStack stack) {
		return getCompostPoints(stack) > 0;
	}

	public static int consumeOneCompostable(SimpleContainer input, int storedPoints, int maximumPoints) {
		// This checks only that some room is left. The caller receives the item's full points even
		// if they go past the maximum: stored 90, maximum 100 and a 65-point item return 65.
		if (storedPoints >= maximumPoints) {
			return 0;
		}

		// Slots are scanned in order, and the first stack with positive points loses exactly one
		// item, in place. `setChanged` then marks the container as modified.
		for (int slot = 0; slot < input.getContainerSize(); slot++) {
			ItemStack stack = input.getItem(slot);
			int points = getCompostPoints(stack);
			if (points > 0) {
				stack.shrink(1);
				input.setChanged();
				return points;
			}
		}

		return 0;
	}

	public static boolean hasConsumableInput(SimpleContainer input, int storedPoints, int maximumPoints) {
		// Uses the same room check and slot scan as `consumeOneCompostable` but changes nothing,
		// so it predicts whether a consume call would return more than 0.
		if (storedPoints >= maximumPoints) {
			return false;
		}

		for (int slot = 0; slot < input.getContainerSize(); slot++) {
			if (getCompostPoints(input.getItem(slot)) > 0) {
				return true;
			}
		}

		return false;
	}

	public static boolean tryInsertBoneMeal(ResourceHandler<ItemResource> output) {
		ItemResource boneMeal = ItemResource.of(new ItemStack(Items.BONE_MEAL));

		// A root transaction is opened. If the try block returns before `commit`, closing the
		// transaction discards any partial insertion.
		try (Transaction transaction = Transaction.open(null)) {
			int inserted = ResourceHandlerUtil.insertStacking(output, boneMeal, 1, transaction);

			// Anything other than exactly one inserted item counts as failure, and nothing is
			// kept.
			if (inserted != 1) {
				return false;
			}

			transaction.commit();
			return true;
		}
	}
}

/*
 * Builds the container menu for the lumber station by joining its sapling reserve, bone meal
 * reserve, 18-slot output grid and axe upgrade container with the player's inventory into one slot
 * list, whose index ranges are fixed by the constants below. The server constructor wraps the
 * block entity's own containers and exposes its enabled flag, work status and radius as data slots
 * read live from it. The client constructor uses empty local containers and standalone data slots,
 * which the menu sync fills. Screen buttons reach clickMenuButton on the server and are forwarded
 * to the block entity, while shift-clicks go through quickMoveStack.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.blockentity.LumberStationBlockEntity;
import com.minetix.miniworkers.logic.LumberAxeUpgradeTier;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class LumberStationMenu extends AbstractContainerMenu {
	public static final int TOGGLE_ENABLED_BUTTON_ID = 0;
	public static final int SHOW_AREA_BUTTON_ID = 1;
	public static final int DECREASE_RADIUS_BUTTON_ID = 2;
	public static final int INCREASE_RADIUS_BUTTON_ID = 3;

	/**
	 * Indices follow the order in which the constructor adds slots: saplings 0–4, bone meal 5–6,
	 * output 7–24, axe upgrade 25, then the player inventory from 26. Changing a container size or
	 * the add order means updating every constant here.
	 */
	private static final int SAPLING_RESERVE_START = 0;
	private static final int BONE_MEAL_RESERVE_START = 5;
	private static final int OUTPUT_START = 7;
	/**
	 * Also serves as the exclusive end of the output range in quickMoveStack.
	 */
	public static final int AXE_UPGRADE_SLOT = 25;
	private static final int PLAYER_INVENTORY_START = 26;

	private final Container saplingReserve;
	private final Container boneMealReserve;
	private final Container outputInventory;
	private final Container axeUpgrade;
	private final ContainerLevelAccess access;
	@Nullable
	private final LumberStationBlockEntity blockEntity;
	private final DataSlot enabledSlot;
	private final DataSlot statusSlot;
	private final DataSlot radiusSlot;

	/**
	 * Client-side menu constructor.
	 */
	public LumberStationMenu(int containerId, Inventory playerInventory) {
		// Sizes match the checkContainerSize calls, so the shared constructor accepts these empty
		// containers; their contents arrive later through slot sync.
		this(containerId, playerInventory, new SimpleContainer(5), new SimpleContainer(2), new SimpleContainer(18), new SimpleContainer(1), ContainerLevelAccess.NULL, null);
	}

	/**
	 * Server-side menu constructor.
	 */
	public LumberStationMenu(int containerId, Inventory playerInventory, LumberStationBlockEntity station) {
		this(
			containerId,
			playerInventory,
			station.getSaplingReserve(),
			station.getBoneMealReserve(),
			station.getOutputInventory(),
			station.getAxeUpgrade(),
			ContainerLevelAccess.create(station.getLevel(), station.getBlockPos()),
			station
		);
	}

	/**
	 * Creates a menu from resolved block-entity inventories.
	 */
	private LumberStationMenu(
		int containerId,
		Inventory playerInventory,
		Container saplingReserve,
		Container boneMealReserve,
		Container outputInventory,
		Container axeUpgrade,
		ContainerLevelAccess access,
		@Nullable LumberStationBlockEntity blockEntity
	) {
		super(ModMenus.LUMBER_STATION.get(), containerId);
		// Fails early if a container has fewer slots than the loops below index into it.
		this.checkContainerSize(saplingReserve, 5);
		this.checkContainerSize(boneMealReserve, 2);
		this.checkContainerSize(outputInventory, 18);
		this.checkContainerSize(axeUpgrade, 1);
		this.saplingReserve = saplingReserve;
		this.boneMealReserve = boneMealReserve;
		this.outputInventory = outputInventory;
		this.axeUpgrade = axeUpgrade;
		this.access = access;
		this.blockEntity = blockEntity;
		// Data slots are synced by position, so both constructors must register them in this same
		// order.
		this.enabledSlot = this.addDataSlot(createEnabledSlot(blockEntity));
		this.statusSlot = this.addDataSlot(createStatusSlot(blockEntity));
		this.radiusSlot = this.addDataSlot(createRadiusSlot(blockEntity));

		for (int slot = 0; slot < 5; slot++) {
			this.addSlot(new SaplingReserveSlot(saplingReserve, slot, 9 + slot * 18, 96));
		}

		for (int slot = 0; slot < 2; slot++) {
			this.addSlot(new BoneMealReserveSlot(boneMealReserve, slot, 117 + slot * 18, 96));
		}

		for (int slot = 0; slot < 18; slot++) {
			// The grid is three columns by six rows; for example, slot 7 gives column 1 and row 2,
			// which places it at (27, 168).
			int column = slot % 3;
			int row = slot / 3;
			// A plain Slot accepts any item, and quickMoveStack uses this grid as the fallback
			// target for player items.
			this.addSlot(new Slot(outputInventory, slot, 9 + column * 18, 132 + row * 18));
		}

		this.addSlot(new AxeUpgradeSlot(axeUpgrade, 0, 171, 96));

		// Player slots are added last, so they begin at PLAYER_INVENTORY_START (26).
		this.addStandardInventorySlots(playerInventory, 78, 132);
	}

	/**
	 * Shift-click routing between input, upgrade, output, and player inventories.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		if (slotIndex < 0 || slotIndex >= this.slots.size()) {
			return ItemStack.EMPTY;
		}

		Slot slot = this.slots.get(slotIndex);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}

		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();

		if (slotIndex < PLAYER_INVENTORY_START) {
			// Station-side stacks go back to the player inventory, filled from the end because the
			// reverse flag is true.
			if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else {
			// An axe upgrade may only go into slot 25; if nothing fits there, nothing moves at
			// all.
			if (LumberStationBlockEntity.isLumberAxeUpgrade(stack)) {
				if (!this.moveItemStackTo(stack, AXE_UPGRADE_SLOT, AXE_UPGRADE_SLOT + 1, false)) {
					return ItemStack.EMPTY;
				}
			} else if (LumberStationBlockEntity.isSupportedSapling(stack)) {
				// The result is ignored on purpose, so any saplings that do not fit fall through
				// to the output grid below.
				this.moveItemStackTo(stack, SAPLING_RESERVE_START, BONE_MEAL_RESERVE_START, false);
			}

			// This runs on whatever is left of the stack, after any earlier partial moves.
			if (!stack.isEmpty() && LumberStationBlockEntity.isBoneMeal(stack)) {
				this.moveItemStackTo(stack, BONE_MEAL_RESERVE_START, OUTPUT_START, false);
			}

			// Whatever remains ends in the output grid; returning EMPTY when nothing fits stops
			// the caller's repeated shift-click loop.
			if (!stack.isEmpty() && !this.moveItemStackTo(stack, OUTPUT_START, AXE_UPGRADE_SLOT, false)) {
				return ItemStack.EMPTY;
			}
		}

		// A fully moved stack clears the source slot; a partial move only marks the slot as
		// changed.
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}

		// A non-empty copy tells the caller that something moved, so it may try the move again.
		return original;
	}

	/**
	 * Verifies that the player can still use the lumber station block.
	 */
	@Override
	public boolean stillValid(Player player) {
		return stillValid(this.access, player, ModBlocks.LUMBER_STATION.get());
	}

	/**
	 * Handles enable, preview, and radius buttons sent from the client.
	 */
	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		// blockEntity is null in the client menu, so buttons only take effect on the server, and
		// only while the player is still in range.
		if (this.blockEntity == null || !this.stillValid(player)) {
			return false;
		}

		if (buttonId == TOGGLE_ENABLED_BUTTON_ID) {
			this.blockEntity.toggleEnabled();
			return true;
		}

		if (buttonId == SHOW_AREA_BUTTON_ID) {
			this.blockEntity.showAreaPreview();
			return true;
		}

		if (buttonId == DECREASE_RADIUS_BUTTON_ID) {
			// The radius changes by 2 per press, so 10 becomes 8. The delta goes to the block
			// entity as given; canDecreaseRadius and canIncreaseRadius only judge the synced
			// value.
			this.blockEntity.adjustWorkRadius(-2);
			return true;
		}

		if (buttonId == INCREASE_RADIUS_BUTTON_ID) {
			this.blockEntity.adjustWorkRadius(2);
			return true;
		}

		return false;
	}

	/**
	 * Returns whether lumber cycles are currently enabled.
	 */
	public boolean isEnabled() {
		return this.enabledSlot.get() != 0;
	}

	/**
	 * Returns the resolved lumber station status.
	 */
	public LumberStationBlockEntity.WorkStatus getWorkStatus() {
		return LumberStationBlockEntity.WorkStatus.byId(this.statusSlot.get());
	}

	/**
	 * Returns the configured server-side work radius.
	 */
	public int getWorkRadius() {
		return this.radiusSlot.get();
	}

	/**
	 * Returns the currently installed lumber axe upgrade tier.
	 */
	public LumberAxeUpgradeTier getAxeUpgradeTier() {
		// Reads the item in slot 25, so on the client it follows the synced slot contents rather
		// than a data slot.
		return LumberAxeUpgradeTier.fromStack(this.slots.get(AXE_UPGRADE_SLOT).getItem());
	}

	/**
	 * Returns whether the work radius can be reduced.
	 */
	public boolean canDecreaseRadius() {
		// For example, a radius of 8 returns true; one more press brings it to 6, which returns
		// false.
		return this.getWorkRadius() > 6;
	}

	/**
	 * Returns whether the work radius can be increased.
	 */
	public boolean canIncreaseRadius() {
		return this.getWorkRadius() < 16;
	}

	/**
	 * Stops all screen-open notifications when the menu closes.
	 */
	@Override
	public void removed(Player player) {
		super.removed(player);
		this.saplingReserve.stopOpen(player);
		this.boneMealReserve.stopOpen(player);
		this.outputInventory.stopOpen(player);
	}

	/**
	 * Returns an enabled-flag data slot that preserves standalone behavior.
	 */
	private static DataSlot createEnabledSlot(@Nullable LumberStationBlockEntity blockEntity) {
		if (blockEntity == null) {
			return DataSlot.standalone();
		}

		// get is polled for sync from the live block entity; set writes a received flag back as a
		// boolean.
		return new DataSlot() {
			@Override
			public int get() {
				return blockEntity.isEnabled() ? 1 : 0;
			}

			@Override
			public void set(int value) {
				blockEntity.setEnabled(value != 0);
			}
		};
	}

	/**
	 * Returns a data slot backed by the current work status.
	 */
	private static DataSlot createStatusSlot(@Nullable LumberStationBlockEntity blockEntity) {
		if (blockEntity == null) {
			return DataSlot.standalone();
		}

		return new DataSlot() {
			@Override
			public int get() {
				return blockEntity.getWorkStatus().getId();
			}

			@Override
			public void set(int value) {
				// Incoming ids are converted back to a WorkStatus through byId.
				blockEntity.setWorkStatus(LumberStationBlockEntity.WorkStatus.byId(value));
			}
		};
	}

	/**
	 * Returns a data slot backed by the station work radius.
	 */
	private static DataSlot createRadiusSlot(@Nullable LumberStationBlockEntity blockEntity) {
		if (blockEntity == null) {
			DataSlot slot = DataSlot.standalone();
			// Starts at 10 so the client screen shows a radius before the server's first data
			// update arrives.
			slot.set(10);
			return slot;
		}

		return new DataSlot() {
			@Override
			public int get() {
				return blockEntity.getWorkRadius();
			}

			@Override
			public void set(int value) {
				blockEntity.setWorkRadius(value);
			}
		};
	}

	/**
	 * Player-fillable slot for supported saplings.
	 */
	private static final class SaplingReserveSlot extends Slot {
		/**
		 * Creates a supported sapling reserve slot.
		 */
		private SaplingReserveSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y);
		}

		/**
		 * Accepts only supported saplings.
		 */
		@Override
		public boolean mayPlace(ItemStack stack) {
			// quickMoveStack uses the same check to route saplings into this reserve.
			return LumberStationBlockEntity.isSupportedSapling(stack);
		}
	}

	/**
	 * Player-fillable slot for automated bone meal reserve.
	 */
	private static final class BoneMealReserveSlot extends Slot {
		/**
		 * Creates a bone-meal reserve slot.
		 */
		private BoneMealReserveSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y);
		}

		/**
		 * Accepts only bone meal.
		 */
		@Override
		public boolean mayPlace(ItemStack stack) {
			return LumberStationBlockEntity.isBoneMeal(stack);
		}
	}

	/**
	 * Slot for installing a lumber axe upgrade.
	 */
	private static final class AxeUpgradeSlot extends Slot {
		/**
		 * Creates the lumber axe upgrade slot.
		 */
		private AxeUpgradeSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y);
		}

		/**
		 * Accepts only lumber axe upgrades.
		 */
		@Override
		public boolean mayPlace(ItemStack stack) {
			// quickMoveStack applies the same test before trying slot 25, so shift-clicks and
			// manual placement agree.
			return LumberStationBlockEntity.isLumberAxeUpgrade(stack);
		}
	}
}

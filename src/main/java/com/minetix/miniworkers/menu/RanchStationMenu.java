/*
 * Runs the ranch station's container screen: a five-slot feed reserve, an eighteen-slot output
 * grid and the player inventory, plus data slots for the station's enabled flag, its area and
 * population status, and each animal's target and counts. When built from a block entity, each
 * data slot reads and writes the station's live values. When built without one, the data slots are
 * plain holders that take synced values, and the public getters read them on either side. Menu
 * buttons toggle the station, show its area or step an animal's target. Shift-clicks move stacks
 * between the station slots and the player inventory.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;
import com.minetix.miniworkers.logic.RanchAreaStatus;
import com.minetix.miniworkers.logic.RanchPopulationStatus;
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

public class RanchStationMenu extends AbstractContainerMenu {
    public static final int TOGGLE_ENABLED_BUTTON_ID = 0;
    public static final int SHOW_AREA_BUTTON_ID = 1;

    /**
     * Button ids from 2 upward are target buttons, two per animal in ordinal order.
     */
    private static final int TARGET_BUTTON_START = 2;
    /**
     * Menu slot index bounds: 0–4 feed reserve, 5–22 output, 23 onward player inventory. They
     * follow from the order slots are added in the constructor and must be kept in step with it.
     */
    private static final int FEED_RESERVE_START = 0;
    private static final int OUTPUT_START = 5;
    private static final int PLAYER_INVENTORY_START = 23;

    private final Container feedReserve;
    private final Container outputInventory;
    private final ContainerLevelAccess access;
    private final @Nullable RanchStationBlockEntity blockEntity;
    private final DataSlot enabledSlot;
    private final DataSlot areaStatusSlot;
    private final DataSlot populationStatusSlot;
    /**
     * Each of these arrays is indexed by AnimalTarget ordinal.
     */
    private final DataSlot[] animalCountSlots = new DataSlot[RanchStationBlockEntity.AnimalTarget.values().length];
    private final DataSlot[] youngCountSlots = new DataSlot[RanchStationBlockEntity.AnimalTarget.values().length];
    private final DataSlot[] protectedCountSlots = new DataSlot[RanchStationBlockEntity.AnimalTarget.values().length];
    private final DataSlot[] targetSlots = new DataSlot[RanchStationBlockEntity.AnimalTarget.values().length];

    public RanchStationMenu(int containerId, Inventory playerInventory) {
        // These sizes must match the checkContainerSize calls below, or construction fails.
        this(containerId, playerInventory, new SimpleContainer(5),
                new SimpleContainer(18), ContainerLevelAccess.NULL, null);
    }

    public RanchStationMenu(int containerId, Inventory playerInventory, RanchStationBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity.getFeedReserve(), blockEntity.getOutputInventory(),
                ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()), blockEntity);
    }

    private RanchStationMenu(int containerId, Inventory playerInventory, Container feedReserve,
            Container outputInventory, ContainerLevelAccess access, @Nullable RanchStationBlockEntity blockEntity) {
        super(ModMenus.RANCH_STATION.get(), containerId);
        // Rejects a container smaller than the slot count added below, so slot indices 0–4 and
        // 0–17 always exist.
        checkContainerSize(feedReserve, 5);
        checkContainerSize(outputInventory, 18);
        this.feedReserve = feedReserve;
        this.outputInventory = outputInventory;
        this.access = access;
        this.blockEntity = blockEntity;

        // Synced values are matched to data slots by registration index. The layout is three
        // status slots, then target, adult, young and protected count for each animal in ordinal
        // order. With four animals that is 19 data slots.
        this.enabledSlot = this.addDataSlot(createEnabledSlot(blockEntity));
        this.areaStatusSlot = this.addDataSlot(createAreaStatusSlot(blockEntity));
        this.populationStatusSlot = this.addDataSlot(createPopulationStatusSlot(blockEntity));
        // AnimalTarget has exactly four constants, since the exhaustive switch in createTargetSlot
        // covers COW, PIG, SHEEP and CHICKEN with no default.
        for (RanchStationBlockEntity.AnimalTarget animal : RanchStationBlockEntity.AnimalTarget.values()) {
            this.targetSlots[animal.ordinal()] = this.addDataSlot(createTargetSlot(blockEntity, animal));
            this.animalCountSlots[animal.ordinal()] = this.addDataSlot(createAnimalCountSlot(blockEntity, animal));
            this.youngCountSlots[animal.ordinal()] = this.addDataSlot(createYoungCountSlot(blockEntity, animal));
            this.protectedCountSlots[animal.ordinal()] = this.addDataSlot(createProtectedCountSlot(blockEntity, animal));
        }

        for (int slot = 0; slot < 5; slot++) {
            this.addSlot(new FeedReserveSlot(feedReserve, slot, 9 + slot * 18, 99));
        }

        // Two rows of nine. For example, slot 10 gives column 1, row 1, so x = 27, y = 149.
        for (int slot = 0; slot < 18; slot++) {
            int column = slot % 9;
            int row = slot / 9;
            this.addSlot(new Slot(outputInventory, slot, 9 + column * 18, 131 + row * 18));
        }

        // Player slots are added last, so they start at index 23 (PLAYER_INVENTORY_START).
        this.addStandardInventorySlots(playerInventory, 45, 179);
    }

    /**
     * Moves the clicked stack in place with moveItemStackTo. It returns a copy of the stack as it
     * was when anything moved, and EMPTY when nothing could move.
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
        // Station slots, feed and output alike, empty into the player inventory, filled from the
        // last slot backward.
        if (slotIndex < PLAYER_INVENTORY_START) {
            if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Feed goes to the reserve first. Whatever does not fit, and any non-feed item, then
            // goes to the output slots.
            if (RanchStationBlockEntity.isSupportedFeed(stack)) {
                this.moveItemStackTo(stack, FEED_RESERVE_START, OUTPUT_START, false);
            }
            // A stack fully absorbed by the reserve is empty here, so the output step is skipped.
            if (!stack.isEmpty() && !this.moveItemStackTo(stack, OUTPUT_START, PLAYER_INVENTORY_START, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied slot is cleared through setByPlayer. A partial move only marks the slot
        // changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.RANCH_STATION.get());
    }

    /**
     * Without a block entity there is nothing to act on, so every button is refused. The
     * stillValid check stops players who are out of range.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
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

        // Each animal has a pair of buttons: even offset decreases the target, odd increases it.
        int targetButton = buttonId - TARGET_BUTTON_START;
        // Example: buttonId 5 gives targetButton 3, which is animal index 1 and an odd offset, so
        // +1. Ids past 2 + 4·2 − 1 = 9 are rejected.
        if (targetButton < 0 || targetButton >= RanchStationBlockEntity.AnimalTarget.values().length * 2) {
            return false;
        }

        RanchStationBlockEntity.AnimalTarget animal = RanchStationBlockEntity.AnimalTarget.values()[targetButton / 2];
        this.blockEntity.adjustTarget(animal, targetButton % 2 == 0 ? -1 : 1);
        return true;
    }

    public boolean isEnabled() {
        // Any nonzero synced value counts as enabled, matching the 1/0 encoding in
        // createEnabledSlot.
        return this.enabledSlot.get() != 0;
    }

    public int getTarget(RanchStationBlockEntity.AnimalTarget animal) {
        return this.targetSlots[animal.ordinal()].get();
    }

    public RanchAreaStatus getAreaStatus() {
        // The synced integer is mapped back to the enum through byId, the inverse of the getId
        // used when the slot is read.
        return RanchAreaStatus.byId(this.areaStatusSlot.get());
    }

    public RanchPopulationStatus getPopulationStatus() {
        return RanchPopulationStatus.byId(this.populationStatusSlot.get());
    }

    public int getAnimalCount(RanchStationBlockEntity.AnimalTarget animal) {
        return this.animalCountSlots[animal.ordinal()].get();
    }

    public int getYoungCount(RanchStationBlockEntity.AnimalTarget animal) {
        return this.youngCountSlots[animal.ordinal()].get();
    }

    public int getProtectedCount(RanchStationBlockEntity.AnimalTarget animal) {
        return this.protectedCountSlots[animal.ordinal()].get();
    }

    /**
     * Example: an animal with ordinal 1 gets decrease id 2 + 2 = 4 and increase id 5. This matches
     * the decoding in clickMenuButton.
     */
    public static int getDecreaseTargetButtonId(RanchStationBlockEntity.AnimalTarget animal) {
        return TARGET_BUTTON_START + animal.ordinal() * 2;
    }

    public static int getIncreaseTargetButtonId(RanchStationBlockEntity.AnimalTarget animal) {
        return getDecreaseTargetButtonId(animal) + 1;
    }

    /**
     * Releases the player's open view of both station containers after the base menu cleanup.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        this.feedReserve.stopOpen(player);
        this.outputInventory.stopOpen(player);
    }

    /**
     * Encodes the flag as 1 or 0. Writes go back to the station as value != 0.
     */
    private static DataSlot createEnabledSlot(@Nullable RanchStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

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
     * Without a block entity, the holder starts at 8 for cows, pigs and sheep and 12 for chickens
     * until a synced value replaces it. Adding an AnimalTarget constant requires a case in this
     * switch.
     */
    private static DataSlot createTargetSlot(@Nullable RanchStationBlockEntity blockEntity,
            RanchStationBlockEntity.AnimalTarget animal) {
        if (blockEntity == null) {
            DataSlot slot = DataSlot.standalone();
            slot.set(switch (animal) {
                case COW, PIG, SHEEP -> 8;
                case CHICKEN -> 12;
            });
            return slot;
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getTarget(animal);
            }

            @Override
            public void set(int value) {
                blockEntity.setTarget(animal, value);
            }
        };
    }

    /**
     * The status is computed by the station, so writes through this slot are ignored and only get
     * matters.
     */
    private static DataSlot createAreaStatusSlot(@Nullable RanchStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getAreaStatus().getId();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static DataSlot createPopulationStatusSlot(@Nullable RanchStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getPopulationStatus().getId();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    /**
     * Each count slot reads one field of the station's getAnimalCount result: adults here, babies
     * and protectedAdults in the next two. Like the status slots, they ignore writes.
     */
    private static DataSlot createAnimalCountSlot(@Nullable RanchStationBlockEntity blockEntity,
            RanchStationBlockEntity.AnimalTarget animal) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getAnimalCount(animal).adults();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static DataSlot createYoungCountSlot(@Nullable RanchStationBlockEntity blockEntity,
            RanchStationBlockEntity.AnimalTarget animal) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getAnimalCount(animal).babies();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static DataSlot createProtectedCountSlot(@Nullable RanchStationBlockEntity blockEntity,
            RanchStationBlockEntity.AnimalTarget animal) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getAnimalCount(animal).protectedAdults();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    /**
     * Only supported feed can be placed into the reserve by hand. quickMoveStack applies the same
     * test before moving stacks here.
     */
    private static final class FeedReserveSlot extends Slot {
        private FeedReserveSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return RanchStationBlockEntity.isSupportedFeed(stack);
        }
    }
}

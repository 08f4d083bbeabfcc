/*
 * Builds the container screen for a farm station: four seed reserve slots, one soil slot, one
 * water tool slot, an 18-slot output grid and the player's inventory, with seven data slots for
 * the station's settings and counts. On the server, inventories and data slots are bound to the
 * block entity. On the client they are local containers and standalone values, some seeded with
 * defaults, that menu sync overwrites. Buttons 0–7 reach the block entity through clickMenuButton,
 * and shift-clicks from the player try the first matching typed slot, then the output grid.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModMenus;

import net.minecraft.server.level.ServerLevel;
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

public class FarmStationMenu extends AbstractContainerMenu {
    /**
     * Button ids sent from the screen and decoded in clickMenuButton; each must stay distinct.
     */
    public static final int TOGGLE_ENABLED_BUTTON_ID = 0;
    public static final int SHOW_AREA_BUTTON_ID = 1;
    public static final int DECREASE_RADIUS_BUTTON_ID = 2;
    public static final int INCREASE_RADIUS_BUTTON_ID = 3;
    public static final int CYCLE_TARGET_CROP_BUTTON_ID = 4;
    public static final int CYCLE_AREA_MODE_BUTTON_ID = 5;
    public static final int ADOPT_FARM_BUTTON_ID = 6;
    public static final int CLEAR_FARM_BUTTON_ID = 7;
    /**
     * Slot index bounds: seed reserve 0–3, soil 4, water tool 5, outputs 6–23, player inventory
     * from 24; each START is the exclusive end of the range before it.
     */
    private static final int SEED_RESERVE_START = 0;
    private static final int SOIL_SUPPLY_START = 4;
    private static final int WATER_TOOL_START = 5;
    private static final int OUTPUT_START = 6;
    private static final int PLAYER_INVENTORY_START = 24;

    private final Container seedReserve;
    private final Container outputInventory;
    private final Container soilSupply;
    private final Container waterTool;
    private final ContainerLevelAccess access;
    private final @Nullable FarmStationBlockEntity blockEntity;
    private final DataSlot enabledSlot;
    private final DataSlot statusSlot;
    private final DataSlot radiusSlot;
    private final DataSlot targetCropSlot;
    private final DataSlot areaModeSlot;
    private final DataSlot seedReserveCountSlot;
    private final DataSlot seedReserveTargetSlot;

    /**
     * Client constructor: local containers sized 4, 1, 1 and 18 in seed, soil, water, output
     * order, matching the private constructor's parameters, and no block entity.
     */
    public FarmStationMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(4), new SimpleContainer(1), new SimpleContainer(1), new SimpleContainer(18), ContainerLevelAccess.NULL, null);
    }

    public FarmStationMenu(int containerId, Inventory playerInventory, FarmStationBlockEntity station) {
        // Server constructor: uses the station's own inventories and binds access to its position
        // for range checks.
        this(containerId, playerInventory, station.getSeedReserve(), station.getSoilSupply(), station.getWaterTool(), station.getOutputInventory(), ContainerLevelAccess.create(station.getLevel(), station.getBlockPos()), station);
    }

    private FarmStationMenu(
            int containerId,
            Inventory playerInventory,
            Container seedReserve,
            Container soilSupply,
            Container waterTool,
            Container outputInventory,
            ContainerLevelAccess access,
            @Nullable FarmStationBlockEntity blockEntity
    ) {
        super(ModMenus.FARM_STATION.get(), containerId);
        // Rejects any container smaller than the slot loops below read.
        checkContainerSize(seedReserve, 4);
        checkContainerSize(outputInventory, 18);
        checkContainerSize(soilSupply, 1);
        checkContainerSize(waterTool, 1);

        this.seedReserve = seedReserve;
        this.soilSupply = soilSupply;
        this.waterTool = waterTool;
        this.outputInventory = outputInventory;
        this.access = access;
        this.blockEntity = blockEntity;

        // Registration order sets each data slot's sync index and is the same for both
        // constructors.
        this.enabledSlot = addDataSlot(createEnabledSlot(blockEntity));
        this.statusSlot = addDataSlot(createStatusSlot(blockEntity));
        this.radiusSlot = addDataSlot(createRadiusSlot(blockEntity));
        this.targetCropSlot = addDataSlot(createTargetCropSlot(blockEntity));
        this.areaModeSlot = addDataSlot(createAreaModeSlot(blockEntity));
        this.seedReserveCountSlot = addDataSlot(createSeedReserveCountSlot(blockEntity));
        this.seedReserveTargetSlot = addDataSlot(createSeedReserveTargetSlot(blockEntity));

        for (int slot = 0; slot < 4; slot++) {
            addSlot(new SeedReserveSlot(seedReserve, slot, 26 + slot * 18, 96));
        }

        addSlot(new SoilSupplySlot(soilSupply, 0, 107, 96));

        addSlot(new WaterToolSlot(waterTool, 0, 143, 96));

        // Lays outputs in three columns by six rows: slot 7 is column 1, row 2, drawn at x 27, y
        // 168. These are plain slots that accept any item, which lets quickMoveStack fall back to
        // them.
        for (int slot = 0; slot < 18; slot++) {
            int column = slot % 3;
            int row = slot / 3;
            addSlot(new Slot(outputInventory, slot, 9 + column * 18, 132 + row * 18));
        }

        // Player slots follow the station's 24 slots, so they begin at index 24.
        addStandardInventorySlots(playerInventory, 78, 132);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Any station slot, outputs included, empties toward the player inventory, last slot
        // first.
        if (slotIndex < PLAYER_INVENTORY_START) {
            if (!moveItemStackTo(stack, PLAYER_INVENTORY_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player items first try the one typed range whose filter they pass: a replant item
            // goes to seed reserve 0–3, a soil item to slot 4, a water bucket to slot 5.
            if (FarmStationBlockEntity.isValidReplantItem(stack)) {
                moveItemStackTo(stack, SEED_RESERVE_START, SOIL_SUPPLY_START, false);
            } else if (FarmStationBlockEntity.isValidSoilItem(stack)) {
                moveItemStackTo(stack, SOIL_SUPPLY_START, WATER_TOOL_START, false);
            } else if (FarmStationBlockEntity.isWaterBucket(stack)) {
                moveItemStackTo(stack, WATER_TOOL_START, OUTPUT_START, false);
            }

            // Whatever is left, including items matching no filter, goes into the output grid; if
            // none of it fits there, EMPTY is returned.
            if (!stack.isEmpty() && !moveItemStackTo(stack, OUTPUT_START, PLAYER_INVENTORY_START, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.FARM_STATION.get());
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // The client copy has no block entity and an out-of-range player is refused, so no button
        // acts without a block entity in reach.
        if (blockEntity == null || !stillValid(player)) {
            return false;
        }

        if (buttonId == TOGGLE_ENABLED_BUTTON_ID) {
            blockEntity.toggleEnabled();
            return true;
        } else if (buttonId == SHOW_AREA_BUTTON_ID) {
            blockEntity.showAreaPreview();
            return true;
        } else if (buttonId == DECREASE_RADIUS_BUTTON_ID) {
            // Radius changes in steps of 2; from the client default of 8, one decrease requests 6.
            blockEntity.adjustWorkRadius(-2);
            return true;
        } else if (buttonId == INCREASE_RADIUS_BUTTON_ID) {
            blockEntity.adjustWorkRadius(2);
            return true;
        } else if (buttonId == CYCLE_TARGET_CROP_BUTTON_ID) {
            blockEntity.cycleTargetCrop();
            return true;
        } else if (buttonId == CYCLE_AREA_MODE_BUTTON_ID) {
            blockEntity.cycleAreaMode();
            return true;
        } else if (buttonId == ADOPT_FARM_BUTTON_ID) {
            // Adopting needs a ServerLevel; on any other level the press returns false.
            if (blockEntity.getLevel() instanceof ServerLevel serverLevel) {
                blockEntity.adoptExistingFarm(serverLevel);
                return true;
            }
            return false;
        } else if (buttonId == CLEAR_FARM_BUTTON_ID) {
            blockEntity.clearAdoptedFarm();
            return true;
        }

        return false;
    }

    public boolean isEnabled() {
        return enabledSlot.get() != 0;
    }

    public FarmStationBlockEntity.WorkStatus getWorkStatus() {
        return FarmStationBlockEntity.WorkStatus.byId(statusSlot.get());
    }

    public int getWorkRadius() {
        // Raw synced radius, not clamped here.
        return radiusSlot.get();
    }

    public FarmStationBlockEntity.TargetCrop getTargetCrop() {
        return FarmStationBlockEntity.TargetCrop.byId(targetCropSlot.get());
    }

    public FarmStationBlockEntity.FarmAreaMode getAreaMode() {
        return FarmStationBlockEntity.FarmAreaMode.byId(areaModeSlot.get());
    }

    public int getSelectedSeedReserveCount() {
        return seedReserveCountSlot.get();
    }

    public int getSeedReserveTarget() {
        return seedReserveTargetSlot.get();
    }

    /**
     * Enables the decrease button only above 4: starting from 8, two presses reach 4 and disable
     * it.
     */
    public boolean canDecreaseRadius() {
        return getWorkRadius() > 4;
    }

    /**
     * Enables the increase button only below 12: from 8, two presses reach 12.
     */
    public boolean canIncreaseRadius() {
        return getWorkRadius() < 12;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        seedReserve.stopOpen(player);
        soilSupply.stopOpen(player);
        waterTool.stopOpen(player);
        outputInventory.stopOpen(player);
    }

    private static DataSlot createEnabledSlot(@Nullable FarmStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        // Two-way: 1 or 0 from the enabled flag; any nonzero write sets it enabled.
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

    private static DataSlot createStatusSlot(@Nullable FarmStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                // Status travels as its id; a write is decoded with WorkStatus.byId and stored on
                // the block entity.
                return blockEntity.getWorkStatus().getId();
            }

            @Override
            public void set(int value) {
                blockEntity.setWorkStatus(FarmStationBlockEntity.WorkStatus.byId(value));
            }
        };
    }

    private static DataSlot createRadiusSlot(@Nullable FarmStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            // The client copy starts at radius 8 rather than 0 until synced values arrive.
            DataSlot slot = DataSlot.standalone();
            slot.set(8);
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

    private static DataSlot createTargetCropSlot(@Nullable FarmStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            DataSlot slot = DataSlot.standalone();
            // Client default is WHEAT's id rather than 0.
            slot.set(FarmStationBlockEntity.TargetCrop.WHEAT.getId());
            return slot;
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getTargetCrop().getId();
            }

            @Override
            public void set(int value) {
                blockEntity.setTargetCrop(FarmStationBlockEntity.TargetCrop.byId(value));
            }
        };
    }

    private static DataSlot createAreaModeSlot(@Nullable FarmStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            DataSlot slot = DataSlot.standalone();
            // Client default is NEW_FIELD's id rather than 0.
            slot.set(FarmStationBlockEntity.FarmAreaMode.NEW_FIELD.getId());
            return slot;
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getAreaMode().getId();
            }

            @Override
            public void set(int value) {
                blockEntity.setAreaMode(FarmStationBlockEntity.FarmAreaMode.byId(value));
            }
        };
    }

    private static DataSlot createSeedReserveCountSlot(@Nullable FarmStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        // Read-only: the count comes from the block entity and writes are ignored; the seed
        // reserve target slot below works the same way.
        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getSelectedSeedReserveCount();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static DataSlot createSeedReserveTargetSlot(@Nullable FarmStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getSeedReserveTarget();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static final class SeedReserveSlot extends Slot {
        private SeedReserveSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Same replant filter quickMoveStack uses to pick slots 0–3, so hand placement and
            // shift-clicks agree.
            return FarmStationBlockEntity.isValidReplantItem(stack);
        }
    }

    private static final class SoilSupplySlot extends Slot {
        private SoilSupplySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only items that pass isValidSoilItem may be placed here.
            return FarmStationBlockEntity.isValidSoilItem(stack);
        }
    }

    private static final class WaterToolSlot extends Slot {
        private WaterToolSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Accepts only items that pass isWaterBucket.
            return FarmStationBlockEntity.isWaterBucket(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}

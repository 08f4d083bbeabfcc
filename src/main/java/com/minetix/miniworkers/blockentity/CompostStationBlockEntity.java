/*
 * Runs a composting machine that takes compostable items from a nine-slot input into a pool of
 * points, spends 700 points to start a timed batch, and then tries to insert bone meal into a
 * three-slot output through the work service. serverTick acts as a state machine that checks its
 * cases in a fixed order: disabled, finished batch waiting for output, running batch, enough
 * points to start, and otherwise input collection. Input is still collected while a batch runs, so
 * the next batch can fill up in advance. The status enum and the block's STAGE property mirror
 * this state for the menu and the model, and load/save persist every counter except status, which
 * is derived again on load.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.CompostStationBlock;
import com.minetix.miniworkers.logic.CompostStationItemHandler;
import com.minetix.miniworkers.logic.CompostStationWorkService;
import com.minetix.miniworkers.menu.CompostStationMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

public class CompostStationBlockEntity extends BlockEntity implements MenuProvider {
    public static final int INPUT_SIZE = 9;
    public static final int OUTPUT_SIZE = 3;
    public static final int BATCH_POINTS = 700;
    /**
     * The pool holds at most one batch's worth of points, so startBatch always leaves it at zero,
     * and loadAdditional clamps saved values to this cap.
     */
    public static final int MAX_STORED_POINTS = BATCH_POINTS;
    /**
     * At the normal 20 ticks per second this is about 90 seconds per batch.
     */
    public static final int COMPOSTING_TIME_TICKS = 1800;

    /**
     * The cooldown counts down to zero and resets to this value on the tick that consumes, so an
     * item is taken at most once every 21 ticks.
     */
    private static final int INPUT_INTERVAL_TICKS = 20;
    /**
     * Same countdown pattern as the input: a failed bone meal insert is retried 21 ticks later.
     */
    private static final int OUTPUT_RETRY_TICKS = 20;
    private static final String INPUT_INVENTORY_TAG = "InputInventory";
    private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
    private static final String STORED_POINTS_TAG = "StoredCompostPoints";
    private static final String CYCLE_TICKS_TAG = "CompostingTicks";
    private static final String BATCH_RUNNING_TAG = "BatchRunning";
    private static final String FINISHED_BATCH_TAG = "FinishedBatchReady";
    private static final String INPUT_COOLDOWN_TAG = "InputCooldown";
    private static final String OUTPUT_COOLDOWN_TAG = "OutputCooldown";

    /**
     * Only stacks that pass the work service's compostable check can be placed here, and any edit
     * is forwarded to the block entity so the change gets saved.
     */
    private final SimpleContainer inputInventory = new SimpleContainer(INPUT_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isCompostable(stack);
        }

        @Override
        public void setChanged() {
            CompostStationBlockEntity.this.setChanged();
        }
    };

    private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
        @Override
        public void setChanged() {
            CompostStationBlockEntity.this.setChanged();
        }
    };

    /**
     * These wrappers share the containers above. automationHandler combines them for external item
     * transfer through getItemHandler, while tickFinishedBatch writes to outputHandler directly.
     */
    private final ResourceHandler<ItemResource> inputHandler = VanillaContainerWrapper.of(inputInventory);
    private final ResourceHandler<ItemResource> outputHandler = VanillaContainerWrapper.of(outputInventory);
    private final ResourceHandler<ItemResource> automationHandler =
        new CompostStationItemHandler(inputHandler, outputHandler);

    /**
     * Status is cached here. setStatus marks the block entity dirty only when the value actually
     * changes.
     */
    private CompostStatus status = CompostStatus.FILLING;
    private int storedCompostPoints;
    private int compostingTicks;
    private int inputCooldown;
    private int outputCooldown;
    private boolean batchRunning;
    private boolean finishedBatchReady;

    public CompostStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.COMPOST_STATION.get(), worldPosition, blockState);
        // Spread input collection of different stations over the interval
        this.inputCooldown = Math.floorMod(Long.hashCode(worldPosition.asLong()), INPUT_INTERVAL_TICKS);
    }

    public static void serverTick(
        Level level,
        BlockPos pos,
        BlockState state,
        CompostStationBlockEntity station
    ) {
        // Client copies never advance, so all progress is decided on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // While disabled, every counter is frozen and neither input nor output is touched.
        if (!state.getValue(CompostStationBlock.ENABLED)) {
            station.setStatus(CompostStatus.PAUSED);
            station.updateVisualStage();
            return;
        }

        // A finished batch takes priority: until its bone meal leaves, no input is collected and
        // no new batch starts.
        if (station.finishedBatchReady) {
            station.tickFinishedBatch();
            station.updateVisualStage();
            return;
        }

        if (station.batchRunning) {
            station.tickActiveBatch(serverLevel);
            station.updateVisualStage();
            return;
        }

        // This is reached only with no batch running or waiting. That is why points collected
        // during a batch start the next one here.
        if (station.storedCompostPoints >= BATCH_POINTS) {
            station.startBatch(serverLevel);
            station.updateVisualStage();
            return;
        }

        station.tickInputCollection();

        boolean hasInput = CompostStationWorkService.hasConsumableInput(
            station.inputInventory,
            station.storedCompostPoints,
            BATCH_POINTS
        );
        // NO_COMPOSTABLES needs both an empty pool and nothing usable in the input, so a partly
        // filled pool still reports FILLING.
        station.setStatus(
            !hasInput && station.storedCompostPoints <= 0
                ? CompostStatus.NO_COMPOSTABLES
                : CompostStatus.FILLING
        );
        station.updateVisualStage();
    }

    public static boolean isCompostable(ItemStack stack) {
        return CompostStationWorkService.isCompostable(stack);
    }

    public SimpleContainer getInputInventory() {
        return inputInventory;
    }

    public SimpleContainer getOutputInventory() {
        return outputInventory;
    }

    public ResourceHandler<ItemResource> getItemHandler() {
        return automationHandler;
    }

    public boolean isEnabled() {
        return getBlockState().getValue(CompostStationBlock.ENABLED);
    }

    public void setEnabled(boolean enabled) {
        // This is a no-op without a level or when the state already matches, which avoids a
        // needless block update and status change.
        if (level == null || isEnabled() == enabled) {
            return;
        }

        level.setBlock(worldPosition, getBlockState().setValue(CompostStationBlock.ENABLED, enabled), Block.UPDATE_ALL);
        setStatus(enabled ? deriveStatus() : CompostStatus.PAUSED);
        setChanged();
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    public CompostStatus getStatus() {
        return status;
    }

    public int getStoredCompostPoints() {
        return storedCompostPoints;
    }

    public int getCompostingProgress() {
        if (finishedBatchReady) {
            return 100;
        }

        // Integer percentage, for example 900 ticks gives 900*100/1800 = 50. Outside a running or
        // finished batch it is 0.
        return batchRunning ? Math.clamp(compostingTicks * 100 / COMPOSTING_TIME_TICKS, 0, 100) : 0;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.miniworkers.compost_station");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CompostStationMenu(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // The containers are emptied first so nothing from before the load remains in slots the
        // saved data does not fill.
        this.inputInventory.clearContent();
        this.outputInventory.clearContent();
        ContainerHelper.loadAllItems(input.childOrEmpty(INPUT_INVENTORY_TAG), this.inputInventory.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());
        this.storedCompostPoints = Math.clamp(input.getIntOr(STORED_POINTS_TAG, 0), 0, MAX_STORED_POINTS);
        this.compostingTicks = Math.clamp(input.getIntOr(CYCLE_TICKS_TAG, 0), 0, COMPOSTING_TIME_TICKS);
        this.batchRunning = input.getBooleanOr(BATCH_RUNNING_TAG, false);
        this.finishedBatchReady = input.getBooleanOr(FINISHED_BATCH_TAG, false);
        this.inputCooldown = Math.clamp(input.getIntOr(INPUT_COOLDOWN_TAG, 0), 0, INPUT_INTERVAL_TICKS);
        this.outputCooldown = Math.clamp(input.getIntOr(OUTPUT_COOLDOWN_TAG, 0), 0, OUTPUT_RETRY_TICKS);

        // Finished and running are kept mutually exclusive, and a finished batch always reads as
        // full progress.
        if (finishedBatchReady) {
            batchRunning = false;
            compostingTicks = COMPOSTING_TIME_TICKS;
        }

        // Status is not saved, so it is rebuilt from the loaded flags and the block's ENABLED
        // property.
        status = isEnabled() ? deriveStatus() : CompostStatus.PAUSED;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        ContainerHelper.saveAllItems(output.child(INPUT_INVENTORY_TAG), this.inputInventory.getItems());
        ContainerHelper.saveAllItems(output.child(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());
        output.putInt(STORED_POINTS_TAG, storedCompostPoints);
        output.putInt(CYCLE_TICKS_TAG, compostingTicks);
        output.putBoolean(BATCH_RUNNING_TAG, batchRunning);
        output.putBoolean(FINISHED_BATCH_TAG, finishedBatchReady);
        output.putInt(INPUT_COOLDOWN_TAG, inputCooldown);
        output.putInt(OUTPUT_COOLDOWN_TAG, outputCooldown);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            Containers.dropContents(level, pos, inputInventory);
            Containers.dropContents(level, pos, outputInventory);
            // A completed batch not yet moved to the output is dropped as one bone meal so it is
            // not lost. The flag is then cleared so the pending batch is not counted again.
            if (finishedBatchReady) {
                Containers.dropItemStack(
                    level,
                    pos.getX() + 0.5D,
                    pos.getY() + 0.5D,
                    pos.getZ() + 0.5D,
                    new ItemStack(Items.BONE_MEAL)
                );
                finishedBatchReady = false;
            }
        }

        super.preRemoveSideEffects(pos, state);
    }

    /**
     * The first insert attempt comes 21 ticks after the batch finishes, because tickActiveBatch
     * sets the cooldown. While waiting, OUTPUT_FULL is kept so a full output stays visible between
     * retries.
     */
    private void tickFinishedBatch() {
        if (outputCooldown > 0) {
            outputCooldown--;
            if (status != CompostStatus.OUTPUT_FULL) {
                setStatus(CompostStatus.READY);
            }
            return;
        }

        // On success the station returns to its idle state, and deriveStatus picks FILLING or
        // NO_COMPOSTABLES from the remaining points and input.
        if (CompostStationWorkService.tryInsertBoneMeal(outputHandler)) {
            finishedBatchReady = false;
            compostingTicks = 0;
            outputCooldown = 0;
            setStatus(deriveStatus());
            setChanged();
            return;
        }

        outputCooldown = OUTPUT_RETRY_TICKS;
        setStatus(CompostStatus.OUTPUT_FULL);
    }

    private void tickActiveBatch(ServerLevel level) {
        tickInputCollection();
        // The min caps the counter at the batch length.
        compostingTicks = Math.min(COMPOSTING_TIME_TICKS, compostingTicks + 1);
        setStatus(storedCompostPoints >= BATCH_POINTS ? CompostStatus.NEXT_BATCH_READY : CompostStatus.COMPOSTING);

        // The block entity is marked dirty only every 20 ticks rather than every tick. A save can
        // therefore lag progress by up to 19 ticks.
        if (compostingTicks % 20 == 0) {
            setChanged();
        }

        if (compostingTicks < COMPOSTING_TIME_TICKS) {
            return;
        }

        batchRunning = false;
        finishedBatchReady = true;
        // This delays the first output attempt so the READY state holds briefly after the sound
        // plays.
        outputCooldown = OUTPUT_RETRY_TICKS;
        setStatus(CompostStatus.READY);
        setChanged();
        level.playSound(null, worldPosition, SoundEvents.COMPOSTER_READY, SoundSource.BLOCKS, 0.65F, 1.05F);
    }

    private void startBatch(ServerLevel level) {
        // serverTick calls this only when the pool holds at least BATCH_POINTS, so the pool never
        // goes negative.
        storedCompostPoints -= BATCH_POINTS;
        compostingTicks = 0;
        batchRunning = true;
        setStatus(CompostStatus.COMPOSTING);
        setChanged();
        level.playSound(null, worldPosition, SoundEvents.COMPOSTER_FILL_SUCCESS, SoundSource.BLOCKS, 0.45F, 0.9F);
    }

    private void tickInputCollection() {
        // Input items stay in their slots once the pool is full.
        if (storedCompostPoints >= BATCH_POINTS) {
            return;
        }

        if (inputCooldown > 0) {
            inputCooldown--;
            return;
        }

        // The cooldown resets even when nothing was consumed, so an empty input is checked only
        // once per interval.
        inputCooldown = INPUT_INTERVAL_TICKS;
        int addedPoints = CompostStationWorkService.consumeOneCompostable(inputInventory, storedCompostPoints, BATCH_POINTS);
        if (addedPoints > 0) {
            // The total is capped at the batch size. For example, 650 stored plus 65 added gives
            // min(700, 715) = 700, and any excess points are lost.
            storedCompostPoints = Math.min(BATCH_POINTS, storedCompostPoints + addedPoints);
            setChanged();
        }
    }

    /**
     * Recomputes status from the flags in the same priority order serverTick uses, except for the
     * disabled case, which callers handle.
     */
    private CompostStatus deriveStatus() {
        if (finishedBatchReady) {
            return CompostStatus.READY;
        }

        if (batchRunning) {
            return storedCompostPoints >= BATCH_POINTS ? CompostStatus.NEXT_BATCH_READY : CompostStatus.COMPOSTING;
        }

        return storedCompostPoints <= 0
            && !CompostStationWorkService.hasConsumableInput(inputInventory, storedCompostPoints, BATCH_POINTS)
            ? CompostStatus.NO_COMPOSTABLES
            : CompostStatus.FILLING;
    }

    private void setStatus(CompostStatus status) {
        if (this.status != status) {
            this.status = status;
            setChanged();
        }
    }

    private void updateVisualStage() {
        if (level == null) {
            return;
        }

        // Stage 3 means finished, 2 means composting, 1 means points stored, and 0 means empty.
        int stage = finishedBatchReady ? 3 : batchRunning ? 2 : storedCompostPoints > 0 ? 1 : 0;
        BlockState state = getBlockState();
        // Blocks without STAGE are skipped, and an unchanged stage is not written again, which
        // avoids a block update on every tick.
        if (!state.hasProperty(CompostStationBlock.STAGE)
            || state.getValue(CompostStationBlock.STAGE) == stage) {
            return;
        }

        level.setBlock(worldPosition, state.setValue(CompostStationBlock.STAGE, stage), Block.UPDATE_ALL);
    }

    public enum CompostStatus {
        PAUSED,
        NO_COMPOSTABLES,
        FILLING,
        COMPOSTING,
        READY,
        OUTPUT_FULL,
        NEXT_BATCH_READY;

        /**
         * The id is the ordinal, so reordering or inserting constants changes the ids that byId
         * decodes.
         */
        public int getId() {
            return ordinal();
        }

        public static CompostStatus byId(int id) {
            CompostStatus[] values = values();
            // Out-of-range ids are clamped rather than rejected, for example -1 becomes PAUSED and
            // 99 becomes NEXT_BATCH_READY.
            return values[Math.clamp(id, 0, values.length - 1)];
        }
    }
}

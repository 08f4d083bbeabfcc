/*
 * Runs a compacting machine block entity that turns ingredients into compacted results. Each
 * server tick it resolves the target slots into cached recipes, takes matching ingredients from
 * the nine input slots, runs a timed cycle, and then moves the result into the six output slots.
 * serverTick checks, in order, the ENABLED property, a finished result still waiting for output
 * space, a running cycle, and only then whether a new cycle can start, so at most one result is in
 * flight. The cycle state (activeResult, pendingResult, compactingTicks, cycleActive,
 * outputCooldown) lasts across ticks, is written by saveAdditional and is bounded again by
 * loadAdditional. Automation reaches the input and output through one handler built from both
 * wrappers and given isValidInput.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.CompactorStationBlock;
import com.minetix.miniworkers.logic.CompactingRecipeResolver;
import com.minetix.miniworkers.logic.CompactorStationItemHandler;
import com.minetix.miniworkers.logic.CompactorStationWorkService;
import com.minetix.miniworkers.logic.CompactorTier;
import com.minetix.miniworkers.menu.CompactorStationMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.Optional;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

public class CompactorStationBlockEntity extends BlockEntity implements MenuProvider {
    public static final int INPUT_SIZE = 9;
    /**
     * Fixes the length of the recipe cache and of the target and preview containers.
     * getTargetCount decides how many of these slots are actually read.
     */
    public static final int MAX_TARGET_SIZE = 5;
    public static final int OUTPUT_SIZE = 6;

    /**
     * Number of ticks tickPendingResult waits after a failed insert before it tries again. It is
     * also the upper bound applied to a loaded cooldown.
     */
    private static final int OUTPUT_RETRY_TICKS = 20;
    private static final String INPUT_INVENTORY_TAG = "InputInventory";
    private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
    /**
     * Both constants hold the same string, so slot 0 is saved under the bare prefix and slot n
     * under the prefix plus n.
     */
    private static final String LEGACY_TARGET_TAG = "GhostTarget";
    private static final String TARGET_TAG_PREFIX = "GhostTarget";
    private static final String ACTIVE_RESULT_TAG = "ActiveResult";
    private static final String PENDING_RESULT_TAG = "PendingResult";
    private static final String CYCLE_TICKS_TAG = "CompactingTicks";
    private static final String CYCLE_ACTIVE_TAG = "CycleActive";
    private static final String OUTPUT_COOLDOWN_TAG = "OutputCooldown";

    /**
     * Placement is refused for any stack that matches no cached recipe ingredient. The recipe
     * array starts out all null, so nothing can be placed here until the first refresh has run.
     */
    private final SimpleContainer inputInventory = new SimpleContainer(INPUT_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isValidInput(stack);
        }

        @Override
        public void setChanged() {
            CompactorStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Ghost targets hold one item per slot. Any change reported here marks the recipe cache dirty,
     * so the next refreshRecipes resolves the targets again.
     */
    private final SimpleContainer targetInventory = new SimpleContainer(MAX_TARGET_SIZE) {
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            CompactorStationBlockEntity.this.recipesDirty = true;
            CompactorStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Shows the ingredient of each resolved recipe as a one-item stack. Only refreshRecipes writes
     * to it, and it has no change hook, so editing it neither marks the entity dirty nor affects
     * any recipe.
     */
    private final SimpleContainer recipePreviewInventory = new SimpleContainer(MAX_TARGET_SIZE);

    private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
        @Override
        public void setChanged() {
            CompactorStationBlockEntity.this.setChanged();
        }
    };

    private final ResourceHandler<ItemResource> inputHandler = VanillaContainerWrapper.of(inputInventory);
    private final ResourceHandler<ItemResource> outputHandler = VanillaContainerWrapper.of(outputInventory);
    private final ResourceHandler<ItemResource> automationHandler = new CompactorStationItemHandler(
            inputHandler, outputHandler, this::isValidInput);

    /**
     * Indexed by target slot, where null means the target is empty or did not resolve. After a
     * refresh, every index from getTargetCount up to MAX_TARGET_SIZE is null.
     */
    private final CompactingRecipeResolver.CompactingRecipe[] recipes = new CompactingRecipeResolver.CompactingRecipe[MAX_TARGET_SIZE];
    private CompactorStatus status = CompactorStatus.NO_TARGET;
    /**
     * Holds the result only while cycleActive is true; loading and removal both treat an empty
     * value as meaning no cycle.
     */
    private ItemStack activeResult = ItemStack.EMPTY;
    /**
     * A finished result that has not fit into the output yet. While it is non-empty, no new cycle
     * starts.
     */
    private ItemStack pendingResult = ItemStack.EMPTY;
    /**
     * Counts from 0 up to getCycleTicks and is left at the full value while a result is pending.
     */
    private int compactingTicks;
    private int outputCooldown;
    private boolean cycleActive;
    /**
     * Starts as true so the first server tick resolves the targets.
     */
    private boolean recipesDirty = true;

    public CompactorStationBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.COMPACTOR_STATION.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CompactorStationBlockEntity station) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Runs before the ENABLED check, so the preview and isValidInput stay current while the
        // machine is paused.
        station.refreshRecipes(serverLevel);
        if (!state.getValue(CompactorStationBlock.ENABLED)) {
            station.setStatus(CompactorStatus.PAUSED);
            station.updateActiveState(false);
            return;
        }

        // A stored result takes priority over everything else. Until it reaches the output the
        // machine stays inactive and cannot consume more input.
        if (!station.pendingResult.isEmpty()) {
            station.tickPendingResult();
            station.updateActiveState(false);
            return;
        }

        if (station.cycleActive) {
            station.tickActiveCycle(serverLevel);
            return;
        }

        // From here on no cycle is running, so the ACTIVE property is cleared before the checks
        // run.
        station.updateActiveState(false);
        if (!station.hasAnyTarget()) {
            station.setStatus(CompactorStatus.NO_TARGET);
            return;
        }

        if (!station.hasAnyValidRecipe()) {
            station.setStatus(CompactorStatus.INVALID_TARGET);
            return;
        }

        CompactingRecipeResolver.CompactingRecipe runnable = station.findRunnableRecipe();
        if (runnable == null) {
            station.setStatus(CompactorStatus.NO_INGREDIENTS);
            return;
        }

        // Room for the result is checked before any input is consumed, so ingredients are only
        // taken when the output currently has space.
        if (!CompactorStationWorkService.canInsertResult(station.outputHandler, runnable.result())) {
            station.setStatus(CompactorStatus.OUTPUT_FULL);
            return;
        }

        // If consumption reports failure, no cycle starts and this tick leaves the status
        // unchanged.
        if (CompactorStationWorkService.consumeRequiredInput(station.inputInventory, runnable)) {
            station.startCycle(serverLevel, runnable.result());
        }
    }

    public CompactorTier getTier() {
        // Falls back to BASIC when the current block state is not a compactor station block.
        return getBlockState().getBlock() instanceof CompactorStationBlock block ? block.getTier() : CompactorTier.BASIC;
    }

    public int getTargetCount() {
        return getTier().targetSlots();
    }

    public int getCycleTicks() {
        return getTier().cycleTicks();
    }

    public SimpleContainer getInputInventory() {
        return inputInventory;
    }

    public SimpleContainer getTargetInventory() {
        return targetInventory;
    }

    public SimpleContainer getRecipePreviewInventory() {
        return recipePreviewInventory;
    }

    public SimpleContainer getOutputInventory() {
        return outputInventory;
    }

    public ResourceHandler<ItemResource> getItemHandler() {
        return automationHandler;
    }

    public ItemStack getTarget(int slot) {
        // A slot outside the tier's range reads as EMPTY instead of throwing.
        return slot >= 0 && slot < getTargetCount() ? targetInventory.getItem(slot) : ItemStack.EMPTY;
    }

    public void setTarget(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getTargetCount()) {
            return;
        }

        // Storing the item goes through the target container's hook and marks the recipes dirty.
        // On the server, the refresh and status update that follow make the new target take effect
        // at once instead of on the next tick.
        targetInventory.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        if (level instanceof ServerLevel serverLevel) {
            refreshRecipes(serverLevel);
            setStatus(isEnabled() ? deriveStatus() : CompactorStatus.PAUSED);
        }
    }

    /**
     * Only the first getTargetCount cached recipes are checked, so targets beyond the tier are
     * ignored.
     */
    public boolean isValidInput(ItemStack stack) {
        for (int slot = 0; slot < getTargetCount(); slot++) {
            CompactingRecipeResolver.CompactingRecipe recipe = recipes[slot];
            if (recipe != null && CompactorStationWorkService.matchesIngredient(stack, recipe)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return getBlockState().getValue(CompactorStationBlock.ENABLED);
    }

    public void setEnabled(boolean enabled) {
        // Does nothing without a level or when the value would not change, so repeated toggles
        // never trigger extra block updates.
        if (level == null || isEnabled() == enabled) {
            return;
        }

        // Flag 3 notifies neighbours and sends the new state to clients.
        level.setBlock(worldPosition, getBlockState().setValue(CompactorStationBlock.ENABLED, enabled), 3);
        setStatus(enabled ? deriveStatus() : CompactorStatus.PAUSED);
        setChanged();
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    public CompactorStatus getStatus() {
        return status;
    }

    /**
     * Returns 100 while a result is pending. Otherwise it uses integer division: with 40 cycle
     * ticks, 10 elapsed ticks gives 1000 / 40 = 25.
     */
    public int getCompactingProgress() {
        if (!pendingResult.isEmpty()) {
            return 100;
        }
        return cycleActive ? Math.clamp(compactingTicks * 100 / getCycleTicks(), 0, 100) : 0;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CompactorStationMenu(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // All four containers are cleared first, so slots missing from the saved data do not keep
        // their previous contents.
        inputInventory.clearContent();
        targetInventory.clearContent();
        recipePreviewInventory.clearContent();
        outputInventory.clearContent();

        // Loading into the backing lists skips the container change hooks, which is why
        // recipesDirty is set by hand further down.
        ContainerHelper.loadAllItems(input.childOrEmpty(INPUT_INVENTORY_TAG), inputInventory.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(OUTPUT_INVENTORY_TAG), outputInventory.getItems());
        // Slot 0 keeps the unsuffixed tag; further slots append their index.
        targetInventory.setItem(0, readSingleStack(input, LEGACY_TARGET_TAG));
        // The slot count comes from the current block state, so only as many targets as the tier
        // allows are read.
        for (int slot = 1; slot < getTargetCount(); slot++) {
            targetInventory.setItem(slot, readSingleStack(input, targetTag(slot)));
        }
        activeResult = readSingleStack(input, ACTIVE_RESULT_TAG);
        pendingResult = readSingleStack(input, PENDING_RESULT_TAG);
        // Saved values are forced back into valid ranges; for example, a saved tick count above
        // the tier's cycle length is cut down to that length.
        compactingTicks = Math.clamp(input.getIntOr(CYCLE_TICKS_TAG, 0), 0, getCycleTicks());
        // A cycle is only restored if its result is also present.
        cycleActive = input.getBooleanOr(CYCLE_ACTIVE_TAG, false) && !activeResult.isEmpty();
        outputCooldown = Math.clamp(input.getIntOr(OUTPUT_COOLDOWN_TAG, 0), 0, OUTPUT_RETRY_TICKS);

        // A pending result takes priority over a half-loaded cycle: the cycle is dropped and the
        // tick count is set to full, so progress shows 100.
        if (!pendingResult.isEmpty()) {
            cycleActive = false;
            activeResult = ItemStack.EMPTY;
            compactingTicks = getCycleTicks();
        }

        recipesDirty = true;
        status = isEnabled() ? deriveStatus() : CompactorStatus.PAUSED;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Targets beyond the tier count are not written, and empty single stacks are left out
        // entirely so that reading them falls back to EMPTY.
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output.child(INPUT_INVENTORY_TAG), inputInventory.getItems());
        ContainerHelper.saveAllItems(output.child(OUTPUT_INVENTORY_TAG), outputInventory.getItems());
        storeSingleStack(output, LEGACY_TARGET_TAG, targetInventory.getItem(0));
        for (int slot = 1; slot < getTargetCount(); slot++) {
            storeSingleStack(output, targetTag(slot), targetInventory.getItem(slot));
        }
        storeSingleStack(output, ACTIVE_RESULT_TAG, activeResult);
        storeSingleStack(output, PENDING_RESULT_TAG, pendingResult);
        output.putInt(CYCLE_TICKS_TAG, compactingTicks);
        output.putBoolean(CYCLE_ACTIVE_TAG, cycleActive);
        output.putInt(OUTPUT_COOLDOWN_TAG, outputCooldown);
    }

    /**
     * Drops the inputs, the outputs, and any pending or in-progress result at the block centre;
     * ghost targets and previews are not dropped. The fields are cleared after each drop, so the
     * same stack is not dropped twice.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            Containers.dropContents(level, pos, inputInventory);
            Containers.dropContents(level, pos, outputInventory);

            if (!pendingResult.isEmpty()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, pendingResult.copy());
                pendingResult = ItemStack.EMPTY;
            }
            if (cycleActive && !activeResult.isEmpty()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, activeResult.copy());
                activeResult = ItemStack.EMPTY;
                cycleActive = false;
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Skips all work unless the target container has changed. Slots at or past the tier count are
     * forced to null and their previews are emptied.
     */
    private void refreshRecipes(ServerLevel level) {
        if (!recipesDirty) {
            return;
        }

        for (int slot = 0; slot < MAX_TARGET_SIZE; slot++) {
            Optional<CompactingRecipeResolver.CompactingRecipe> resolved = slot < getTargetCount()
                    ? CompactingRecipeResolver.resolve(level, targetInventory.getItem(slot))
                    : Optional.empty();
            recipes[slot] = resolved.orElse(null);
            recipePreviewInventory.setItem(slot, recipes[slot] == null ? ItemStack.EMPTY : recipes[slot].ingredient().copyWithCount(1));
        }

        recipesDirty = false;
        setChanged();
    }

    private boolean hasAnyTarget() {
        for (int slot = 0; slot < getTargetCount(); slot++) {
            if (!targetInventory.getItem(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasAnyValidRecipe() {
        for (int slot = 0; slot < getTargetCount(); slot++) {
            if (recipes[slot] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans target slots in ascending order, so when several recipes have enough input, the
     * lowest-index target is chosen.
     */
    private CompactingRecipeResolver.@Nullable CompactingRecipe findRunnableRecipe() {
        for (int slot = 0; slot < getTargetCount(); slot++) {
            CompactingRecipeResolver.CompactingRecipe recipe = recipes[slot];
            if (recipe != null && CompactorStationWorkService.hasRequiredInput(inputInventory, recipe)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Resets the tick count, switches the block to ACTIVE and plays the extend sound; from the
     * next tick, serverTick hands control to tickActiveCycle.
     */
    private void startCycle(ServerLevel level, ItemStack result) {
        activeResult = result.copyWithCount(1);
        compactingTicks = 0;
        cycleActive = true;
        setStatus(CompactorStatus.COMPACTING);
        updateActiveState(true);
        setChanged();
        level.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.35F, 0.9F);
    }

    /**
     * Advances one tick at a time, never past the cycle length. The entity is only marked changed
     * every tenth tick, which limits save churn during long cycles.
     */
    private void tickActiveCycle(ServerLevel level) {
        int cycleTicks = getCycleTicks();
        compactingTicks = Math.min(cycleTicks, compactingTicks + 1);
        setStatus(CompactorStatus.COMPACTING);
        updateActiveState(true);

        if (compactingTicks % 10 == 0) {
            setChanged();
        }

        if (compactingTicks < cycleTicks) {
            return;
        }

        // When the cycle finishes, the result moves to pending and the cooldown is reset to 0, so
        // insertion is first tried on the very next tick.
        pendingResult = activeResult.copy();
        activeResult = ItemStack.EMPTY;
        cycleActive = false;
        outputCooldown = 0;
        setStatus(CompactorStatus.READY);
        updateActiveState(false);
        setChanged();
        level.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.45F, 0.8F);
    }

    /**
     * After a failed insert the cooldown is set to 20. The next 20 ticks only count it down, and
     * the attempt is repeated on the 21st tick.
     */
    private void tickPendingResult() {
        if (outputCooldown > 0) {
            outputCooldown--;
            return;
        }

        if (CompactorStationWorkService.tryInsertResult(outputHandler, pendingResult)) {
            pendingResult = ItemStack.EMPTY;
            compactingTicks = 0;
            setStatus(deriveStatus());
            setChanged();
            return;
        }

        outputCooldown = OUTPUT_RETRY_TICKS;
        setStatus(CompactorStatus.OUTPUT_FULL);
    }

    /**
     * Follows the same order of checks as serverTick but changes nothing. READY here can mean
     * either a result waiting for output or a cycle that is able to start.
     */
    private CompactorStatus deriveStatus() {
        if (!pendingResult.isEmpty()) {
            return CompactorStatus.READY;
        }
        if (cycleActive) {
            return CompactorStatus.COMPACTING;
        }
        if (!hasAnyTarget()) {
            return CompactorStatus.NO_TARGET;
        }
        if (!hasAnyValidRecipe()) {
            return CompactorStatus.INVALID_TARGET;
        }

        CompactingRecipeResolver.CompactingRecipe runnable = findRunnableRecipe();
        if (runnable == null) {
            return CompactorStatus.NO_INGREDIENTS;
        }

        return CompactorStationWorkService.canInsertResult(outputHandler, runnable.result())
                ? CompactorStatus.READY
                : CompactorStatus.OUTPUT_FULL;
    }

    /**
     * Marks the entity changed only when the status actually differs, so repeating the same status
     * every tick costs nothing.
     */
    private void setStatus(CompactorStatus status) {
        if (this.status != status) {
            this.status = status;
            setChanged();
        }
    }

    /**
     * Writes the block state only when ACTIVE actually changes, which avoids sending a block
     * update every tick.
     */
    private void updateActiveState(boolean active) {
        if (level == null) {
            return;
        }

        BlockState state = getBlockState();
        if (state.getValue(CompactorStationBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(CompactorStationBlock.ACTIVE, active), 3);
        }
    }

    private static String targetTag(int slot) {
        return TARGET_TAG_PREFIX + slot;
    }

    /**
     * A missing or unreadable key gives EMPTY, and any non-empty stack is reduced to one item.
     */
    private static ItemStack readSingleStack(ValueInput input, String key) {
        ItemStack stack = input.read(key, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    private static void storeSingleStack(ValueOutput output, String key, ItemStack stack) {
        if (!stack.isEmpty()) {
            output.store(key, ItemStack.OPTIONAL_CODEC, stack.copyWithCount(1));
        }
    }

    /**
     * Ids are ordinals, so reordering the constants changes which status a given id refers to.
     */
    public enum CompactorStatus {
        PAUSED,
        NO_TARGET,
        INVALID_TARGET,
        NO_INGREDIENTS,
        COMPACTING,
        READY,
        OUTPUT_FULL;

        public int getId() {
            return ordinal();
        }

        /**
         * Ids out of range are pulled to the ends: -1 becomes PAUSED and 99 becomes OUTPUT_FULL.
         */
        public static CompactorStatus byId(int id) {
            CompactorStatus[] values = values();
            return values[Math.clamp(id, 0, values.length - 1)];
        }
    }
}

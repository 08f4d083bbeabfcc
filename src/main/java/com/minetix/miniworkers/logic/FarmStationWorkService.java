/*
 * Decides and carries out the work of a farm station's worker on the server, one cycle per call to
 * runWorkCycle. A cycle either keeps a running worker action, checks and executes the station's
 * current task once the worker is close enough, or rebalances the seed reserve and scans the work
 * area to pick a new task. Selection gathers the closest candidate of each task type, then picks
 * one by a fixed priority that depends on the area mode. Executors recheck the world, change
 * blocks inside a Transaction on the station's item handlers, and commit only after the block
 * change succeeds. All task, carry and reserve state lives in the station block entity.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity.WorkStatus;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class FarmStationWorkService {

    /**
     * Reach passed to isWorkerCloseTo; until the worker is within it of the target, the task waits
     * and reports MOVING or PATH_BLOCKED.
     */
    private static final double ACTION_DISTANCE = 2.25D;
    /**
     * Grows the cleared block's one-block box by 1.5 on every side, giving a 4x4x4 search box for
     * dropped items.
     */
    private static final double CLEARING_DROP_PICKUP_RADIUS = 1.5D;

    private FarmStationWorkService() {
    }

    /**
     * Returns the status to show for this cycle. A running worker action wins over the current
     * task, and the current task wins over choosing a new one. Only a call with no task present
     * runs selection and may start a task.
     */
    public static WorkStatus runWorkCycle(Level level, BlockPos pos, FarmStationBlockEntity station) {
        // Only server levels do work; elsewhere the station is left untouched and WAITING is
        // reported.
        if (!(level instanceof ServerLevel serverLevel)) {
            return WorkStatus.WAITING;
        }

        if (station.hasActiveWorkerAction()) {
            return station.getWorkStatus();
        }

        if (station.hasCurrentTask()) {
            return processCurrentTask(serverLevel, station);
        }

        // The reserve is rebalanced before selectTask, whose seed checks and RESTOCKING_SEEDS
        // status read the seed reserve handler.
        int reserveTarget = station.getSeedReserveTarget();
        FarmSeedReserveService.rebalanceReserve(station, reserveTarget);

        TaskSelection selection = selectTask(serverLevel, pos, station);
        if (selection.task() != null) {
            station.startTask(selection.task().type(), selection.task().target());
        }

        // A chosen unload task reports RETURNING and any other chosen task MOVING; the selection's
        // idle status is only shown when no task was found.
        return selection.task() != null ? selection.task().type() == FarmStationBlockEntity.FarmTaskType.UNLOAD_BACKPACK ? WorkStatus.RETURNING : WorkStatus.MOVING : selection.idleStatus();
    }

    /**
     * Shows the work area with particles, but only when PerformanceTuning reports them visible.
     * Existing farms mark a sample of their managed cells, and new fields trace the square outline
     * at the station's height.
     */
    public static void spawnAreaPreview(ServerLevel level, BlockPos pos, FarmStationBlockEntity station) {
        if (!PerformanceTuning.isParticleVisible(level, pos)) {
            return;
        }

        if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM) {
            List<BlockPos> cells = station.getManagedFarmCells();
            // Keeps the particle count near 128 or fewer: 300 cells give a stride of ceil(2.34) =
            // 3, so 100 cells are marked.
            int stride = Math.max(1, (int) Math.ceil(cells.size() / 128.0D));
            for (int i = 0; i < cells.size(); i += stride) {
                BlockPos farmPos = cells.get(i);
                spawnPreviewParticle(level, farmPos.getX() + 0.5D, farmPos.getY() + 0.15D, farmPos.getZ() + 0.5D);
            }

            return;
        }

        int radius = station.getWorkRadius();
        double particleY = pos.getY() + 0.15D;
        for (int x = -radius; x <= radius; x++) {
            spawnPreviewParticle(level, pos.getX() + x + 0.5D, particleY, pos.getZ() - radius + 0.5D);
            spawnPreviewParticle(level, pos.getX() + x + 0.5D, particleY, pos.getZ() + radius + 0.5D);
            // The corners already came from the two rows above, so the side columns skip them. For
            // radius 2 that is 5 + 5 + 3 + 3 = 16 particles, the 5x5 perimeter without repeats.
            if (x != -radius && x != radius) {
                spawnPreviewParticle(level, pos.getX() - radius + 0.5D, particleY, pos.getZ() + x + 0.5D);
                spawnPreviewParticle(level, pos.getX() + radius + 0.5D, particleY, pos.getZ() + x + 0.5D);
            }
        }
    }

    /**
     * Runs the stored task. It first rechecks the task with isTaskValid, then requires the worker
     * to be within ACTION_DISTANCE, and only then dispatches to the executor for that task type.
     */
    private static WorkStatus processCurrentTask(ServerLevel level, FarmStationBlockEntity station) {
        BlockPos target = station.getCurrentTaskTarget();
        if (target == null) {
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        FarmStationBlockEntity.FarmTaskType taskType = station.getCurrentTaskType();
        // An invalid water task is told apart by cause so the status explains it. Every other
        // invalid task is simply cancelled.
        if (!isTaskValid(level, station, taskType, target)) {
            if ((taskType == FarmStationBlockEntity.FarmTaskType.PLACE_WATER
                    || taskType == FarmStationBlockEntity.FarmTaskType.RESTORE_WATER)) {
                if (!station.hasWaterBucket()) {
                    station.cancelCurrentTask();
                    return WorkStatus.NEED_WATER;
                }

                // A water source already at the target means the goal is met, so the task ends
                // quietly instead of being marked blocked.
                if (level.getFluidState(target).is(FluidTags.WATER) && level.getFluidState(target).isSource()) {
                    station.cancelCurrentTask();
                    return WorkStatus.WAITING;
                }

                station.markCurrentTaskBlocked();
                return WorkStatus.NO_WATER_SPOT;
            }

            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        // While the worker is too far away, advanceTaskWait decides between PATH_BLOCKED (when it
        // returns true) and MOVING.
        if (!station.isWorkerCloseTo(level, target, ACTION_DISTANCE)) {
            return station.advanceTaskWait()
                    ? WorkStatus.PATH_BLOCKED
                    : WorkStatus.MOVING;
        }

        // Paired task types share an executor. The harvest flag and the executors' own check of
        // the current task type tell the two cases apart.
        return switch (taskType) {
            case HARVEST -> executeHarvest(level, station, target, false);
            case REPLACE_CROP -> executeHarvest(level, station, target, true);
            case PLANT -> executePlant(level, station, target);
            case REPAIR_FARMLAND -> executeFarmlandRepair(level, station, target);
            case PLACE_WATER -> executeWaterPlacement(level, station, target);
            case RESTORE_WATER -> executeWaterPlacement(level, station, target);
            case PLACE_SOIL -> executeSoilPlacement(level, station, target);
            case CLEAR_VEGETATION -> executeVegetationClearing(level, station, target);
            case CLEAR_WATER_SPOT -> executeVegetationClearing(level, station, target);
            case UNLOAD_BACKPACK -> executeWorkerUnload(level, station);
            case IDLE -> WorkStatus.WAITING;
        };
    }

    /**
     * Returns a task to start, or null with the status explaining why nothing is to be done.
     * Missing setup (no farm cells, no seeds, no bucket, no water spot) stops selection early,
     * sending the worker home first if it carries anything.
     */
    private static TaskSelection selectTask(ServerLevel level, BlockPos stationPos, FarmStationBlockEntity station) {
        // A pending unload request beats all field work.
        if (station.shouldWorkerUnload()) {
            return new TaskSelection(new FarmTask(FarmStationBlockEntity.FarmTaskType.UNLOAD_BACKPACK, stationPos.immutable()), WorkStatus.RETURNING);
        }

        if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM && station.getManagedFarmCells().isEmpty()) {
            if (station.hasWorkerCarryItems()) {
                return new TaskSelection(new FarmTask(FarmStationBlockEntity.FarmTaskType.UNLOAD_BACKPACK, stationPos.immutable()), WorkStatus.RETURNING);
            }

            return new TaskSelection(null, WorkStatus.NO_FARM);
        }

        if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.NEW_FIELD && !hasSelectedSeed(station)) {
            if (station.hasWorkerCarryItems()) {
                return new TaskSelection(new FarmTask(FarmStationBlockEntity.FarmTaskType.UNLOAD_BACKPACK, stationPos.immutable()), WorkStatus.RETURNING);
            }

            return new TaskSelection(null, WorkStatus.NEED_SEEDS);
        }

        List<BlockPos> workPositions = createWorkPositions(level, stationPos, station);
        FarmTask restoreWaterTask = null;
        FarmTask waterTask = null;
        FarmTask waterSpotClearTask = null;
        FarmTask clearTask = null;
        FarmTask repairTask = null;
        FarmTask soilTask = null;
        FarmTask replaceTask = null;
        FarmTask harvestTask = null;
        FarmTask plantTask = null;
        boolean needsSoil = false;
        boolean needsSeeds = false;
        boolean hasNewFieldCell = false;
        boolean hasNewFieldBuildableGround = false;
        // The irrigation planner decides whether water is needed and where it goes; a null plan
        // with waterRequired means no usable spot was found.
        FarmIrrigationPlanner.IrrigationDecision irrigation = FarmIrrigationPlanner.plan(level, stationPos, station, workPositions);
        FarmIrrigationPlanner.IrrigationPlan waterPlan = irrigation.plan();

        if (irrigation.waterRequired() && !station.hasWaterBucket()) {
            if (station.hasWorkerCarryItems()) {
                return new TaskSelection(new FarmTask(FarmStationBlockEntity.FarmTaskType.UNLOAD_BACKPACK, stationPos.immutable()), WorkStatus.RETURNING);
            }

            return new TaskSelection(null, WorkStatus.NEED_WATER);
        }

        if (irrigation.waterRequired() && waterPlan == null) {
            if (station.hasWorkerCarryItems()) {
                return new TaskSelection(new FarmTask(FarmStationBlockEntity.FarmTaskType.UNLOAD_BACKPACK, stationPos.immutable()), WorkStatus.RETURNING);
            }

            return new TaskSelection(null, WorkStatus.NO_WATER_SPOT);
        }

        // A planned water cell with simple vegetation above it is cleared first. The water task
        // itself is only created once that block is gone.
        if (waterPlan != null && station.hasWaterBucket()) {
            BlockPos vegetationPos = waterPlan.waterPos().above();
            BlockState vegetationState = level.getBlockState(vegetationPos);
            if (FarmIrrigationPlanner.isSimpleVegetation(vegetationState)) {
                if (!station.isTargetTemporarilyBlocked(vegetationPos)) {
                    waterSpotClearTask = new FarmTask(FarmStationBlockEntity.FarmTaskType.CLEAR_WATER_SPOT, vegetationPos);
                }
            } else {
                FarmStationBlockEntity.FarmTaskType waterTaskType = waterPlan.restoration()
                        ? FarmStationBlockEntity.FarmTaskType.RESTORE_WATER
                        : FarmStationBlockEntity.FarmTaskType.PLACE_WATER;
                FarmTask task = new FarmTask(waterTaskType, waterPlan.waterPos());
                if (waterPlan.restoration()) {
                    restoreWaterTask = task;
                } else {
                    waterTask = task;
                }
            }
        }

        // One cell can feed several candidates. closerTask keeps only the best-placed target per
        // type, so the whole area is scanned before anything is chosen.
        for (BlockPos cropPos : workPositions) {
            BlockPos soilPos = cropPos.below();
            BlockState cropState = level.getBlockState(cropPos);
            BlockState soilState = level.getBlockState(soilPos);

            // These two flags record whether the new field has any farm cell or any ground that
            // could become one; both false leads to NO_BUILDABLE_GROUND.
            if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.NEW_FIELD && isInsideNewFieldArea(station, cropPos)) {
                hasNewFieldCell |= soilState.is(Blocks.FARMLAND) || isSupportedCrop(cropState);
                hasNewFieldBuildableGround |= (cropState.isAir() || FarmIrrigationPlanner.isSimpleVegetation(cropState))
                        && isRepairableSoil(soilState);
            }

            if (FarmIrrigationPlanner.isSimpleVegetation(cropState)
                    && isRepairableSoil(soilState)
                    && isManagedFarmCell(level, station, cropPos)
                    && !station.isTargetTemporarilyBlocked(cropPos)) {
                clearTask = closerTask(clearTask, FarmStationBlockEntity.FarmTaskType.CLEAR_VEGETATION, cropPos, station, level);
            }

            // Bare soil is only tilled where hasNearbyWater finds water, so dry ground in the area
            // is left as it is.
            if (cropState.isAir() && isRepairableSoil(soilState) && isManagedFarmCell(level, station, cropPos) && hasNearbyWater(level, soilPos)) {
                if (!station.isTargetTemporarilyBlocked(cropPos)) {
                    repairTask = closerTask(repairTask, FarmStationBlockEntity.FarmTaskType.REPAIR_FARMLAND, cropPos, station, level);
                }
            }

            // A soil gap is filled only when both it and the cell above are air and it lies near
            // water. With an empty soil supply the gap is recorded as NEED_SOIL instead of a task.
            if (cropState.isAir() && soilState.isAir() && isMissingManagedSoilCell(level, station, cropPos) && hasNearbyWater(level, soilPos)) {
                if (!station.getSoilSupply().isEmpty()) {
                    if (!station.isTargetTemporarilyBlocked(soilPos)) {
                        soilTask = closerTask(soilTask, FarmStationBlockEntity.FarmTaskType.PLACE_SOIL, soilPos, station, level);
                    }
                } else {
                    needsSoil = true;
                }
            }

            // A mature crop of the target kind is harvested. A different mature crop is replaced
            // when seeds are reserved, and otherwise raises NEED_SEEDS.
            if (isSupportedCrop(cropState)
                    && cropState.getBlock() instanceof CropBlock cropBlock
                    && cropBlock.isMaxAge(cropState)) {
                if (station.getTargetCrop().matches(cropState)) {
                    if (!station.isTargetTemporarilyBlocked(cropPos)) {
                        harvestTask = closerTask(harvestTask, FarmStationBlockEntity.FarmTaskType.HARVEST, cropPos, station, level);
                    }
                } else if (hasSelectedSeed(station)) {
                    if (!station.isTargetTemporarilyBlocked(cropPos)) {
                        replaceTask = closerTask(replaceTask, FarmStationBlockEntity.FarmTaskType.REPLACE_CROP, cropPos, station, level);
                    }
                } else {
                    needsSeeds = true;
                }
            }

            // Farmland without water nearby is skipped entirely. It neither gets planted nor asks
            // for seeds.
            if (cropState.isAir() && soilState.is(Blocks.FARMLAND)) {
                if (hasNearbyWater(level, soilPos) && hasSelectedSeed(station)) {
                    if (!station.isTargetTemporarilyBlocked(cropPos)) {
                        plantTask = closerTask(plantTask, FarmStationBlockEntity.FarmTaskType.PLANT, cropPos, station, level);
                    }
                } else if (hasNearbyWater(level, soilPos)) {
                    needsSeeds = true;
                }
            }
        }

        // New fields prepare the ground before irrigation; existing farms handle irrigation first.
        FarmTask task = station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.NEW_FIELD
                ? firstNonNull(restoreWaterTask, clearTask, repairTask, soilTask, replaceTask, harvestTask, plantTask, waterSpotClearTask, waterTask)
                : firstNonNull(restoreWaterTask, waterTask, waterSpotClearTask, clearTask, repairTask, soilTask, replaceTask, harvestTask, plantTask);
        // With no field work left, any carried items are brought back.
        if (task == null && station.hasWorkerCarryItems()) {
            task = new FarmTask(FarmStationBlockEntity.FarmTaskType.UNLOAD_BACKPACK, stationPos.immutable());
        }
        // Checked in this order, so a soil shortage hides a seed shortage and both hide blocked
        // targets. Per runWorkCycle, it is only shown when task is null.
        WorkStatus status = WorkStatus.WAITING;
        if (needsSoil) {
            status = WorkStatus.NEED_SOIL;
        } else if (needsSeeds) {
            status = WorkStatus.NEED_SEEDS;
        } else if (station.hasTemporarilyBlockedTargets()) {
            status = WorkStatus.PATH_BLOCKED;
        } else if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.NEW_FIELD
                && !hasNewFieldCell
                && !hasNewFieldBuildableGround) {
            status = WorkStatus.NO_BUILDABLE_GROUND;
        } else if (station.getSelectedSeedReserveCount() < station.getSeedReserveTarget()) {
            status = WorkStatus.RESTOCKING_SEEDS;
        }

        return new TaskSelection(task, status);
    }

    /**
     * Harvests a mature crop and replants it at age 0, or with replacingCrop plants the target
     * crop instead. One planting item is taken from the seed reserve. A plain harvest may instead
     * take it from the crop's own drops; a replacement may not. The drops go into the worker's
     * carry. Returning before commit leaves the transaction uncommitted, so reserve and carry
     * changes made in it do not take effect.
     */
    private static WorkStatus executeHarvest(ServerLevel level, FarmStationBlockEntity station, BlockPos cropPos, boolean replacingCrop) {
        BlockState cropState = level.getBlockState(cropPos);
        if (!(cropState.getBlock() instanceof CropBlock cropBlock) || !cropBlock.isMaxAge(cropState)) {
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        Item replantItem = replacingCrop
                ? station.getTargetCrop().getPlantingItem()
                : getReplantItem(cropState);
        // Drops are copied because reserveReplantItemFromDrops shrinks stacks in the list it gets.
        List<ItemStack> drops = copyDrops(Block.getDrops(cropState, level, cropPos, null));
        ItemResource replantResource = ItemResource.of(new ItemStack(replantItem));

        try (Transaction transaction = Transaction.open(null)) {
            int reserved = station.getSeedReserveHandler().extract(replantResource, 1, transaction);
            // Example: wheat with no reserved seeds gets reserved = 0, so one wheat seed is
            // removed from the drops and the harvest goes on. A replacement in the same case stops
            // with NEED_SEEDS.
            if (reserved != 1
                    && (replacingCrop || !reserveReplantItemFromDrops(drops, replantItem))) {
                station.cancelCurrentTask();
                return WorkStatus.NEED_SEEDS;
            }

            // A full carry asks for an unload and drops the task, leaving the crop standing.
            if (!FarmSeedReserveService.insertHarvestDropsIntoCarry(station, drops, transaction)) {
                station.requestWorkerUnload();
                station.cancelCurrentTask();
                return WorkStatus.RETURNING;
            }

            BlockState replacementState = replacingCrop
                    ? station.getTargetCrop().getCropState()
                    : cropBlock.getStateForAge(0);
            // If the block change is refused, returning here skips commit, so the seed and drops
            // stay where they were.
            if (!level.setBlock(cropPos, replacementState, Block.UPDATE_ALL)) {
                station.cancelCurrentTask();
                return WorkStatus.WAITING;
            }

            transaction.commit();
        }

        station.recordHarvestInCarry();
        level.levelEvent(2001, cropPos, Block.getId(cropState));
        station.completeCurrentTask(replacingCrop
                ? MiniWorkerVisualState.REPLACE_CROP
                : MiniWorkerVisualState.HARVEST);
        return replacingCrop ? WorkStatus.REPLACING : WorkStatus.HARVESTING;
    }

    /**
     * Plants the target crop on empty farmland, spending one seed from the reserve. The seed is
     * only kept spent if setBlock succeeds and the transaction commits.
     */
    private static WorkStatus executePlant(ServerLevel level, FarmStationBlockEntity station, BlockPos cropPos) {
        if (!level.getBlockState(cropPos).isAir() || !level.getBlockState(cropPos.below()).is(Blocks.FARMLAND)) {
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        ItemResource seed = ItemResource.of(new ItemStack(station.getTargetCrop().getPlantingItem()));
        try (Transaction transaction = Transaction.open(null)) {
            if (station.getSeedReserveHandler().extract(seed, 1, transaction) != 1) {
                station.cancelCurrentTask();
                return WorkStatus.NEED_SEEDS;
            }

            if (!level.setBlock(cropPos, station.getTargetCrop().getCropState(), Block.UPDATE_ALL)) {
                station.cancelCurrentTask();
                return WorkStatus.WAITING;
            }
            transaction.commit();
        }
        spawnWorkParticles(level, cropPos);
        station.completeCurrentTask(MiniWorkerVisualState.PLANT);
        return WorkStatus.PLANTING;
    }

    /**
     * Tills bare soil under an empty cell into farmland at moisture 7, the highest value of that
     * property. It first requires water within hasNearbyWater's range.
     */
    private static WorkStatus executeFarmlandRepair(ServerLevel level, FarmStationBlockEntity station, BlockPos cropPos) {
        BlockPos soilPos = cropPos.below();
        if (!level.getBlockState(cropPos).isAir() || !isRepairableSoil(level.getBlockState(soilPos))) {
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        // Without nearby water the reason depends on the bucket: with one, a spot is missing;
        // without one, water itself is missing.
        if (!hasNearbyWater(level, soilPos)) {
            station.cancelCurrentTask();
            return station.hasWaterBucket()
                    ? WorkStatus.NO_WATER_SPOT
                    : WorkStatus.NEED_WATER;
        }

        if (!level.setBlock(soilPos, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_ALL)) {
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }
        station.completeCurrentTask(MiniWorkerVisualState.REPAIR_FARMLAND);
        return WorkStatus.REPAIRING;
    }

    /**
     * Places a water source for PLACE_WATER or RESTORE_WATER after rechecking the bucket, the
     * managed position and the planner's rule for that mode. Drops of the replaced block and of
     * the block above go to the station's output. The water cell is then remembered by the
     * station.
     */
    private static WorkStatus executeWaterPlacement(ServerLevel level, FarmStationBlockEntity station, BlockPos waterPos) {
        boolean restoring = station.getCurrentTaskType() == FarmStationBlockEntity.FarmTaskType.RESTORE_WATER;
        if (!station.hasWaterBucket()) {
            station.cancelCurrentTask();
            return WorkStatus.NEED_WATER;
        }

        if (!FarmIrrigationPlanner.isManagedWaterPosition(level, station.getBlockPos(), station, waterPos, restoring)) {
            station.markCurrentTaskBlocked();
            return WorkStatus.NO_WATER_SPOT;
        }

        boolean validPosition = restoring
                ? FarmIrrigationPlanner.canRestoreAt(level, waterPos)
                : FarmIrrigationPlanner.canPlanAt(level, waterPos);
        if (!validPosition) {
            station.markCurrentTaskBlocked();
            return WorkStatus.NO_WATER_SPOT;
        }

        BlockPos abovePos = waterPos.above();
        BlockState oldWaterState = level.getBlockState(waterPos);
        BlockState oldAboveState = level.getBlockState(abovePos);
        // Vegetation here is left for a CLEAR_WATER_SPOT task that selectTask will choose.
        if (FarmIrrigationPlanner.isSimpleVegetation(oldAboveState)) {
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        // If a crop stands above, every drop must fit in the output. Otherwise OUTPUT_FULL is
        // returned without cancelling, so the task is tried again later. Other overflow is kept as
        // leftovers.
        boolean replacingCrop = isSupportedCrop(oldAboveState);
        List<ItemStack> replacementDrops = copyDrops(Block.getDrops(oldWaterState, level, waterPos, null));
        replacementDrops.addAll(copyDrops(Block.getDrops(oldAboveState, level, abovePos, null)));
        List<ItemStack> leftovers = new ArrayList<>();
        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack drop : replacementDrops) {
                int inserted = ResourceHandlerUtil.insertStacking(
                        station.getOutputHandler(),
                        ItemResource.of(drop),
                        drop.getCount(),
                        transaction
                );
                if (inserted < drop.getCount()) {
                    if (replacingCrop) {
                        return WorkStatus.OUTPUT_FULL;
                    }

                    ItemStack leftover = drop.copy();
                    leftover.shrink(inserted);
                    leftovers.add(leftover);
                }
            }

            // The block above is removed before the water is placed.
            if (!oldAboveState.isAir()
                    && !level.setBlock(abovePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                station.markCurrentTaskBlocked();
                return WorkStatus.NO_WATER_SPOT;
            }

            if (!level.setBlock(waterPos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL)) {
                // If the water is refused, the removed block above is put back; the uncommitted
                // output inserts are dropped with the transaction.
                if (!oldAboveState.isAir()) {
                    level.setBlock(abovePos, oldAboveState, Block.UPDATE_ALL);
                }
                station.markCurrentTaskBlocked();
                return WorkStatus.NO_WATER_SPOT;
            }

            transaction.commit();
        }

        // Leftovers are popped into the world only after the commit, so a failed attempt never
        // spills items.
        for (ItemStack leftover : leftovers) {
            Block.popResource(level, waterPos, leftover);
        }

        level.levelEvent(2001, waterPos, Block.getId(oldWaterState));
        station.rememberManagedWaterCell(waterPos);
        station.completeCurrentTask(MiniWorkerVisualState.PLACE_WATER);
        return restoring ? WorkStatus.RESTORING_WATER : WorkStatus.PLACING_WATER;
    }

    /**
     * Breaks simple vegetation with drops, then moves newly dropped seeds into the worker's carry.
     * Entity ids near the block are taken before breaking so only drops from this break are picked
     * up.
     */
    private static WorkStatus executeVegetationClearing(ServerLevel level, FarmStationBlockEntity station, BlockPos vegetationPos) {
        boolean clearingWaterSpot = station.getCurrentTaskType() == FarmStationBlockEntity.FarmTaskType.CLEAR_WATER_SPOT;
        BlockState vegetationState = level.getBlockState(vegetationPos);
        AABB pickupArea = new AABB(vegetationPos).inflate(CLEARING_DROP_PICKUP_RADIUS);
        Set<Integer> existingItemIds = collectItemEntityIds(level, pickupArea);
        // On failure a water-spot clear is marked blocked with NO_WATER_SPOT, while a field clear
        // is just cancelled.
        if (!FarmIrrigationPlanner.isSimpleVegetation(vegetationState)
                || vegetationState.hasBlockEntity()
                || !level.destroyBlock(vegetationPos, true)) {
            if (clearingWaterSpot) {
                station.markCurrentTaskBlocked();
            } else {
                station.cancelCurrentTask();
            }

            return clearingWaterSpot ? WorkStatus.NO_WATER_SPOT : WorkStatus.WAITING;
        }

        collectNewClearingSeeds(level, station, pickupArea, existingItemIds);
        station.completeCurrentTask(MiniWorkerVisualState.CLEAR_VEGETATION);
        return WorkStatus.CLEARING;
    }

    private static Set<Integer> collectItemEntityIds(ServerLevel level, AABB pickupArea) {
        Set<Integer> entityIds = new HashSet<>();
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, pickupArea)) {
            entityIds.add(itemEntity.getId());
        }

        return entityIds;
    }

    /**
     * Takes wheat and beetroot seeds from item entities that were not in existingItemIds. Each
     * entity uses its own transaction, committed only when something fit. The entity is then
     * shrunk or discarded to match what was taken.
     */
    private static void collectNewClearingSeeds(
            ServerLevel level,
            FarmStationBlockEntity station,
            AABB pickupArea,
            Set<Integer> existingItemIds
    ) {
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, pickupArea)) {
            if (existingItemIds.contains(itemEntity.getId()) || !itemEntity.isAlive()) {
                continue;
            }

            ItemStack stack = itemEntity.getItem();
            if (!isUsefulClearingSeed(stack)) {
                continue;
            }

            int inserted;
            try (Transaction transaction = Transaction.open(null)) {
                inserted = ResourceHandlerUtil.insertStacking(
                        station.getWorkerCarryHandler(),
                        ItemResource.of(stack),
                        stack.getCount(),
                        transaction
                );
                if (inserted > 0) {
                    transaction.commit();
                }
            }

            if (inserted <= 0) {
                continue;
            }

            // Example: a stack of 3 with 2 inserted leaves the entity holding 1; with 3 inserted
            // it is discarded.
            ItemStack remainder = stack.copy();
            remainder.shrink(inserted);
            if (remainder.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(remainder);
            }
        }
    }

    private static boolean isUsefulClearingSeed(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS);
    }

    /**
     * Empties the worker's carry through FarmSeedReserveService. When everything was placed, the
     * unload is finished and completed with an item representing the load.
     */
    private static WorkStatus executeWorkerUnload(ServerLevel level, FarmStationBlockEntity station) {
        if (station.isWorkerCarryEmpty()) {
            station.finishWorkerUnload();
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        // Read before unloading, while the carry still holds the items.
        ItemStack representative = station.getWorkerCarriedRepresentative();
        int reserveTarget = station.getSeedReserveTarget();
        // A partial unload keeps the request and the task, and reports OUTPUT_FULL so the unload
        // is retried.
        boolean emptied = FarmSeedReserveService.unloadWorkerCarry(station, reserveTarget);
        if (!emptied) {
            station.requestWorkerUnload();
            return WorkStatus.OUTPUT_FULL;
        }

        station.finishWorkerUnload();
        station.completeWorkerUnload(representative);
        return WorkStatus.UNLOADING;
    }

    /**
     * Places one soil block into an air gap whose upper neighbour is also air. It uses the first
     * supply item that passes isValidSoilItem, and only commits its removal after the block is
     * set.
     */
    private static WorkStatus executeSoilPlacement(ServerLevel level, FarmStationBlockEntity station, BlockPos soilPos) {
        if (!level.getBlockState(soilPos).isAir() || !level.getBlockState(soilPos.above()).isAir()) {
            station.cancelCurrentTask();
            return WorkStatus.WAITING;
        }

        try (Transaction transaction = Transaction.open(null)) {
            ResourceStack<ItemResource> extracted = ResourceHandlerUtil.extractFirst(
                    station.getSoilSupplyHandler(),
                    resource -> FarmStationBlockEntity.isValidSoilItem(resource.toStack(1)),
                    1,
                    transaction
            );
            if (extracted == null || extracted.amount() != 1) {
                station.cancelCurrentTask();
                return WorkStatus.NEED_SOIL;
            }

            // Block.byItem gives AIR for an item that has no block; that case is treated as a
            // failed placement.
            Block soilBlock = Block.byItem(extracted.resource().toStack(1).getItem());
            if (soilBlock == Blocks.AIR || !level.setBlock(soilPos, soilBlock.defaultBlockState(), Block.UPDATE_ALL)) {
                station.cancelCurrentTask();
                return WorkStatus.WAITING;
            }

            transaction.commit();
        }
        station.completeCurrentTask(MiniWorkerVisualState.PLACE_SOIL);
        return WorkStatus.PLACING_SOIL;
    }

    /**
     * Rechecks a stored task against the current world before the worker moves or acts; IDLE is
     * never valid, so an IDLE task is cancelled.
     */
    private static boolean isTaskValid(ServerLevel level, FarmStationBlockEntity station, FarmStationBlockEntity.FarmTaskType type, BlockPos target) {
        BlockState state = level.getBlockState(target);
        return switch (type) {
            case HARVEST -> isMatureSupportedCrop(state) && station.getTargetCrop().matches(state);
            case REPLACE_CROP -> isMatureSupportedCrop(state) && !station.getTargetCrop().matches(state) && hasSelectedSeed(station);
            case PLANT -> state.isAir() && level.getBlockState(target.below()).is(Blocks.FARMLAND) && hasSelectedSeed(station);
            case REPAIR_FARMLAND -> state.isAir() && isRepairableSoil(level.getBlockState(target.below()));
            case PLACE_WATER -> FarmIrrigationPlanner.isManagedWaterPosition(level, station.getBlockPos(), station, target, false)
                    && FarmIrrigationPlanner.canPlanAt(level, target);
            case RESTORE_WATER -> FarmIrrigationPlanner.isManagedWaterPosition(level, station.getBlockPos(), station, target, true)
                    && FarmIrrigationPlanner.canRestoreAt(level, target);
            case PLACE_SOIL -> state.isAir() && level.getBlockState(target.above()).isAir() && !station.getSoilSupply().isEmpty();
            case CLEAR_VEGETATION -> FarmIrrigationPlanner.isSimpleVegetation(state) && isRepairableSoil(level.getBlockState(target.below()));
            case CLEAR_WATER_SPOT -> isWaterSpotClearTaskValid(level, station, target);
            case UNLOAD_BACKPACK -> station.hasWorkerCarryItems();
            case IDLE -> false;
        };
    }

    /**
     * The block under the vegetation must be a water cell the planner would accept, either as a
     * new spot or as a restoration.
     */
    private static boolean isWaterSpotClearTaskValid(ServerLevel level, FarmStationBlockEntity station, BlockPos vegetationPos) {
        if (!FarmIrrigationPlanner.isSimpleVegetation(level.getBlockState(vegetationPos))) {
            return false;
        }

        BlockPos waterPos = vegetationPos.below();
        boolean plannedPosition = FarmIrrigationPlanner.isManagedWaterPosition(level, station.getBlockPos(), station, waterPos, false)
                && FarmIrrigationPlanner.canPlanAt(level, waterPos);
        boolean restorationPosition = FarmIrrigationPlanner.isManagedWaterPosition(level, station.getBlockPos(), station, waterPos, true)
                && FarmIrrigationPlanner.canRestoreAt(level, waterPos);
        return plannedPosition || restorationPosition;
    }

    /**
     * Lists the cells to scan. Existing farms use their loaded managed cells. New fields use every
     * loaded cell of the square at the station's height except the station itself; radius 3 gives
     * a 7x7 = 49 capacity and up to 48 cells.
     */
    private static List<BlockPos> createWorkPositions(ServerLevel level, BlockPos stationPos, FarmStationBlockEntity station) {
        if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM) {
            return station.getManagedFarmCells().stream()
                    .filter(level::isLoaded)
                    .toList();
        }

        int radius = station.getWorkRadius();
        List<BlockPos> positions = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos cropPos = stationPos.offset(x, 0, z);
                if (cropPos.equals(stationPos) || !level.isLoaded(cropPos)) {
                    continue;
                }

                positions.add(cropPos);
            }
        }

        return positions;
    }

    /**
     * Scans a 9x2x9 box from the soil level to one block above, 162 positions, and stops at the
     * first block whose fluid carries the water tag, flowing or source.
     */
    private static boolean hasNearbyWater(ServerLevel level, BlockPos soilPos) {
        int range = 4;
        for (BlockPos pos : BlockPos.betweenClosed(soilPos.offset(-range, 0, -range), soilPos.offset(range, 1, range))) {
            if (level.getFluidState(pos).is(FluidTags.WATER)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Soil may only be placed where the block beneath it has a sturdy top face and the cell
     * belongs to the station's managed area.
     */
    private static boolean isMissingManagedSoilCell(ServerLevel level, FarmStationBlockEntity station, BlockPos cropPos) {
        BlockPos soilPos = cropPos.below();
        if (!level.getBlockState(soilPos).isAir()
                || !level.getBlockState(cropPos).isAir()
                || !level.getBlockState(soilPos.below()).isFaceSturdy(level, soilPos.below(), Direction.UP)) {
            return false;
        }

        if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM) {
            return station.isManagedFarmCell(cropPos);
        }

        return isInsideNewFieldArea(station, cropPos);
    }

    /**
     * For new fields, cells holding a block entity, or standing on one, are never treated as farm
     * cells.
     */
    private static boolean isManagedFarmCell(ServerLevel level, FarmStationBlockEntity station, BlockPos cropPos) {
        if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM) {
            return station.isManagedFarmCell(cropPos);
        }

        return isInsideNewFieldArea(station, cropPos)
                && level.isLoaded(cropPos)
                && !level.getBlockState(cropPos).hasBlockEntity()
                && !level.getBlockState(cropPos.below()).hasBlockEntity();
    }

    /**
     * Example: a station at (10,64,10) with radius 4 covers x and z from 6 to 14 at y 64 only,
     * excluding the station block.
     */
    private static boolean isInsideNewFieldArea(FarmStationBlockEntity station, BlockPos cropPos) {
        BlockPos stationPos = station.getBlockPos();
        return !cropPos.equals(stationPos)
                && cropPos.getY() == stationPos.getY()
                && Math.abs(cropPos.getX() - stationPos.getX()) <= station.getWorkRadius()
                && Math.abs(cropPos.getZ() - stationPos.getZ()) <= station.getWorkRadius();
    }

    /**
     * True when the reserve holds at least one item of the target crop's planting item.
     */
    private static boolean hasSelectedSeed(FarmStationBlockEntity station) {
        ItemResource seed = ItemResource.of(new ItemStack(station.getTargetCrop().getPlantingItem()));
        return countResource(station.getSeedReserveHandler(), seed) > 0;
    }

    /**
     * Sums the amounts of every slot holding the resource, so seeds spread over several slots all
     * count.
     */
    private static int countResource(ResourceHandler<ItemResource> handler, ItemResource resource) {
        int count = 0;
        for (int index = 0; index < handler.size(); index++) {
            if (resource.equals(handler.getResource(index))) {
                count += handler.getAmountAsInt(index);
            }
        }

        return count;
    }

    private static boolean isMatureSupportedCrop(BlockState state) {
        return isSupportedCrop(state)
                && state.getBlock() instanceof CropBlock cropBlock
                && cropBlock.isMaxAge(state);
    }

    /**
     * Only these four crop blocks are farmed.
     */
    private static boolean isSupportedCrop(BlockState state) {
        return state.is(Blocks.WHEAT) || state.is(Blocks.CARROTS) || state.is(Blocks.POTATOES) || state.is(Blocks.BEETROOTS);
    }

    /**
     * Ground the worker may till. Blocks with a block entity are excluded even if tagged as one of
     * these.
     */
    private static boolean isRepairableSoil(BlockState state) {
        return !state.hasBlockEntity()
                && (state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT));
    }

    /**
     * Any state other than the first three yields beetroot seeds. Harvests only reach this after
     * isTaskValid accepted one of the four supported crops.
     */
    private static Item getReplantItem(BlockState state) {
        if (state.is(Blocks.WHEAT)) {
            return Items.WHEAT_SEEDS;
        }

        if (state.is(Blocks.CARROTS)) {
            return Items.CARROT;
        }

        if (state.is(Blocks.POTATOES)) {
            return Items.POTATO;
        }

        return Items.BEETROOT_SEEDS;
    }

    private static List<ItemStack> copyDrops(List<ItemStack> drops) {
        List<ItemStack> copies = new ArrayList<>(drops.size());
        for (ItemStack drop : drops) {
            copies.add(drop.copy());
        }

        return copies;
    }

    /**
     * Takes one item from the first matching stack. That stack may become empty and is then left
     * as is.
     */
    private static boolean reserveReplantItemFromDrops(List<ItemStack> drops, Item replantItem) {
        for (ItemStack drop : drops) {
            if (drop.is(replantItem)) {
                drop.shrink(1);
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps whichever target has the lower locality score from the station. On a tie the earlier
     * candidate stays, so scan order breaks ties.
     */
    private static FarmTask closerTask(
            FarmTask current,
            FarmStationBlockEntity.FarmTaskType type,
            BlockPos target,
            FarmStationBlockEntity station,
            ServerLevel level
    ) {
        if (current == null) {
            return new FarmTask(type, target.immutable());
        }

        return station.getTaskLocalityScore(level, target) < station.getTaskLocalityScore(level, current.target())
                ? new FarmTask(type, target.immutable())
                : current;
    }

    /**
     * Argument order is the priority order; the first task present wins.
     */
    @SafeVarargs
    private static <T> T firstNonNull(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * One particle with no spread and a small vertical spread of 0.02, so outline points stay
     * sharp.
     */
    private static void spawnPreviewParticle(ServerLevel level, double x, double y, double z) {
        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                x,
                y,
                z,
                1,
                0.0D,
                0.02D,
                0.0D,
                0.0D
        );
    }

    /**
     * Four particles spread over the planted cell, sent only when PerformanceTuning reports them
     * visible.
     */
    private static void spawnWorkParticles(ServerLevel level, BlockPos pos) {
        if (!PerformanceTuning.isParticleVisible(level, pos)) {
            return;
        }

        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                pos.getX() + 0.5D,
                pos.getY() + 0.25D,
                pos.getZ() + 0.5D,
                4,
                0.2D,
                0.1D,
                0.2D,
                0.0D
        );
    }

    private record FarmTask(FarmStationBlockEntity.FarmTaskType type, BlockPos target) {
    }

    /**
     * idleStatus is shown by runWorkCycle only when task is null.
     */
    private record TaskSelection(FarmTask task, WorkStatus idleStatus) {
    }
}

/*
 * Runs a mining station's quarry one server tick at a time and keeps no state of its own: every
 * cursor, phase, queue, counter and problem position is read from and written back to the
 * MiningStationBlockEntity passed in. tick first checks the lock, tier, enable, operator and
 * output gates. It then gives priority to water settling, the current target, saved problem
 * statuses, internal plug cleanup and shaft maintenance, and only after those does findNextTarget
 * walk the dig plan. The plan is a serpentine order of cells per layer, going down from just below
 * the surface, and getPlanPosition maps the station's mining cursor onto it. A started target
 * passes through a fixed sequence of machine phases, and finalizeCurrentTarget then mines it,
 * pumps a water source or places a seal block from the support reserve, while water and lava found
 * on the way go to QuarryWaterResolver and QuarryLavaResolver.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Holds only static members, and the private constructor stops it being instantiated. Callers
 * reach it only through tick and getPlanPosition, its two public methods.
 */
public final class MiningQuarryService {
    /**
     * Per-tier mining time for a block of hardness 1.5. calculateMiningTicks scales these values
     * by hardness / 1.5, so a hardness-1.5 block needs exactly this many extract ticks before
     * clamping.
     */
    private static final int BASIC_STONE_MINING_TICKS = 100;
    private static final int IRON_STONE_MINING_TICKS = 70;
    private static final int DIAMOND_STONE_MINING_TICKS = 48;
    private static final int NETHERITE_STONE_MINING_TICKS = 34;
    /**
     * Clamp bounds for calculateMiningTicks: at least 16 ticks and at most 30 * 60 = 1800 ticks,
     * whatever the hardness or tier.
     */
    private static final int MINING_TICK_MINIMUM = 16;
    private static final int MINING_TICK_MAXIMUM = 30 * 60;
    /**
     * Compared with recordWaterProblemAttempt(source) using greater-than. One source can therefore
     * be chosen for pumping four times, and the fifth pick only schedules another settling pass.
     */
    private static final int MAX_WATER_REFILL_ATTEMPTS = 4;
    /**
     * The same greater-than rule applies to recordQuarryWaterGroupAttempt. After eight pump or
     * seal starts for one water group, resolveQuarryWater and tryStartExternalWaterSeal only
     * schedule settling passes.
     */
    private static final int MAX_WATER_GROUP_ATTEMPTS = 8;
    /**
     * Seal starts allowed per position through recordQuarrySealAttempt, for both water and lava. A
     * fifth start on the same spot ends in NEED_PLAYER_ACCESS, with that spot as the problem
     * position.
     */
    private static final int MAX_WALL_SEAL_ATTEMPTS = 4;
    /**
     * scheduleAnotherWaterSettlingPass gives up once getQuarryWaterSettleAttempts reaches this
     * value (greater-or-equal). It then stops settling and asks for the player.
     */
    private static final int MAX_WATER_SETTLE_ATTEMPTS = 6;
    /**
     * Radius handed to the station's water group methods, both when remembering a group and when
     * counting attempts against it.
     */
    private static final int WATER_GROUP_RADIUS = 16;
    /**
     * Period for shouldRetryProblem while a station waits on unresolved water. resolveQuarryWater
     * is therefore rerun at most once per 40 game ticks per station.
     */
    private static final int WATER_RESOLUTION_RETRY_INTERVAL = 40;
    /**
     * Wait length handed to beginQuarryWaterSettling before the flow origin is examined again.
     */
    private static final int WATER_SETTLE_TICKS = 20;
    /**
     * Upper bound on plan positions findNextTarget steps through in one call. Skipped air,
     * protected and unmineable cells all count against it, so a long empty run is spread across
     * several ticks.
     */
    private static final int EMPTY_SCAN_BUDGET = 256;
    /**
     * Interval handed to shouldScanQuarryObstructions, which decides whether tick runs a discovery
     * scan over the part of the plan already cleared.
     */
    private static final int UPPER_OBSTRUCTION_SCAN_INTERVAL = 10;
    /**
     * Most plan positions one scanQuarryMaintenance call inspects. In an active scan it is further
     * lowered to the remaining pass length.
     */
    private static final int UPPER_OBSTRUCTION_SCAN_BUDGET = 256;
    /**
     * Capacity passed on each enqueue. When the station reports the queue full, the scan stops at
     * that position so the position is inspected again later.
     */
    private static final int MAINTENANCE_TARGET_QUEUE_CAPACITY = 16;
    /**
     * At most this many temporary plugs are examined per tryStartInternalPlugCleanup call.
     */
    private static final int INTERNAL_PLUG_SCAN_BUDGET = 16;
    /**
     * Used both to defer plug cleanup and as the time slice that rotates which plug the cleanup
     * scan starts from.
     */
    private static final int INTERNAL_PLUG_RECHECK_TICKS = 80;

    private MiningQuarryService() {
    }

    /**
     * Entry point for each server tick, where the early returns make the order matter. The
     * boundary refresh and the extractor visual run even when the station is idle. The lock, tier,
     * enable, operator and output gates pause progress before any world change. After the gates,
     * only one of settling, current target, recovery, plug cleanup, maintenance or plan search
     * runs per tick. A WorkStatus written on an earlier tick is how a problem is remembered
     * between ticks, so several branches test getWorkStatus rather than the world.
     */
    public static void tick(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station) {
        station.updateQuarryExtractorVisual(level);
        if (station.isAreaLocked() && station.shouldRefreshQuarryBoundary()) {
            QuarryBoundaryService.refreshLoadedBoundary(level, station.getLockedArea());
        }
        // An unlocked station has no fixed area yet, so it only gets prepareUnlockedQuarry and
        // none of the mining logic below.
        if (!station.isAreaLocked()) {
            station.prepareUnlockedQuarry(level);
            return;
        }

        // isAreaLocked can be true while getLockedArea is null. In that case NO_AREA is reported
        // and the area is not used.
        MiningArea area = station.getLockedArea();
        if (area == null) {
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NO_AREA);
            return;
        }
        station.setResolvedArea(area);
        // Each gate below pauses progress, sets a status and returns. They are checked in this
        // order, so a disabled station reports AREA_LOCKED even when its operator is also away.
        if (!station.isLockedAreaWithinCurrentTier()) {
            station.pauseQuarryProgress();
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEEDS_HIGHER_TIER);
            return;
        }

        if (!station.isEnabled()) {
            station.pauseQuarryProgress();
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.AREA_LOCKED);
            return;
        }

        if (!station.isOperatorNearConsole(level)) {
            station.pauseQuarryProgress();
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.OPERATOR_MISSING);
            return;
        }
        if (station.isOutputCompletelyFull()) {
            station.pauseQuarryProgress();
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.OUTPUT_FULL);
            return;
        }
        // The status tested here is the one left by the previous tick. Boundary particles
        // therefore stop while the station sits in a blocked or problem status, and resume once a
        // later tick clears it.
        if (!blocksMachineVisuals(station.getWorkStatus())) {
            spawnBoundaryActivity(level, area, station.getTier());
        }
        // A settling wait takes precedence over everything else, including a current target, so
        // water has time to spread after a pump or seal before it is judged again.
        if (station.isQuarryWaterSettling()) {
            tickWaterSettling(level, station, area);
            return;
        }
        if (station.hasCurrentTarget()) {
            workCurrentTarget(level, station, area);
            return;
        }
        // Reached only when there is no current target. If the remembered water group position is
        // loaded and no longer holds water, the group, the per-source attempts and the problem
        // position are dropped, so later recovery does not chase water that is gone.
        BlockPos waterGroup = station.getQuarryWaterGroupPosition();
        if (waterGroup != null && level.isLoaded(waterGroup) && !level.getFluidState(waterGroup).is(FluidTags.WATER)) {
            station.resetQuarryWaterResolution();
            station.resetWaterProblemAttempts();
            station.setProblemPosition(null);
        }
        // The branches below resume from a problem status saved earlier. Each one either acts on
        // it and returns, or, if the problem has cleared, falls through to normal work in the same
        // tick.
        if (station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED) {
            recoverLegacyLavaState(level, station, area);
            return;
        }
        // All three water statuses lead to the same path: a fresh settling wait at the remembered
        // group or problem position, then a new resolution once it ends.
        if (station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.WATER_BLOCKED
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.UNSTABLE_WATER
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.SOLVING_WATER) {
            scheduleWaterRecovery(level, station, area);
            return;
        }
        // retryRecoverableProblem returns true while the problem still stands, which keeps
        // progress paused. False means it reset the status to IDLE, and this tick continues.
        if ((station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.EXTERNAL_WATER_SOURCE
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.NEED_SEAL_BLOCKS
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS)
                && retryRecoverableProblem(level, station, area)) {
            station.pauseQuarryProgress();
            return;
        }
        // skipPersistedProtectedTraversal ends the tick when the problem spot lies inside the area
        // with no fluid; it clears the problem and may move the cursor past the spot. In any other
        // case the generic obstruction check below decides.
        if (station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION
                && skipPersistedProtectedTraversal(level, station, area)) {
            return;
        }
        if ((station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.OBSTRUCTION_BLOCKED
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION)
                && obstructionStillBlocked(level, station, area)) {
            station.pauseQuarryProgress();
            return;
        }
        // Plug cleanup, then running maintenance, then a new discovery scan all come before the
        // plan search. Finished layers are therefore kept clear and temporary plugs handled before
        // digging further down.
        if (tryStartInternalPlugCleanup(level, station, area)) {
            return;
        }
        if (station.isQuarryMaintenanceActive() && tickQuarryMaintenance(level, station, area)) {
            return;
        }
        if (station.shouldScanQuarryObstructions(UPPER_OBSTRUCTION_SCAN_INTERVAL)
                && discoverQuarryMaintenance(level, station, area)) {
            return;
        }
        findNextTarget(level, stationPos, station, area);
    }

    /**
     * Walks the plan from the station's mining cursor, advancing and saving the cursor past cells
     * that need no work. It stops at the first cell that needs a task, at an unloaded cell, at an
     * unverified layer boundary or when EMPTY_SCAN_BUDGET runs out, and starts at most one task
     * per call.
     */
    private static void findNextTarget(
            ServerLevel level,
            BlockPos stationPos,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        int cursor = station.getMiningCursor();
        int total = area.totalPlanPositions();
        int cells = Math.max(1, area.cellCount());
        // A cursor that is a positive multiple of the cell count has just finished a whole layer.
        // If that layer is unverified, the maintenance scan is pointed at the layer's first index
        // and run as a one-layer pass before going deeper. With 20 cells and cursor 40, the scan
        // starts at 20 and checks 20 positions.
        if (cursor > 0 && Math.floorMod(cursor, cells) == 0 && !station.isQuarryLayerVerifiedAt(cursor)) {
            station.setQuarryObstructionScanCursor(cursor - cells);
            station.beginQuarryMaintenance(cells, true);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.CLEARING_CURRENT_LAYER);
            return;
        }
        // scanned is post-incremented in the test, so the loop body runs at most 256 times per
        // call even if every cell is skipped.
        int scanned = 0;
        while (cursor < total && scanned++ < EMPTY_SCAN_BUDGET) {
            // Repeated inside the loop because skipping cells can carry the cursor across a layer
            // boundary within this same call.
            if (cursor > 0 && Math.floorMod(cursor, cells) == 0 && !station.isQuarryLayerVerifiedAt(cursor)) {
                station.setQuarryObstructionScanCursor(cursor - cells);
                station.beginQuarryMaintenance(cells, true);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.CLEARING_CURRENT_LAYER);
                return;
            }
            BlockPos target = getPlanPosition(area, cursor);
            // The current layer is recorded from the plan position before the loaded check, so it
            // follows the cursor even when the call stops on an unloaded cell.
            station.setCurrentQuarryLayer(target.getY());
            // The cursor is not advanced here, so the same unloaded cell is tried again on a later
            // tick.
            if (!level.isLoaded(target)) {
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
                return;
            }

            BlockState state = level.getBlockState(target);
            // A recorded hazard plug that is still a support block is left standing and passed
            // over. If something else now stands there, the record is dropped and the cell is
            // classified like any other.
            if (station.isQuarryHazardPlug(target)) {
                if (MiningStationBlockEntity.isSupportBlockState(state)) {
                    cursor++;
                    station.setMiningCursor(cursor);
                    continue;
                }
                station.removeQuarryHazardPlug(target);
            }
            if (state.isAir() && state.getFluidState().isEmpty()) {
                cursor++;
                station.setMiningCursor(cursor);
                continue;
            }
            // Lava is handled before the protection test, so a lava cell starts a lava task and is
            // never skipped by the cursor.
            if (state.getFluidState().is(FluidTags.LAVA)) {
                tryStartLavaTask(level, station, area, target);
                return;
            }
            // Protected and unmineable cells are skipped for good by moving the cursor. Water and
            // lava stop the walk without moving it.
            if (isProtected(level, stationPos, target, state)) {
                cursor++;
                station.setMiningCursor(cursor);
                continue;
            }
            if (state.getFluidState().is(FluidTags.WATER)) {
                resolveQuarryWater(level, station, area, target);
                return;
            }

            // Hardness is read before the unmineable test. A negative hardness is caught by
            // isUnmineableByQuarry, so calculateMiningTicks never receives it on this path.
            float destroySpeed = state.getDestroySpeed(level, target);
            if (isUnmineableByQuarry(level, target, state, station.getTier())) {
                cursor++;
                station.setMiningCursor(cursor);
                continue;
            }

            int requiredTicks = calculateMiningTicks(destroySpeed, station.getTier());
            station.startQuarryTarget(target, requiredTicks, state, false, getMoveTicks(station.getTier()));
            spawnTargetArrival(level, target, area, station.getTier());
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.MOVING_EXTRACTOR);
            return;
        }

        // The loop ends either by finishing the plan or by using up the budget. In the second case
        // OPERATING is shown and the walk resumes from the saved cursor on the next tick.
        if (cursor >= total) {
            station.finishQuarry();
        } else {
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.OPERATING);
        }
    }

    /**
     * Advances the current target by one step per call. Before the phase machine it rereads the
     * world on every tick and drops the target when it has vanished, changed fluid, gained lava
     * next to it or become protected, so the later phases act on the state seen at start. Seal
     * targets may lie outside the area; any other target outside it is dropped with
     * NEED_PLAYER_ACCESS.
     */
    private static void workCurrentTarget(ServerLevel level, MiningStationBlockEntity station, MiningArea area) {
        BlockPos target = station.getCurrentTarget();
        if (target == null || (!area.contains(target) && !station.isQuarryHazardSealTarget())) {
            station.clearCurrentTarget();
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        BlockState state = level.getBlockState(target);
        // An air or replaceable water entry with water behind it still needs its seal placed.
        boolean openWaterEntry = station.isQuarryWaterSealTarget() && isSafeSealPosition(level, station, area, target);
        // The block is already gone and is not an open water entry still needing its seal, so the
        // target counts as done without mining. The flags are read before completeQuarryTarget so
        // they describe the target just ended, and a finished pump or seal still leads into a
        // settling wait.
        if (state.isAir() && state.getFluidState().isEmpty() && !openWaterEntry) {
            boolean maintenance = station.isQuarryObstructionTarget();
            boolean waterAction = station.isQuarryWaterSourceTarget() || station.isQuarryWaterSealTarget();
            if (station.isQuarryHazardPlugCleanupTarget()) {
                station.removeQuarryHazardPlug(target);
            }
            station.completeQuarryTarget();
            if (waterAction) {
                beginWaterSettlingFromRememberedOrigin(station, target, false);
            } else {
                station.setWorkStatus(maintenance
                        ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                        : MiningStationBlockEntity.WorkStatus.IDLE);
            }
            return;
        }
        // A plug-cleanup target whose support block has been replaced is forgotten and skipped. If
        // the block is still there but isInternalPlugSafeToRemove now fails, the cleanup is
        // dropped and deferred by INTERNAL_PLUG_RECHECK_TICKS instead of breaking the plug.
        if (station.isQuarryHazardPlugCleanupTarget()) {
            if (!MiningStationBlockEntity.isSupportBlockState(state)) {
                station.removeQuarryHazardPlug(target);
                skipCurrentQuarryTarget(station);
                return;
            }
            if (!isInternalPlugSafeToRemove(level, station, area, target)) {
                station.clearCurrentTarget();
                station.deferQuarryHazardPlugCleanup(INTERNAL_PLUG_RECHECK_TICKS);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
                return;
            }
        }
        // A seal target whose fluid is gone. If a support block already fills the spot, it is
        // recorded as a plug and the target completes; the plug type follows water or lava and
        // whether the spot lies inside the area. Anything else there needs the player. For
        // example, a lava target inside the area that now holds a support block becomes an
        // INTERNAL_LAVA_CAP.
        if (station.isQuarryHazardSealTarget() && !openWaterEntry
                && !state.getFluidState().is(station.isQuarryWaterSealTarget() ? FluidTags.WATER : FluidTags.LAVA)) {
            if (MiningStationBlockEntity.isSupportBlockState(state)) {
                boolean waterSeal = station.isQuarryWaterSealTarget();
                station.addQuarryHazardPlug(target, waterSeal
                        ? area.contains(target)
                        ? QuarryHazardPlugType.INTERNAL_WATER_PLUG
                        : QuarryHazardPlugType.WALL_WATER_PLUG
                        : area.contains(target)
                        ? QuarryHazardPlugType.INTERNAL_LAVA_CAP
                        : QuarryHazardPlugType.WALL_LAVA_PLUG);
                station.completeQuarryTarget();
                if (waterSeal) {
                    beginWaterSettlingFromRememberedOrigin(station, target, true);
                } else {
                    station.setProblemPosition(null);
                    station.setWorkStatus(MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT);
                }
            } else {
                station.clearCurrentTarget();
                station.setProblemPosition(target);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            }
            return;
        }

        // Fluid that flowed into an ordinary target after it started replaces that target with a
        // lava task or a water resolution. Lava seal targets are exempt from the lava case, and
        // water seal targets and pumpable sources for a pump target are exempt from the water
        // case.
        if (state.getFluidState().is(FluidTags.LAVA) && !station.isQuarryLavaSealTarget()) {
            station.clearCurrentTarget();
            tryStartLavaTask(level, station, area, target);
            return;
        }
        if (state.getFluidState().is(FluidTags.WATER)
                && !station.isQuarryWaterSealTarget()
                && !(station.isQuarryWaterSourceTarget() && isPumpableWaterSource(state))) {
            station.clearCurrentTarget();
            resolveQuarryWater(level, station, area, target);
            return;
        }
        // Lava beside a target also preempts it, except for lava seals, whose neighbours are
        // expected to hold lava.
        BlockPos adjacentLava = station.isQuarryLavaSealTarget() ? null : findAdjacentLava(level, target);
        if (adjacentLava != null) {
            station.clearCurrentTarget();
            tryStartLavaTask(level, station, area, adjacentLava);
            return;
        }

        boolean pumpingWater = station.isQuarryWaterSourceTarget() && isPumpableWaterSource(state);
        boolean sealingWater = station.isQuarryWaterSealTarget();
        boolean sealingLava = station.isQuarryLavaSealTarget();
        // A protected seal target pauses the quarry and asks for the player, because the fluid
        // behind it stays open. A protected mining target is simply skipped.
        if (isProtected(level, station.getBlockPos(), target, state)) {
            if (station.isQuarryHazardSealTarget()) {
                station.pauseQuarryProgress();
                station.setProblemPosition(target);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            } else {
                skipCurrentQuarryTarget(station);
            }
            return;
        }
        // Seal targets place a block instead of breaking one, so their hardness is not read and
        // the unmineable test is not applied.
        float destroySpeed = station.isQuarryHazardSealTarget() ? 0.0F : state.getDestroySpeed(level, target);
        if (!station.isQuarryHazardSealTarget() && isUnmineableByQuarry(level, target, state, station.getTier())) {
            skipCurrentQuarryTarget(station);
            return;
        }
        // The block differs from the state captured at start, for example because a player
        // replaced it. The target is restarted with the same kind and obstruction flag, and its
        // timings are recomputed for the new state.
        if (!station.isCurrentQuarryTargetState(state)) {
            boolean obstruction = station.isQuarryObstructionTarget();
            if (sealingWater) {
                station.startQuarryWaterSealTarget(target, getSealTicks(station.getTier()), state, obstruction, getMoveTicks(station.getTier()));
            } else if (sealingLava) {
                station.startQuarryLavaSealTarget(target, getLavaSealTicks(station.getTier()), state, obstruction, getMoveTicks(station.getTier()));
            } else if (pumpingWater) {
                station.startQuarryWaterSourceTarget(target, getWaterPumpTicks(station.getTier()), state, obstruction, getMoveTicks(station.getTier()));
            } else {
                station.startQuarryTarget(target, calculateMiningTicks(destroySpeed, station.getTier()), state, obstruction, getMoveTicks(station.getTier()));
            }
            station.setWorkStatus(getMovementStatus(station));
            return;
        }

        // The phases run in the order IDLE, MOVE_TO_COLUMN, SCAN_TARGET, LOWER_PROBE, EXTRACT,
        // PULL_UP, FINALIZE. Each handler sets the status and moves on once tickQuarryMachinePhase
        // returns true. Phase lengths come from the per-tier tables; for BASIC they are 10 to
        // move, 11 to scan, 13 to lower and 10 to pull up.
        switch (station.getQuarryMachinePhase()) {
            case IDLE -> {
                station.setQuarryMachinePhase(QuarryMachinePhase.MOVE_TO_COLUMN, getMoveTicks(station.getTier()));
                station.setWorkStatus(getMovementStatus(station));
            }
            case MOVE_TO_COLUMN -> {
                station.setWorkStatus(getMovementStatus(station));
                if (station.tickQuarryMachinePhase()) {
                    station.setQuarryMachinePhase(QuarryMachinePhase.SCAN_TARGET, getScanTicks(station.getTier()));
                }
            }
            case SCAN_TARGET -> {
                station.setWorkStatus(station.isQuarryHazardPlugCleanupTarget()
                        ? MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG
                        : station.isQuarryObstructionTarget()
                        ? sealingWater
                        ? MiningStationBlockEntity.WorkStatus.SEALING_WATER
                        : sealingLava
                        ? MiningStationBlockEntity.WorkStatus.CAPPING_LAVA
                        : MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                        : MiningStationBlockEntity.WorkStatus.SCANNING);
                if (station.tickQuarryMachinePhase()) {
                    station.setQuarryMachinePhase(QuarryMachinePhase.LOWER_PROBE, getLowerProbeTicks(station.getTier()));
                }
            }
            case LOWER_PROBE -> {
                station.setWorkStatus(station.isQuarryHazardPlugCleanupTarget()
                        ? MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG
                        : station.isQuarryObstructionTarget()
                        ? sealingWater
                        ? MiningStationBlockEntity.WorkStatus.SEALING_WATER
                        : sealingLava
                        ? MiningStationBlockEntity.WorkStatus.CAPPING_LAVA
                        : MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                        : MiningStationBlockEntity.WorkStatus.LOWERING_PROBE);
                if (station.tickQuarryMachinePhase()) {
                    // EXTRACT gets a phase length of zero because it ends when mining progress
                    // reaches the required ticks, not when the phase timer runs out.
                    station.setQuarryMachinePhase(QuarryMachinePhase.EXTRACT, 0);
                }
            }
            case EXTRACT -> {
                // Progress is compared with getRequiredMiningTicks on each tick of this phase; for
                // a BASIC target of hardness 1.5 that count is 100. Break progress is cleared
                // before pull-up starts.
                station.incrementMiningProgress();
                station.updateBreakProgress();
                if (sealingWater) {
                    spawnSealingEffects(level, target);
                } else if (sealingLava) {
                    spawnLavaSealingEffects(level, target);
                } else {
                    spawnExtractionEffects(level, target, state, area, pumpingWater, station.getTier());
                }
                // The status names the kind of work. A maintenance extraction is further split
                // into the current layer and older layers by getMaintenanceExtractionStatus.
                station.setWorkStatus(pumpingWater
                        ? MiningStationBlockEntity.WorkStatus.PUMPING_WATER
                        : sealingWater
                        ? MiningStationBlockEntity.WorkStatus.SEALING_WATER
                        : sealingLava
                        ? MiningStationBlockEntity.WorkStatus.CAPPING_LAVA
                        : station.isQuarryHazardPlugCleanupTarget()
                        ? MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG
                        : station.isQuarryObstructionTarget()
                        ? getMaintenanceExtractionStatus(station, area, target)
                        : MiningStationBlockEntity.WorkStatus.OPERATING);
                if (station.getCurrentMiningProgress() >= station.getRequiredMiningTicks()) {
                    station.clearBreakProgress();
                    station.setQuarryMachinePhase(QuarryMachinePhase.PULL_UP, getPullUpTicks(station.getTier()));
                }
            }
            case PULL_UP -> {
                station.setWorkStatus(pumpingWater
                        ? MiningStationBlockEntity.WorkStatus.PUMPING_WATER
                        : sealingWater
                        ? MiningStationBlockEntity.WorkStatus.SEALING_WATER
                        : sealingLava
                        ? MiningStationBlockEntity.WorkStatus.CAPPING_LAVA
                        : station.isQuarryHazardPlugCleanupTarget()
                        ? MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG
                        : station.isQuarryObstructionTarget()
                        ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                        : MiningStationBlockEntity.WorkStatus.PULLING_UP);
                spawnPullUpEffects(level, target, area, pumpingWater || sealingWater, station.getTier());
                if (station.tickQuarryMachinePhase()) {
                    // FINALIZE gets a length of 1, so the world change happens on a tick of its
                    // own after pull-up.
                    station.setQuarryMachinePhase(QuarryMachinePhase.FINALIZE, 1);
                }
            }
            case FINALIZE -> {
                if (station.tickQuarryMachinePhase()) {
                    finalizeCurrentTarget(level, station, area, target, state, pumpingWater);
                }
            }
        }
    }

    /**
     * Applies the finished target. Seals and pumps go to their own handlers; anything else is
     * broken with the tier's pickaxe and its drops stored. Output insertion and block removal
     * share one transaction, so a full output or a failed setBlock leaves both the block and the
     * inventories as they were.
     */
    private static void finalizeCurrentTarget(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target,
            BlockState state,
            boolean pumpingWater
    ) {
        if (station.isQuarryWaterSealTarget()) {
            finalizeWaterSeal(level, station, area, target);
            return;
        }
        if (station.isQuarryLavaSealTarget()) {
            finalizeLavaSeal(level, station, area, target);
            return;
        }
        if (pumpingWater) {
            // setBlock returning false means the world refused the change. The target stays
            // current, progress pauses and the player is asked to step in.
            if (!level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                station.pauseQuarryProgress();
                station.setProblemPosition(target);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
                return;
            }
            station.completeQuarryTarget();
            spawnCompletionPulse(level, target, area, station.getTier(), true);
            beginWaterSettlingFromRememberedOrigin(station, target, false);
            return;
        }

        ItemStack tool = station.getTier().createPickaxeStack();
        // Drops are rolled with the tier pickaxe and no entity, so drops that depend on the tool
        // follow the station tier.
        List<ItemStack> drops = Block.getDrops(state, level, target, null, null, tool);
        // Drops are sorted by getSealDropPriority so cobblestone-type drops fill the support
        // reserve first, then stone, other support blocks and planks. Non-support items come last
        // and all go to output.
        List<ItemStack> orderedDrops = drops.stream()
                .sorted(java.util.Comparator.comparingInt(MiningQuarryService::getSealDropPriority))
                .toList();
        // How many more support blocks the reserve should take. IRON targets 24, so with 10
        // already held up to 14 drops may be diverted there; the value is never negative.
        int reserveSpace = Math.max(0, getSealReserveTarget(station.getTier()) - countSealReserve(station));
        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack drop : orderedDrops) {
                ItemStack remaining = drop.copy();
                // Only the part that fit in the reserve is taken off. Whatever remains, including
                // the whole stack for a non-support item, must fit entirely in output.
                if (reserveSpace > 0 && MiningStationBlockEntity.isSupportBlockItem(remaining)) {
                    int requested = Math.min(reserveSpace, remaining.getCount());
                    int inserted = ResourceHandlerUtil.insertStacking(
                            station.getSupportReserveHandler(),
                            ItemResource.of(remaining),
                            requested,
                            transaction
                    );
                    reserveSpace -= inserted;
                    remaining.shrink(inserted);
                }
                // Returning inside the try leaves the transaction uncommitted, so the reserve and
                // output insertions made so far are not kept and the block stays for a later
                // attempt.
                if (!insertOutput(station, remaining, transaction)) {
                    station.pauseQuarryProgress();
                    station.setProblemPosition(target);
                    station.setWorkStatus(MiningStationBlockEntity.WorkStatus.OUTPUT_FULL);
                    return;
                }
            }
            // The block is removed inside the transaction, so if the world refuses the change the
            // drops already counted into inventories are not kept either. A maintenance target
            // then reports PROTECTED_OBSTRUCTION and a plan target reports NEED_PLAYER_ACCESS.
            if (!level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                station.pauseQuarryProgress();
                station.setProblemPosition(target);
                station.setWorkStatus(station.isQuarryObstructionTarget()
                        ? MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION
                        : MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
                return;
            }
            transaction.commit();
        }

        level.levelEvent(2001, target, Block.getId(state));
        // Both flags are captured before completeQuarryTarget so the final status reflects the
        // target just finished. A cleared safety plug also drops its plug record.
        boolean obstruction = station.isQuarryObstructionTarget();
        boolean safetyPlugCleanup = station.isQuarryHazardPlugCleanupTarget();
        station.completeQuarryTarget();
        if (safetyPlugCleanup) {
            station.removeQuarryHazardPlug(target);
        }
        spawnCompletionPulse(level, target, area, station.getTier(), false);
        station.setProblemPosition(null);
        station.setWorkStatus(safetyPlugCleanup
                ? MiningStationBlockEntity.WorkStatus.IDLE
                : obstruction
                ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                : MiningStationBlockEntity.WorkStatus.OPERATING);
    }

    /**
     * Gives up on the current target without changing the world. Maintenance targets are only
     * cleared, while plan targets go through completeQuarryTarget. Either way the problem position
     * is dropped, and the status shows whether maintenance or plan work continues.
     */
    private static void skipCurrentQuarryTarget(MiningStationBlockEntity station) {
        boolean maintenanceTarget = station.isQuarryObstructionTarget();
        BlockPos target = station.getCurrentTarget();
        if (target != null && station.isQuarryHazardPlugCleanupTarget()) {
            station.removeQuarryHazardPlug(target);
        }
        if (maintenanceTarget) {
            station.clearCurrentTarget();
        } else {
            station.completeQuarryTarget();
        }
        station.setProblemPosition(null);
        station.setWorkStatus(maintenanceTarget
                ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                : MiningStationBlockEntity.WorkStatus.IDLE);
    }

    /**
     * Maps a plan index to a world position. The index splits into depth (full layers), row along
     * Z and column along X, and odd rows run from maxX back toward minX, which gives the
     * serpentine order. Example with minX 10, maxX 13, width 4, 3 rows (12 cells), minZ 0 and
     * surfaceY 64: cursor 17 gives depth 1, local 5, row 1, column 1, so x = 13 - 1 = 12, y = 62,
     * z = 1. Math.max(1, ...) keeps a zero cell count from dividing by zero.
     */
    public static BlockPos getPlanPosition(MiningArea area, int cursor) {
        int cells = Math.max(1, area.cellCount());
        int depth = cursor / cells;
        int local = cursor % cells;
        int row = local / area.width();
        int column = local % area.width();
        int x = (row & 1) == 0 ? area.minX() + column : area.maxX() - column;
        return new BlockPos(x, area.surfaceY() - 1 - depth, area.minZ() + row);
    }

    private static boolean tryStartInternalPlugCleanup(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        // A rate limit kept by the station. deferQuarryHazardPlugCleanup below pushes the next
        // allowed check forward.
        if (!station.canCheckQuarryHazardPlugCleanup(level.getGameTime())) {
            return false;
        }
        List<BlockPos> plugs = station.getTemporaryQuarryHazardPlugPositions();
        if (plugs.isEmpty()) {
            return false;
        }
        boolean deferred = false;
        // The starting plug rotates with game time in slices of INTERNAL_PLUG_RECHECK_TICKS. With
        // 5 plugs, time 400 starts at 400 / 80 mod 5 = 0 and time 480 starts at 1, so a long list
        // is not always examined from its front entries.
        int start = Math.floorMod((int) (level.getGameTime() / INTERNAL_PLUG_RECHECK_TICKS), plugs.size());
        // The budget is capped by the list size, so the modulo walk visits each plug at most once
        // per call.
        int budget = Math.min(INTERNAL_PLUG_SCAN_BUDGET, plugs.size());
        for (int checked = 0; checked < budget; checked++) {
            BlockPos plug = plugs.get((start + checked) % plugs.size());
            QuarryHazardPlugType type = station.getQuarryHazardPlugType(plug);
            // Permanent plugs and plugs outside the area are never cleaned up here. Only temporary
            // plugs inside the area are candidates.
            if (type == null || type.isPermanent() || !area.contains(plug)) {
                continue;
            }
            // Unloaded plugs, and plugs that fail isInternalPlugSafeToRemove, are left in place
            // but mark the call as deferred. The whole check then waits
            // INTERNAL_PLUG_RECHECK_TICKS before it runs again.
            if (!level.isLoaded(plug)) {
                deferred = true;
                continue;
            }
            BlockState state = level.getBlockState(plug);
            // A plug that is no longer a support block, or is now protected, is only forgotten;
            // the block itself is not touched.
            if (!MiningStationBlockEntity.isSupportBlockState(state)
                    || isProtected(level, station.getBlockPos(), plug, state)) {
                station.removeQuarryHazardPlug(plug);
                continue;
            }
            if (!isInternalPlugSafeToRemove(level, station, area, plug)) {
                deferred = true;
                continue;
            }
            // The first plug that passes becomes an obstruction target and is mined like any other
            // block. Because the cleanup flag is set, finalizeCurrentTarget later drops its plug
            // record.
            station.startQuarryTarget(
                    plug,
                    calculateMiningTicks(state.getDestroySpeed(level, plug), station.getTier()),
                    state,
                    true,
                    getMoveTicks(station.getTier())
            );
            spawnTargetArrival(level, plug, area, station.getTier());
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG);
            return true;
        }
        if (deferred) {
            station.deferQuarryHazardPlugCleanup(INTERNAL_PLUG_RECHECK_TICKS);
        }
        return false;
    }

    /**
     * Decides whether a temporary internal plug may be cleaned up by looking around it for fluid
     * and unloaded blocks. It returns false for an unknown, permanent, outside or unloaded plug,
     * and for water or lava within a small diamond inside the area. It also returns false for
     * fluid or unloaded blocks on any of the six faces, and for an open outside horizontal
     * neighbour with fluid or an unloaded block just past it.
     */
    private static boolean isInternalPlugSafeToRemove(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos plug
    ) {
        QuarryHazardPlugType type = station.getQuarryHazardPlugType(plug);
        if (type == null || type.isPermanent() || !area.contains(plug) || !level.isLoaded(plug)) {
            return false;
        }
        // The diamond covers every offset with |dx| + |dy| + |dz| of at most 2 and dy in -1..1.
        // That is 13 positions on the plug's level and 5 on each level above and below, 23 in all
        // including the plug itself; only positions inside the area are tested.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 2) {
                        continue;
                    }
                    BlockPos nearby = plug.offset(dx, dy, dz);
                    if (area.contains(nearby)
                            && (!level.isLoaded(nearby)
                            || level.getFluidState(nearby).is(FluidTags.WATER)
                            || level.getFluidState(nearby).is(FluidTags.LAVA))) {
                        return false;
                    }
                }
            }
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = plug.relative(direction);
            if (!level.isLoaded(neighbor)) {
                return false;
            }
            if (level.getFluidState(neighbor).is(FluidTags.WATER)
                    || level.getFluidState(neighbor).is(FluidTags.LAVA)) {
                return false;
            }
            // A horizontal face that leaves the area can open onto the wall. An air or replaceable
            // neighbour there counts as an open path when the block one step farther out is water,
            // lava or unloaded.
            if (direction.getAxis().isHorizontal() && !area.contains(neighbor)) {
                BlockPos fartherOutside = neighbor.relative(direction);
                BlockState neighborState = level.getBlockState(neighbor);
                if ((neighborState.isAir() || neighborState.canBeReplaced())
                        && (!level.isLoaded(fartherOutside)
                        || level.getFluidState(fartherOutside).is(FluidTags.WATER)
                        || level.getFluidState(fartherOutside).is(FluidTags.LAVA))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Periodic discovery over the part of the plan already cleared, meaning the indexes below the
     * mining cursor. A find starts a full maintenance pass over that whole cleared range rather
     * than a one-layer check, and marks it dirty so the pass repeats until one finds nothing.
     */
    private static boolean discoverQuarryMaintenance(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        int scannedPlanSize = getClearedPlanSize(station, area);
        // Nothing has been dug yet, so the scan cursor is reset and there is nothing to check.
        if (scannedPlanSize <= 0) {
            station.setQuarryObstructionScanCursor(0);
            return false;
        }

        // This non-active scan is bounded only by UPPER_OBSTRUCTION_SCAN_BUDGET and does not use
        // up any pass length.
        boolean found = scanQuarryMaintenance(level, station, area, scannedPlanSize, false);
        if (!found) {
            return false;
        }
        station.beginQuarryMaintenance(scannedPlanSize, false);
        station.markQuarryMaintenanceDirty();
        // The inspection may already have started a lava task or set a problem status.
        // MAINTAINING_SHAFT is shown only when neither happened.
        if (!station.hasCurrentTarget()
                && station.getWorkStatus() != MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION
                && station.getWorkStatus() != MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK
                && station.getWorkStatus() != MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS) {
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT);
        }
        return true;
    }

    /**
     * Runs one step of an active maintenance pass. True means this tick's work is done; false lets
     * tick go on to the plan search. The steps are, in order: start a queued target, keep scanning
     * the pass, start anything the scan queued, rerun the pass if it found work, and otherwise
     * finish maintenance.
     */
    private static boolean tickQuarryMaintenance(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        if (startNextMaintenanceTarget(level, station, area)) {
            return true;
        }

        int scannedPlanSize = getClearedPlanSize(station, area);
        // The cleared range can be empty, for example when the cursor is 0, and maintenance then
        // ends at once.
        if (scannedPlanSize <= 0) {
            station.completeQuarryMaintenance();
            return false;
        }

        if (station.getQuarryMaintenanceScanRemaining() > 0) {
            // The scan ends the tick here only when it led to a current target or a problem
            // status. A scan that only queued positions goes on to start one of them.
            if (scanQuarryMaintenance(level, station, area, scannedPlanSize, true)
                    && (station.hasCurrentTarget()
                    || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION
                    || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK
                    || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS)) {
                return true;
            }
            if (startNextMaintenanceTarget(level, station, area)) {
                return true;
            }
            // The pass still has positions left, and the next tick continues them from the saved
            // scan cursor.
            if (station.getQuarryMaintenanceScanRemaining() > 0) {
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT);
                return true;
            }
        }

        if (station.hasQuarryMaintenanceTarget()) {
            return startNextMaintenanceTarget(level, station, area);
        }

        // A pass that queued work is repeated until one full pass finds nothing. For a layer
        // check, the scan cursor is moved back one pass length from the mining cursor: with 20
        // cells and cursor 40 it restarts at 20 for 20 positions.
        if (station.isQuarryMaintenanceDirty()) {
            int passSize = getMaintenancePassSize(station, area, scannedPlanSize);
            if (station.isQuarryLayerVerificationPending()) {
                station.setQuarryObstructionScanCursor(Math.max(0, station.getMiningCursor() - passSize));
            }
            station.restartQuarryMaintenanceScan(passSize);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT);
            return true;
        }

        // Read before completeQuarryMaintenance so the layer transition effect plays only when a
        // layer check finishes.
        boolean completedLayer = station.isQuarryLayerVerificationPending();
        station.completeQuarryMaintenance();
        station.resetWaterProblemAttempts();
        station.setProblemPosition(null);
        if (completedLayer) {
            spawnLayerTransition(level, area, station.getTier());
        }
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
        return false;
    }

    /**
     * Inspects up to budget positions of the cleared plan, going round from the saved scan cursor,
     * and saves where it stopped. It returns whether anything was queued or blocked. With 300
     * cleared positions, cursor 290 and a budget of 256, it covers 290..299 and then 0..245,
     * leaving the cursor at 246.
     */
    private static boolean scanQuarryMaintenance(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            int scannedPlanSize,
            boolean activeScan
    ) {
        int scanCursor = Math.floorMod(station.getQuarryObstructionScanCursor(), scannedPlanSize);
        int budget = Math.min(UPPER_OBSTRUCTION_SCAN_BUDGET, scannedPlanSize);
        if (activeScan) {
            budget = Math.min(budget, station.getQuarryMaintenanceScanRemaining());
        }
        int checked = 0;
        boolean found = false;
        while (checked < budget) {
            int planIndex = scanCursor;
            BlockPos target = getPlanPosition(area, planIndex);
            MaintenanceScanResult result = inspectMaintenancePosition(level, station, area, target);
            // QUEUE_FULL and BLOCKED stop the scan without moving the cursor or counting the
            // position, so that position is inspected again on a later call. BLOCKED counts as
            // found; QUEUE_FULL does not.
            if (result == MaintenanceScanResult.QUEUE_FULL || result == MaintenanceScanResult.BLOCKED) {
                if (result == MaintenanceScanResult.BLOCKED) {
                    found = true;
                }
                break;
            }
            scanCursor = (scanCursor + 1) % scannedPlanSize;
            checked++;
            if (result == MaintenanceScanResult.QUEUED) {
                found = true;
                station.markQuarryMaintenanceDirty();
            }
        }
        station.setQuarryObstructionScanCursor(scanCursor);
        if (activeScan) {
            // Only an active scan reduces the pass's remaining length, and only by the positions
            // it actually passed.
            station.consumeQuarryMaintenanceScanPositions(checked);
        }
        return found;
    }

    /**
     * Classifies one cleared plan position for maintenance. Unloaded, empty, support-block plug,
     * boundary pipe, protected and unmineable positions are CLEAR, and lava starts a lava task at
     * once and returns BLOCKED. Anything else is queued, water included, and is handled when it is
     * taken from the queue.
     */
    private static MaintenanceScanResult inspectMaintenancePosition(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target
    ) {
        // An unloaded position counts as clear and the scan moves past it, so it is looked at
        // again only on a later pass.
        if (!level.isLoaded(target)) {
            return MaintenanceScanResult.CLEAR;
        }
        BlockState state = level.getBlockState(target);
        if (state.isAir() && state.getFluidState().isEmpty()) {
            return MaintenanceScanResult.CLEAR;
        }
        if (station.isQuarryHazardPlug(target)) {
            if (MiningStationBlockEntity.isSupportBlockState(state)) {
                return MaintenanceScanResult.CLEAR;
            }
            station.removeQuarryHazardPlug(target);
        }
        if (state.is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())) {
            return MaintenanceScanResult.CLEAR;
        }
        if (state.getFluidState().is(FluidTags.LAVA)) {
            tryStartLavaTask(level, station, area, target);
            return MaintenanceScanResult.BLOCKED;
        }
        if (isProtected(level, station.getBlockPos(), target, state)) {
            return MaintenanceScanResult.CLEAR;
        }
        if (isUnmineableByQuarry(level, target, state, station.getTier())) {
            return MaintenanceScanResult.CLEAR;
        }
        return station.enqueueQuarryMaintenanceTarget(target, MAINTENANCE_TARGET_QUEUE_CAPACITY)
                ? MaintenanceScanResult.QUEUED
                : MaintenanceScanResult.QUEUE_FULL;
    }

    /**
     * Takes queued positions until one needs work, rereading each from the world because it may
     * have changed since it was queued. Outside, empty or still-plugged positions are dropped, and
     * an unloaded one is put back and ends the tick as a wait. Water goes to resolveQuarryWater,
     * and anything else becomes an obstruction target.
     */
    private static boolean startNextMaintenanceTarget(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        BlockPos target;
        while ((target = station.pollQuarryMaintenanceTarget()) != null) {
            if (!area.contains(target)) {
                continue;
            }
            if (!level.isLoaded(target)) {
                station.enqueueQuarryMaintenanceTarget(target, MAINTENANCE_TARGET_QUEUE_CAPACITY);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT);
                return true;
            }
            BlockState state = level.getBlockState(target);
            if (station.isQuarryHazardPlug(target)) {
                if (MiningStationBlockEntity.isSupportBlockState(state)) {
                    continue;
                }
                station.removeQuarryHazardPlug(target);
            }
            if (state.isAir() && state.getFluidState().isEmpty()) {
                continue;
            }
            // Repeats the final inspection checks against the state just read. BLOCKED means a
            // lava task was started or attempted, so the tick ends.
            MaintenanceScanResult safety = inspectMaintenancePositionForWork(level, station, area, target, state);
            if (safety == MaintenanceScanResult.CLEAR) {
                continue;
            }
            if (safety == MaintenanceScanResult.BLOCKED) {
                return true;
            }
            if (state.getFluidState().is(FluidTags.WATER)) {
                resolveQuarryWater(level, station, area, target);
                return true;
            }
            station.startQuarryTarget(
                    target,
                    calculateMiningTicks(state.getDestroySpeed(level, target), station.getTier()),
                    state,
                    true,
                    getMoveTicks(station.getTier())
            );
            spawnTargetArrival(level, target, area, station.getTier());
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT);
            return true;
        }
        return false;
    }

    /**
     * Runs the same checks as the end of inspectMaintenancePosition, without the load and air
     * tests and without enqueueing. QUEUED here only means the block needs work.
     */
    private static MaintenanceScanResult inspectMaintenancePositionForWork(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target,
            BlockState state
    ) {
        if (state.is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())) {
            return MaintenanceScanResult.CLEAR;
        }
        if (state.getFluidState().is(FluidTags.LAVA)) {
            tryStartLavaTask(level, station, area, target);
            return MaintenanceScanResult.BLOCKED;
        }
        if (isProtected(level, station.getBlockPos(), target, state)) {
            return MaintenanceScanResult.CLEAR;
        }
        if (isUnmineableByQuarry(level, target, state, station.getTier())) {
            return MaintenanceScanResult.CLEAR;
        }
        return MaintenanceScanResult.QUEUED;
    }

    /**
     * Asks QuarryWaterResolver what to do about water at flowOrigin, with isSafeSealPosition as
     * the filter for seal entries, and turns the answer into a status or task. NO_WATER clears the
     * water state and LAVA_BLOCKED hands over to a lava task. EXTERNAL_SOURCE_BLOCKED tries a wall
     * seal, and UNSTABLE_WATER waits another settling pass.
     */
    private static void resolveQuarryWater(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos flowOrigin
    ) {
        // Set first so this status remains if the branch taken below does not overwrite it.
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.FINDING_WATER_SOURCE);
        QuarryWaterResolver.Resolution resolution = QuarryWaterResolver.resolve(
                level,
                area,
                flowOrigin,
                entry -> isSafeSealPosition(level, station, area, entry)
        );
        switch (resolution.result()) {
            case NO_WATER -> {
                station.resetQuarryWaterResolution();
                station.setProblemPosition(null);
                station.setWorkStatus(station.isQuarryMaintenanceActive()
                        ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                        : MiningStationBlockEntity.WorkStatus.IDLE);
            }
            case LAVA_BLOCKED -> {
                station.clearQuarryWaterSettling();
                tryStartLavaTask(level, station, area, resolution.target() == null ? flowOrigin : resolution.target());
            }
            case EXTERNAL_SOURCE_BLOCKED -> {
                BlockPos entry = resolution.target() == null ? flowOrigin : resolution.target();
                tryStartExternalWaterSeal(level, station, area, flowOrigin, entry);
            }
            case UNSTABLE_WATER -> scheduleAnotherWaterSettlingPass(station, flowOrigin);
            // A reported pump source must still be inside the area, loaded and a pumpable source.
            // Failing any of these, or going over the group or per-source attempt limit, only
            // schedules another settling pass, so repeated failures end at the
            // MAX_WATER_SETTLE_ATTEMPTS cap.
            case PUMP_SOURCE -> {
                BlockPos source = resolution.target();
                if (source == null || !area.contains(source) || !level.isLoaded(source)) {
                    scheduleAnotherWaterSettlingPass(station, flowOrigin);
                    return;
                }
                BlockState sourceState = level.getBlockState(source);
                if (!isPumpableWaterSource(sourceState)) {
                    scheduleAnotherWaterSettlingPass(station, flowOrigin);
                    return;
                }
                if (station.recordQuarryWaterGroupAttempt(flowOrigin, WATER_GROUP_RADIUS)
                        > MAX_WATER_GROUP_ATTEMPTS) {
                    scheduleAnotherWaterSettlingPass(station, flowOrigin);
                    return;
                }
                if (station.recordWaterProblemAttempt(source) > MAX_WATER_REFILL_ATTEMPTS) {
                    scheduleAnotherWaterSettlingPass(station, flowOrigin);
                    return;
                }
                // Settling is cleared before the pump target starts, because tick would otherwise
                // serve the settling branch ahead of the target.
                station.clearQuarryWaterSettling();
                station.startQuarryWaterSourceTarget(source, getWaterPumpTicks(station.getTier()), sourceState, true, getMoveTicks(station.getTier()));
                spawnTargetArrival(level, source, area, station.getTier());
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.PUMPING_WATER);
            }
        }
    }

    /**
     * Starts sealing a water entry in the area wall. The group is remembered first so later
     * settling and recovery follow the same water. Every failure sets the entry as the problem
     * position: a rejected entry or too many seal attempts asks for the player, and no usable
     * block asks for seal blocks.
     */
    private static void tryStartExternalWaterSeal(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos flowOrigin,
            BlockPos entry
    ) {
        station.clearQuarryWaterSettling();
        station.rememberQuarryWaterGroup(flowOrigin, WATER_GROUP_RADIUS);
        if (!isSafeSealPosition(level, station, area, entry)) {
            station.setProblemPosition(entry);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        // With lava next to the entry, planks are not used. If the reserve then holds only planks,
        // hasAnySealBlock is true and NEED_SAFE_SEAL_BLOCK is shown instead of NEED_SEAL_BLOCKS.
        ItemStack sealStack = findSealBlock(station, hasAdjacentLava(level, entry));
        if (sealStack.isEmpty()) {
            station.setProblemPosition(entry);
            station.setWorkStatus(hasAnySealBlock(station)
                    ? MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK
                    : MiningStationBlockEntity.WorkStatus.NEED_SEAL_BLOCKS);
            return;
        }
        // The group attempt is counted only once a seal block exists, so waiting for the player to
        // supply blocks does not use up attempts.
        if (station.recordQuarryWaterGroupAttempt(flowOrigin, WATER_GROUP_RADIUS)
                > MAX_WATER_GROUP_ATTEMPTS) {
            scheduleAnotherWaterSettlingPass(station, flowOrigin);
            return;
        }
        if (station.recordQuarrySealAttempt(entry) > MAX_WALL_SEAL_ATTEMPTS) {
            station.setProblemPosition(entry);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        BlockState entryState = level.getBlockState(entry);
        station.clearQuarryWaterSettling();
        station.setProblemPosition(entry);
        station.startQuarryWaterSealTarget(entry, getSealTicks(station.getTier()), entryState, true, getMoveTicks(station.getTier()));
        spawnTargetArrival(level, entry, area, station.getTier());
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SEALING_WATER);
    }

    /**
     * Places the water seal after the machine phases, checking the entry again at this point. The
     * reserve extraction and setBlock share one transaction, so a refused placement keeps the
     * block in the reserve. isSafeSealPosition rejects cells inside the area, so every seal placed
     * here is recorded as a WALL_WATER_PLUG.
     */
    private static void finalizeWaterSeal(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target
    ) {
        if (!isSafeSealPosition(level, station, area, target)) {
            station.clearCurrentTarget();
            station.setProblemPosition(target);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        ItemStack sealStack = findSealBlock(station, hasAdjacentLava(level, target));
        if (sealStack.isEmpty() || !(sealStack.getItem() instanceof BlockItem blockItem)) {
            station.pauseQuarryProgress();
            station.setProblemPosition(target);
            station.setWorkStatus(hasAnySealBlock(station)
                    ? MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK
                    : MiningStationBlockEntity.WorkStatus.NEED_SEAL_BLOCKS);
            return;
        }
        BlockState sealState = blockItem.getBlock().defaultBlockState();
        try (Transaction transaction = Transaction.open(null)) {
            // Exactly one item must come out of the reserve. Any other amount returns before
            // commit, pausing with NEED_SEAL_BLOCKS.
            if (station.getSupportReserveHandler().extract(ItemResource.of(sealStack), 1, transaction) != 1) {
                station.pauseQuarryProgress();
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_SEAL_BLOCKS);
                return;
            }
            if (!level.setBlock(target, sealState, Block.UPDATE_ALL)) {
                station.clearCurrentTarget();
                station.setProblemPosition(target);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
                return;
            }
            transaction.commit();
        }
        // Read before completeQuarryTarget so settling can start from the group's remembered
        // origin. beginWaterSettling falls back to an inside cell next to the seal when there is
        // none.
        BlockPos flowOrigin = station.getQuarryWaterGroupPosition();
        station.addQuarryHazardPlug(target, QuarryHazardPlugType.WALL_WATER_PLUG);
        station.resetQuarrySealAttempts();
        station.completeQuarryTarget();
        if (PerformanceTuning.isParticleVisible(level, target)) {
            level.sendParticles(ParticleTypes.SPLASH, target.getX() + 0.5D, target.getY() + 0.6D, target.getZ() + 0.5D, 5, 0.24D, 0.18D, 0.24D, 0.03D);
        }
        level.levelEvent(2001, target, Block.getId(sealState));
        level.playSound(null, target, SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 0.3F, 1.1F);
        beginWaterSettling(station, area, flowOrigin, target, true);
    }

    /**
     * Lava counterpart of finalizeWaterSeal: it checks the lava target again, then takes one
     * non-plank support block from the reserve and places it in one transaction. Inside the area
     * the result is recorded as an INTERNAL_LAVA_CAP and on the wall as a WALL_LAVA_PLUG. No
     * settling wait follows.
     */
    private static void finalizeLavaSeal(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target
    ) {
        if (!isSafeLavaSealPosition(level, station, area, target)) {
            station.clearCurrentTarget();
            station.setProblemPosition(target);
            // A target that still holds lava but fails the check, for example because it is now
            // protected, reports PROTECTED_OBSTRUCTION. One that no longer holds lava needs
            // nothing and goes IDLE.
            station.setWorkStatus(level.getFluidState(target).is(FluidTags.LAVA)
                    ? MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION
                    : MiningStationBlockEntity.WorkStatus.IDLE);
            return;
        }
        ItemStack sealStack = findSealBlock(station, true);
        if (sealStack.isEmpty() || !(sealStack.getItem() instanceof BlockItem blockItem)) {
            station.pauseQuarryProgress();
            station.setProblemPosition(target);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK);
            return;
        }
        BlockState sealState = blockItem.getBlock().defaultBlockState();
        try (Transaction transaction = Transaction.open(null)) {
            if (station.getSupportReserveHandler().extract(ItemResource.of(sealStack), 1, transaction) != 1) {
                station.pauseQuarryProgress();
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK);
                return;
            }
            if (!level.setBlock(target, sealState, Block.UPDATE_ALL)) {
                station.clearCurrentTarget();
                station.setProblemPosition(target);
                station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
                return;
            }
            transaction.commit();
        }
        station.addQuarryHazardPlug(target, area.contains(target)
                ? QuarryHazardPlugType.INTERNAL_LAVA_CAP
                : QuarryHazardPlugType.WALL_LAVA_PLUG);
        station.resetQuarrySealAttempts();
        station.completeQuarryTarget();
        station.setProblemPosition(null);
        if (PerformanceTuning.isParticleVisible(level, target)) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, target.getX() + 0.5D, target.getY() + 0.65D, target.getZ() + 0.5D, 4, 0.18D, 0.16D, 0.18D, 0.01D);
        }
        level.levelEvent(2001, target, Block.getId(sealState));
        level.playSound(null, target, SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 0.35F, 0.75F);
        station.setWorkStatus(station.isQuarryMaintenanceActive()
                ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                : MiningStationBlockEntity.WorkStatus.IDLE);
    }

    /**
     * Counts down the settling wait and, once it ends, looks at the flow origin. An origin outside
     * the area needs the player and an unloaded one waits another pass. A dried origin clears all
     * water state, and water still there is resolved again.
     */
    private static void tickWaterSettling(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SETTLING_WATER);
        if (!station.tickQuarryWaterSettling()) {
            return;
        }
        BlockPos flowOrigin = station.getQuarryWaterSettlePosition();
        if (flowOrigin == null || !area.contains(flowOrigin)) {
            station.clearQuarryWaterSettling();
            station.setProblemPosition(flowOrigin);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        if (!level.isLoaded(flowOrigin)) {
            scheduleAnotherWaterSettlingPass(station, flowOrigin);
            return;
        }
        if (!level.getFluidState(flowOrigin).is(FluidTags.WATER)) {
            station.resetQuarryWaterResolution();
            station.resetWaterProblemAttempts();
            station.setProblemPosition(null);
            station.setWorkStatus(station.isQuarryMaintenanceActive()
                    ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                    : MiningStationBlockEntity.WorkStatus.IDLE);
            return;
        }
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SOLVING_WATER);
        resolveQuarryWater(level, station, area, flowOrigin);
    }

    /**
     * Uses the locked area and the remembered water group position as they stand at call time, for
     * callers that do not hold the area.
     */
    private static void beginWaterSettlingFromRememberedOrigin(
            MiningStationBlockEntity station,
            BlockPos actionTarget,
            boolean resetAttempts
    ) {
        MiningArea area = station.getLockedArea();
        beginWaterSettling(station, area, station.getQuarryWaterGroupPosition(), actionTarget, resetAttempts);
    }

    /**
     * Starts a settling wait at the best known origin: the remembered one if it is inside the
     * area, otherwise the action target itself or a horizontal neighbour of it inside the area. A
     * seal just outside at minX - 1 settles from the cell one step east, at minX. If no such cell
     * exists, the player is asked.
     */
    private static void beginWaterSettling(
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos rememberedOrigin,
            BlockPos actionTarget,
            boolean resetAttempts
    ) {
        BlockPos flowOrigin = rememberedOrigin;
        if (flowOrigin == null || area == null || !area.contains(flowOrigin)) {
            flowOrigin = findAdjacentInsideCell(area, actionTarget);
        }
        if (flowOrigin == null) {
            station.setProblemPosition(actionTarget);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        station.beginQuarryWaterSettling(flowOrigin, WATER_SETTLE_TICKS, resetAttempts);
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SETTLING_WATER);
    }

    /**
     * Each pass adds to the settle attempt count kept by the station. After
     * MAX_WATER_SETTLE_ATTEMPTS the wait stops and the origin becomes the problem position.
     */
    private static void scheduleAnotherWaterSettlingPass(
            MiningStationBlockEntity station,
            BlockPos flowOrigin
    ) {
        if (station.getQuarryWaterSettleAttempts() >= MAX_WATER_SETTLE_ATTEMPTS) {
            station.stopQuarryWaterSettling();
            station.setProblemPosition(flowOrigin);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        station.beginQuarryWaterSettling(flowOrigin, WATER_SETTLE_TICKS, false);
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SETTLING_WATER);
    }

    /**
     * Returns the position itself when it is inside the area, otherwise the first horizontal
     * neighbour inside it in NORTH, EAST, SOUTH, WEST order. Vertical neighbours are not
     * considered. immutable() makes sure the returned position is not a mutable one.
     */
    private static BlockPos findAdjacentInsideCell(MiningArea area, BlockPos outsideOrInside) {
        if (area == null) {
            return null;
        }
        if (area.contains(outsideOrInside)) {
            return outsideOrInside.immutable();
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = outsideOrInside.relative(direction);
            if (area.contains(neighbor)) {
                return neighbor.immutable();
            }
        }
        return null;
    }

    /**
     * Turns lava near lavaOrigin into a lava seal task, clearing settling first so lava takes over
     * any pending water wait. The resolver picks a target using isSafeLavaSealPosition as its
     * filter, and the target is checked again here. Without a non-plank support block, or after
     * too many attempts, the station waits with a status instead.
     */
    private static void tryStartLavaTask(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos lavaOrigin
    ) {
        station.clearQuarryWaterSettling();
        QuarryLavaResolver.Resolution resolution = QuarryLavaResolver.resolve(
                level,
                area,
                lavaOrigin,
                target -> isSafeLavaSealPosition(level, station, area, target)
        );
        if (resolution.result() == QuarryLavaResolver.Result.NO_LAVA) {
            station.setProblemPosition(null);
            station.setWorkStatus(station.isQuarryMaintenanceActive()
                    ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                    : MiningStationBlockEntity.WorkStatus.IDLE);
            return;
        }
        if (resolution.result() == QuarryLavaResolver.Result.NO_SAFE_TARGET) {
            station.setProblemPosition(resolution.target() == null ? lavaOrigin : resolution.target());
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        BlockPos target = resolution.target();
        // Also catches a result with a null or since-changed target. A target stopped by
        // protection reports PROTECTED_OBSTRUCTION so the obstruction recovery in tick handles it.
        if (target == null || !isSafeLavaSealPosition(level, station, area, target)) {
            station.setProblemPosition(target == null ? lavaOrigin : target);
            station.setWorkStatus(target != null
                    && level.isLoaded(target)
                    && isProtected(level, station.getBlockPos(), target, level.getBlockState(target))
                    ? MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION
                    : MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        ItemStack sealStack = findSealBlock(station, true);
        if (sealStack.isEmpty()) {
            station.setProblemPosition(target);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK);
            return;
        }
        if (station.recordQuarrySealAttempt(target) > MAX_WALL_SEAL_ATTEMPTS) {
            station.setProblemPosition(target);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        BlockState state = level.getBlockState(target);
        // The target stays as the problem position for the whole task, so a later recovery can
        // find the lava again.
        station.setProblemPosition(target);
        station.startQuarryLavaSealTarget(
                target,
                getLavaSealTicks(station.getTier()),
                state,
                true,
                getMoveTicks(station.getTier())
        );
        spawnTargetArrival(level, target, area, station.getTier());
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.CAPPING_LAVA);
    }

    /**
     * A lava seal target must be a loaded lava LiquidBlock with no block entity. It must not be a
     * boundary pipe or protected, and must lie inside the area or horizontally next to a cell in
     * it.
     */
    private static boolean isSafeLavaSealPosition(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target
    ) {
        if (!level.isLoaded(target)) {
            return false;
        }
        BlockState state = level.getBlockState(target);
        if (!state.getFluidState().is(FluidTags.LAVA)
                || !(state.getBlock() instanceof LiquidBlock)
                || level.getBlockEntity(target) != null
                || state.is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())
                || isProtected(level, station.getBlockPos(), target, state)) {
            return false;
        }
        return area.contains(target) || findAdjacentInsideCell(area, target) != null;
    }

    /**
     * A water seal target must be outside the area, loaded, without a block entity, and neither a
     * boundary pipe nor protected. Only the first horizontal direction whose neighbour lies inside
     * the area decides. A water LiquidBlock passes; an air or replaceable block passes only if the
     * next position outward is loaded water. At minX - 1 the inside neighbour is east, so minX - 2
     * must hold water.
     */
    private static boolean isSafeSealPosition(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target
    ) {
        if (area.contains(target) || !level.isLoaded(target)) {
            return false;
        }
        BlockState state = level.getBlockState(target);
        if (level.getBlockEntity(target) != null
                || state.is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())
                || isProtected(level, station.getBlockPos(), target, state)) {
            return false;
        }
        // Only plain water blocks count as a replaceable entry; waterlogged blocks are not
        // LiquidBlock and fall through to the air test.
        boolean replaceableEntry = state.getFluidState().is(FluidTags.WATER)
                && state.getBlock() instanceof LiquidBlock;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!area.contains(target.relative(direction))) {
                continue;
            }
            if (replaceableEntry) {
                return true;
            }
            BlockPos fartherOutside = target.relative(direction.getOpposite());
            return (state.isAir() || state.canBeReplaced())
                    && level.isLoaded(fartherOutside)
                    && level.getFluidState(fartherOutside).is(FluidTags.WATER);
        }
        return false;
    }

    /**
     * Picks the support block with the lowest getSealDropPriority, keeping the first slot on ties
     * because the comparison is strict, and returns a one-item copy used as the template for
     * extraction. Planks are skipped next to lava. An empty result means no usable block.
     */
    private static ItemStack findSealBlock(MiningStationBlockEntity station, boolean lavaAdjacent) {
        ItemStack selected = ItemStack.EMPTY;
        int selectedPriority = Integer.MAX_VALUE;
        for (int slot = 0; slot < station.getSupportReserve().getContainerSize(); slot++) {
            ItemStack stack = station.getSupportReserve().getItem(slot);
            if (!MiningStationBlockEntity.isSupportBlockItem(stack)
                    || (lavaAdjacent && MiningStationBlockEntity.isPlankSupportBlock(stack))) {
                continue;
            }
            int priority = getSealDropPriority(stack);
            if (priority < selectedPriority) {
                selected = stack.copyWithCount(1);
                selectedPriority = priority;
            }
        }
        return selected;
    }

    private static boolean hasAnySealBlock(MiningStationBlockEntity station) {
        for (int slot = 0; slot < station.getSupportReserve().getContainerSize(); slot++) {
            if (MiningStationBlockEntity.isSupportBlockItem(station.getSupportReserve().getItem(slot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * How many support blocks finalizeCurrentTarget keeps in the reserve before sending further
     * ones to output. Higher tiers hold more.
     */
    private static int getSealReserveTarget(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 16;
            case IRON -> 24;
            case DIAMOND -> 32;
            case NETHERITE -> 48;
        };
    }

    /**
     * Sums the counts of every support-block stack in the reserve, whatever the item.
     */
    private static int countSealReserve(MiningStationBlockEntity station) {
        int count = 0;
        for (int slot = 0; slot < station.getSupportReserve().getContainerSize(); slot++) {
            ItemStack stack = station.getSupportReserve().getItem(slot);
            if (MiningStationBlockEntity.isSupportBlockItem(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Lower is preferred, both when sorting drops into the reserve and when picking a seal.
     * Cobblestone and cobbled deepslate are 0, stone and deepslate 1, other support blocks 2,
     * planks 3 and non-support items 4.
     */
    private static int getSealDropPriority(ItemStack stack) {
        if (!MiningStationBlockEntity.isSupportBlockItem(stack)) {
            return 4;
        }
        if (stack.is(Items.COBBLESTONE) || stack.is(Items.COBBLED_DEEPSLATE)) {
            return 0;
        }
        if (stack.is(Items.STONE) || stack.is(Items.DEEPSLATE)) {
            return 1;
        }
        return MiningStationBlockEntity.isPlankSupportBlock(stack) ? 3 : 2;
    }

    /**
     * Only a water source that is a LiquidBlock can be pumped to air; flowing water and
     * waterlogged blocks are excluded.
     */
    private static boolean isPumpableWaterSource(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER)
                && state.getFluidState().isSource()
                && state.getBlock() instanceof LiquidBlock;
    }

    /**
     * Number of plan positions behind the mining cursor, capped at the plan size so a finished
     * plan is not overrun.
     */
    private static int getClearedPlanSize(MiningStationBlockEntity station, MiningArea area) {
        return Math.min(station.getMiningCursor(), area.totalPlanPositions());
    }

    /**
     * A layer verification rechecks one layer's cells, capped at the cleared size; any other pass
     * covers the whole cleared range.
     */
    private static int getMaintenancePassSize(
            MiningStationBlockEntity station,
            MiningArea area,
            int scannedPlanSize
    ) {
        return station.isQuarryLayerVerificationPending()
                ? Math.min(area.cellCount(), scannedPlanSize)
                : scannedPlanSize;
    }

    /**
     * Status while travelling, by target kind. Plug cleanup outranks the other kinds when more
     * than one flag is set.
     */
    private static MiningStationBlockEntity.WorkStatus getMovementStatus(MiningStationBlockEntity station) {
        if (station.isQuarryHazardPlugCleanupTarget()) {
            return MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG;
        }
        if (station.isQuarryWaterSealTarget()) {
            return MiningStationBlockEntity.WorkStatus.SEALING_WATER;
        }
        if (station.isQuarryLavaSealTarget()) {
            return MiningStationBlockEntity.WorkStatus.CAPPING_LAVA;
        }
        return station.isQuarryObstructionTarget()
                ? MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                : MiningStationBlockEntity.WorkStatus.MOVING_EXTRACTOR;
    }

    /**
     * A maintenance target on the same Y as the last cleared plan position reports
     * CLEARING_CURRENT_LAYER, and any other reports CLEARING_OBSTRUCTION. With cursor 40 and 20
     * cells per layer, index 39 lies at depth 1, so a target on that Y counts as the current
     * layer.
     */
    private static MiningStationBlockEntity.WorkStatus getMaintenanceExtractionStatus(
            MiningStationBlockEntity station,
            MiningArea area,
            BlockPos target
    ) {
        if (station.isQuarryHazardPlugCleanupTarget()) {
            return MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG;
        }
        if (station.getMiningCursor() > 0) {
            int lastClearedIndex = Math.min(station.getMiningCursor() - 1, area.totalPlanPositions() - 1);
            if (target.getY() == getPlanPosition(area, lastClearedIndex).getY()) {
                return MiningStationBlockEntity.WorkStatus.CLEARING_CURRENT_LAYER;
            }
        }
        return MiningStationBlockEntity.WorkStatus.CLEARING_OBSTRUCTION;
    }

    /**
     * Checks whether the saved problem position has cleared; true keeps the station paused. An
     * unloaded problem position stays blocked, and a missing one resets the status to IDLE and
     * returns false.
     */
    private static boolean obstructionStillBlocked(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        BlockPos problem = station.getProblemPosition();
        if (problem == null) {
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
            return false;
        }
        if (!level.isLoaded(problem)) {
            return true;
        }
        BlockState state = level.getBlockState(problem);
        // The problem counts as cleared when the spot is empty; or when it lies outside the area,
        // has no fluid and is not protected; or when it lies inside, is not protected and holds
        // neither water nor lava.
        boolean resolved = (state.isAir() && state.getFluidState().isEmpty())
                || (!area.contains(problem)
                && state.getFluidState().isEmpty()
                && !isProtected(level, station.getBlockPos(), problem, state))
                || (area.contains(problem)
                && !isProtected(level, station.getBlockPos(), problem, state)
                && !state.getFluidState().is(FluidTags.WATER)
                && !state.getFluidState().is(FluidTags.LAVA));
        if (resolved) {
            station.setProblemPosition(null);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
            return false;
        }
        return true;
    }

    /**
     * Resumes a stored protected obstruction that lies inside the area. With no problem, an
     * outside problem or fluid at the spot it returns false and leaves the generic check to
     * decide. Otherwise it ends the tick: it waits while the spot is unloaded, or clears the
     * problem, moving the cursor past the spot if it is still the next plan cell and still
     * protected or unmineable.
     */
    private static boolean skipPersistedProtectedTraversal(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        BlockPos problem = station.getProblemPosition();
        if (problem == null || !area.contains(problem)) {
            return false;
        }
        if (!level.isLoaded(problem)) {
            return true;
        }
        BlockState state = level.getBlockState(problem);
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        if (station.getMiningCursor() < area.totalPlanPositions()
                && getPlanPosition(area, station.getMiningCursor()).equals(problem)
                && (isProtected(level, station.getBlockPos(), problem, state)
                || isUnmineableByQuarry(level, problem, state, station.getTier()))) {
            station.setMiningCursor(station.getMiningCursor() + 1);
        }
        station.setProblemPosition(null);
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
        return true;
    }

    /**
     * Handles a stored LAVA_BLOCKED status by looking for lava at or beside the problem position
     * and starting a lava task. Without lava the station goes back to IDLE; without a loaded
     * problem position it asks for the player.
     */
    private static void recoverLegacyLavaState(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        BlockPos problem = station.getProblemPosition();
        if (problem == null || !level.isLoaded(problem)) {
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        BlockPos lava = level.getFluidState(problem).is(FluidTags.LAVA)
                ? problem
                : findAdjacentLava(level, problem);
        if (lava == null) {
            station.setProblemPosition(null);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
            return;
        }
        tryStartLavaTask(level, station, area, lava);
    }

    /**
     * Turns a stored water status back into a settling wait at the remembered group, or failing
     * that at the problem position. An origin outside the area needs the player, and one that no
     * longer holds water clears the water state. An unloaded origin waits with SOLVING_WATER.
     */
    private static void scheduleWaterRecovery(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        BlockPos flowOrigin = station.getQuarryWaterGroupPosition();
        if (flowOrigin == null) {
            flowOrigin = station.getProblemPosition();
        }
        if (flowOrigin == null || !area.contains(flowOrigin)) {
            station.resetQuarryWaterResolution();
            station.setProblemPosition(flowOrigin);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS);
            return;
        }
        if (!level.isLoaded(flowOrigin)) {
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SOLVING_WATER);
            return;
        }
        if (!level.getFluidState(flowOrigin).is(FluidTags.WATER)) {
            station.resetQuarryWaterResolution();
            station.resetWaterProblemAttempts();
            station.setProblemPosition(null);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
            return;
        }
        station.beginQuarryWaterSettling(flowOrigin, WATER_SETTLE_TICKS, false);
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SETTLING_WATER);
    }

    /**
     * Rechecks a waiting problem status; true keeps the station paused. Lava at or beside the
     * problem is retried every 20 ticks per station, and a remembered water group is followed
     * through unresolvedWaterStillPresent. NEED_PLAYER_ACCESS inside the area uses
     * obstructionStillBlocked, and a problem that is gone, or loaded with no fluid, resets to
     * IDLE.
     */
    private static boolean retryRecoverableProblem(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        BlockPos problem = station.getProblemPosition();
        if (problem != null && level.isLoaded(problem)) {
            BlockPos lava = level.getFluidState(problem).is(FluidTags.LAVA)
                    ? problem
                    : findAdjacentLava(level, problem);
            if (lava != null) {
                if (shouldRetryProblem(level, station, 20)) {
                    tryStartLavaTask(level, station, area, lava);
                }
                return true;
            }
        }
        if (station.getQuarryWaterGroupPosition() != null) {
            return unresolvedWaterStillPresent(level, station, area);
        }
        if (station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS
                && problem != null && area.contains(problem)) {
            return obstructionStillBlocked(level, station, area);
        }
        if (problem == null || (level.isLoaded(problem) && level.getFluidState(problem).isEmpty())) {
            station.setProblemPosition(null);
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
            return false;
        }
        return true;
    }

    private static boolean shouldRetryProblem(ServerLevel level, MiningStationBlockEntity station, int interval) {
        // Adding the position hash offsets each station's retry tick, and floorMod keeps negative
        // sums within 0..interval-1. With a hash of 7 and an interval of 20, a station retries
        // when game time mod 20 equals 13.
        long staggeredTime = level.getGameTime() + station.getBlockPos().hashCode();
        return Math.floorMod(staggeredTime, interval) == 0L;
    }

    /**
     * Returns the first of the six neighbours holding lava in Direction.values() order, skipping
     * unloaded ones. hasAdjacentLava at the end of the class runs the same test and returns a
     * boolean.
     */
    private static BlockPos findAdjacentLava(ServerLevel level, BlockPos target) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = target.relative(direction);
            if (level.isLoaded(neighbor) && level.getFluidState(neighbor).is(FluidTags.LAVA)) {
                return neighbor.immutable();
            }
        }
        return null;
    }

    /**
     * True while water remains at the group origin or problem position, and water still present
     * gets a new resolveQuarryWater only on the staggered retry tick. A missing or outside origin
     * keeps waiting. Water that has dried up clears all water state and returns false.
     */
    private static boolean unresolvedWaterStillPresent(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area
    ) {
        BlockPos problem = station.getProblemPosition();
        BlockPos flowOrigin = station.getQuarryWaterGroupPosition();
        if (flowOrigin == null) {
            flowOrigin = problem;
        }
        if (flowOrigin == null || !area.contains(flowOrigin)) {
            return true;
        }
        if (!level.isLoaded(flowOrigin)) {
            station.setWorkStatus(MiningStationBlockEntity.WorkStatus.SOLVING_WATER);
            return true;
        }
        if (level.getFluidState(flowOrigin).is(FluidTags.WATER)) {
            if (shouldRetryProblem(level, station, WATER_RESOLUTION_RETRY_INTERVAL)) {
                resolveQuarryWater(level, station, area, flowOrigin);
            }
            return true;
        }
        station.setProblemPosition(null);
        station.resetWaterProblemAttempts();
        station.resetQuarryWaterResolution();
        station.setWorkStatus(MiningStationBlockEntity.WorkStatus.IDLE);
        return false;
    }

    /**
     * Scales the tier's baseline by hardness / 1.5, clamping the factor to 0.35..12 and the result
     * to 16..1800, with negative hardness counted as 0. BASIC at hardness 1.5 gives 100. Hardness
     * 0.5 gives a factor of 0.333, raised to 0.35, so 35 ticks. NETHERITE at 0.5 gives round(11.9)
     * = 12, raised to 16. Any hardness above 18 gives factor 12, so 1200 for BASIC.
     */
    private static int calculateMiningTicks(float hardness, MiningStationTier tier) {
        int stoneBaseline = switch (tier) {
            case BASIC -> BASIC_STONE_MINING_TICKS;
            case IRON -> IRON_STONE_MINING_TICKS;
            case DIAMOND -> DIAMOND_STONE_MINING_TICKS;
            case NETHERITE -> NETHERITE_STONE_MINING_TICKS;
        };
        float hardnessFactor = Mth.clamp(Math.max(0.0F, hardness) / 1.5F, 0.35F, 12.0F);
        return Math.clamp(
                Math.round(stoneBaseline * hardnessFactor),
                MINING_TICK_MINIMUM,
                MINING_TICK_MAXIMUM
        );
    }

    /**
     * This table and the move, scan, lower, pull-up and seal tables all fall with each tier, and
     * feed the start and phase-setting calls on the station.
     */
    private static int getWaterPumpTicks(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 50;
            case IRON -> 38;
            case DIAMOND -> 28;
            case NETHERITE -> 22;
        };
    }

    private static int getSealTicks(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 30;
            case IRON -> 24;
            case DIAMOND -> 18;
            case NETHERITE -> 14;
        };
    }

    /**
     * Lava caps take 10 ticks more than water seals: 40 for BASIC and 24 for NETHERITE.
     */
    private static int getLavaSealTicks(MiningStationTier tier) {
        return getSealTicks(tier) + 10;
    }

    private static int getMoveTicks(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 10;
            case IRON -> 8;
            case DIAMOND -> 6;
            case NETHERITE -> 5;
        };
    }

    private static int getScanTicks(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 11;
            case IRON -> 9;
            case DIAMOND -> 7;
            case NETHERITE -> 5;
        };
    }

    private static int getLowerProbeTicks(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 13;
            case IRON -> 10;
            case DIAMOND -> 7;
            case NETHERITE -> 5;
        };
    }

    private static int getPullUpTicks(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 10;
            case IRON -> 7;
            case DIAMOND -> 6;
            case NETHERITE -> 4;
        };
    }

    /**
     * Extraction particles, sent every interval ticks and only when visible. Besides the dust at
     * the target, a column of points runs up to just above the surface: distance / 4 rounded up,
     * at least 3 and capped by the tier limit. A target at Y 40 below surface 64 gives a distance
     * of 23.7 and 6 points, capped to 4 for BASIC and placed from 1/5 to 4/5 of the way up.
     */
    private static void spawnExtractionEffects(
            ServerLevel level,
            BlockPos target,
            BlockState state,
            MiningArea area,
            boolean pumpingWater,
            MiningStationTier tier
    ) {
        int interval = switch (tier) {
            case BASIC -> 8;
            case IRON -> 6;
            case DIAMOND -> 5;
            case NETHERITE -> 4;
        };
        if (Math.floorMod(level.getGameTime(), interval) != 0) {
            return;
        }
        if (!PerformanceTuning.isParticleVisible(level, target)) {
            return;
        }
        double x = target.getX() + 0.5D;
        double y = target.getY() + 0.65D;
        double z = target.getZ() + 0.5D;
        if (pumpingWater) {
            level.sendParticles(ParticleTypes.SPLASH, x, y, z, 5, 0.28D, 0.18D, 0.28D, 0.04D);
            level.sendParticles(ParticleTypes.BUBBLE, x, y, z, 3, 0.2D, 0.15D, 0.2D, 0.03D);
        } else {
            int dustCount = switch (tier) {
                case BASIC -> 2;
                case IRON -> 4;
                case DIAMOND -> 5;
                case NETHERITE -> 6;
            };
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), x, y, z, dustCount, 0.22D, 0.18D, 0.22D, 0.025D);
            level.sendParticles(getTierParticle(tier), x, y + 0.2D, z, tier == MiningStationTier.BASIC ? 1 : 2, 0.16D, 0.12D, 0.16D, 0.02D);
        }

        double topY = area.surfaceY() + 0.35D;
        double distance = Math.max(1.0D, topY - y);
        int points = Math.min(getBeamPointLimit(tier), Math.max(3, (int) Math.ceil(distance / 4.0D)));
        for (int step = 1; step <= points; step++) {
            double columnY = y + distance * step / (points + 1.0D);
            level.sendParticles(
                    pumpingWater ? ParticleTypes.SPLASH : getTierParticle(tier),
                    x,
                    columnY,
                    z,
                    1,
                    0.04D,
                    0.08D,
                    0.04D,
                    0.0D
            );
        }
        level.sendParticles(getTierParticle(tier), x, topY + 0.75D, z, 2, 0.12D, 0.05D, 0.12D, 0.0D);
    }

    /**
     * Water seal particles every 6 ticks: splashes plus bubbles at the target.
     */
    private static void spawnSealingEffects(ServerLevel level, BlockPos target) {
        if (Math.floorMod(level.getGameTime(), 6L) != 0L) {
            return;
        }
        if (!PerformanceTuning.isParticleVisible(level, target)) {
            return;
        }
        level.sendParticles(
                ParticleTypes.SPLASH,
                target.getX() + 0.5D,
                target.getY() + 0.6D,
                target.getZ() + 0.5D,
                3,
                0.2D,
                0.14D,
                0.2D,
                0.02D
        );
        level.sendParticles(
                ParticleTypes.BUBBLE,
                target.getX() + 0.5D,
                target.getY() + 0.5D,
                target.getZ() + 0.5D,
                2,
                0.14D,
                0.12D,
                0.14D,
                0.01D
        );
    }

    /**
     * Lava cap smoke every 8 ticks at the target.
     */
    private static void spawnLavaSealingEffects(ServerLevel level, BlockPos target) {
        if (Math.floorMod(level.getGameTime(), 8L) != 0L) {
            return;
        }
        if (!PerformanceTuning.isParticleVisible(level, target)) {
            return;
        }
        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                target.getX() + 0.5D,
                target.getY() + 0.65D,
                target.getZ() + 0.5D,
                2,
                0.16D,
                0.12D,
                0.16D,
                0.01D
        );
    }

    /**
     * One-off column from the finished target to one block above the surface, with points + 1
     * particles from start to end and 3 at the top point. The point count is the climb / 3 rounded
     * up, at least 4 and capped by tier.
     */
    private static void spawnCompletionPulse(
            ServerLevel level,
            BlockPos target,
            MiningArea area,
            MiningStationTier tier,
            boolean water
    ) {
        if (!PerformanceTuning.isParticleVisible(level, target)) {
            return;
        }
        net.minecraft.core.particles.ParticleOptions particle = water ? ParticleTypes.SPLASH : getTierParticle(tier);
        double x = target.getX() + 0.5D;
        double z = target.getZ() + 0.5D;
        double startY = target.getY() + 0.6D;
        double topY = area.surfaceY() + 1.0D;
        int points = Math.min(getBeamPointLimit(tier), Math.max(4, (int) Math.ceil((topY - startY) / 3.0D)));
        for (int point = 0; point <= points; point++) {
            double y = Mth.lerp(point / (double) points, startY, topY);
            level.sendParticles(particle, x, y, z, point == points ? 3 : 1, 0.06D, 0.08D, 0.06D, 0.01D);
        }
    }

    /**
     * Every 4 ticks during pull-up, sends a column of points strictly between the target and the
     * top; pump and water seal targets use splashes.
     */
    private static void spawnPullUpEffects(
            ServerLevel level,
            BlockPos target,
            MiningArea area,
            boolean water,
            MiningStationTier tier
    ) {
        if (Math.floorMod(level.getGameTime(), 4L) != 0L) {
            return;
        }
        if (!PerformanceTuning.isParticleVisible(level, target)) {
            return;
        }
        net.minecraft.core.particles.ParticleOptions particle = water ? ParticleTypes.SPLASH : getTierParticle(tier);
        double startY = target.getY() + 0.7D;
        double topY = area.surfaceY() + 1.0D;
        int points = Math.min(getBeamPointLimit(tier), Math.max(3, (int) Math.ceil((topY - startY) / 5.0D)));
        for (int point = 1; point <= points; point++) {
            double progress = point / (double) (points + 1);
            level.sendParticles(
                    particle,
                    target.getX() + 0.5D,
                    Mth.lerp(progress, startY, topY),
                    target.getZ() + 0.5D,
                    1,
                    0.04D,
                    0.08D,
                    0.04D,
                    0.02D
            );
        }
    }

    /**
     * Marks the extractor's destination with a puff above the surface over the target column,
     * heavier for tiers above BASIC.
     */
    private static void spawnTargetArrival(
            ServerLevel level,
            BlockPos target,
            MiningArea area,
            MiningStationTier tier
    ) {
        if (!PerformanceTuning.isParticleVisible(level, target)) {
            return;
        }
        level.sendParticles(
                getTierParticle(tier),
                target.getX() + 0.5D,
                area.surfaceY() + 1.35D,
                target.getZ() + 0.5D,
                tier == MiningStationTier.BASIC ? 2 : 4,
                0.22D,
                0.1D,
                0.22D,
                0.02D
        );
    }

    /**
     * Pulses the four area corners at surface level, more often at higher tiers. Visibility is
     * judged once, from the area centre.
     */
    private static void spawnBoundaryActivity(ServerLevel level, MiningArea area, MiningStationTier tier) {
        int interval = switch (tier) {
            case BASIC -> 32;
            case IRON -> 24;
            case DIAMOND -> 18;
            case NETHERITE -> 12;
        };
        if (Math.floorMod(level.getGameTime(), interval) != 0L) {
            return;
        }
        double centerX = (area.minX() + area.maxX() + 1.0D) * 0.5D;
        double centerZ = (area.minZ() + area.maxZ() + 1.0D) * 0.5D;
        if (!PerformanceTuning.isParticleVisible(level, centerX, area.surfaceY() + 0.5D, centerZ)) {
            return;
        }
        net.minecraft.core.particles.ParticleOptions particle = getTierParticle(tier);
        double y = area.surfaceY() + 0.3D;
        spawnRailPulse(level, particle, area.minX(), y, area.minZ());
        spawnRailPulse(level, particle, area.maxX(), y, area.minZ());
        spawnRailPulse(level, particle, area.minX(), y, area.maxZ());
        spawnRailPulse(level, particle, area.maxX(), y, area.maxZ());
    }

    /**
     * Played when a layer verification finishes. It pulses along all four edges at a step of a
     * sixth of the side, at least 1, and plays a piston sound whose pitch rises with the tier
     * ordinal. A width of 13 gives a step of 2, so x = minX, minX + 2, ..., minX + 12.
     */
    private static void spawnLayerTransition(ServerLevel level, MiningArea area, MiningStationTier tier) {
        double centerX = (area.minX() + area.maxX() + 1.0D) * 0.5D;
        double centerZ = (area.minZ() + area.maxZ() + 1.0D) * 0.5D;
        if (!PerformanceTuning.isParticleVisible(level, centerX, area.surfaceY() + 0.5D, centerZ)) {
            return;
        }
        net.minecraft.core.particles.ParticleOptions particle = getTierParticle(tier);
        double y = area.surfaceY() + 0.45D;
        for (int x = area.minX(); x <= area.maxX(); x += Math.max(1, area.width() / 6)) {
            spawnRailPulse(level, particle, x, y, area.minZ());
            spawnRailPulse(level, particle, x, y, area.maxZ());
        }
        for (int z = area.minZ(); z <= area.maxZ(); z += Math.max(1, area.length() / 6)) {
            spawnRailPulse(level, particle, area.minX(), y, z);
            spawnRailPulse(level, particle, area.maxX(), y, z);
        }
        BlockPos center = new BlockPos((area.minX() + area.maxX()) / 2, area.surfaceY(), (area.minZ() + area.maxZ()) / 2);
        level.playSound(
                null,
                center,
                SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS,
                0.35F,
                0.8F + tier.ordinal() * 0.08F
        );
    }

    /**
     * Two particles centred on the block column at x, z.
     */
    private static void spawnRailPulse(
            ServerLevel level,
            net.minecraft.core.particles.ParticleOptions particle,
            double x,
            double y,
            double z
    ) {
        level.sendParticles(particle, x + 0.5D, y, z + 0.5D, 2, 0.08D, 0.04D, 0.08D, 0.0D);
    }

    private static net.minecraft.core.particles.ParticleOptions getTierParticle(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> ParticleTypes.END_ROD;
            case IRON -> ParticleTypes.ELECTRIC_SPARK;
            case DIAMOND -> ParticleTypes.FIREWORK;
            case NETHERITE -> ParticleTypes.REVERSE_PORTAL;
        };
    }

    /**
     * Caps the point count in every beam effect above.
     */
    private static int getBeamPointLimit(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> 4;
            case IRON -> 5;
            case DIAMOND -> 7;
            case NETHERITE -> 8;
        };
    }

    /**
     * Statuses for which tick skips the boundary particles, tested against the status left by the
     * previous tick.
     */
    private static boolean blocksMachineVisuals(MiningStationBlockEntity.WorkStatus status) {
        return status == MiningStationBlockEntity.WorkStatus.OUTPUT_FULL
                || status == MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED
                || status == MiningStationBlockEntity.WorkStatus.OPERATOR_MISSING
                || status == MiningStationBlockEntity.WorkStatus.NEEDS_HIGHER_TIER
                || status == MiningStationBlockEntity.WorkStatus.CANNOT_MINE
                || status == MiningStationBlockEntity.WorkStatus.BLOCKED
                || status == MiningStationBlockEntity.WorkStatus.WATER_BLOCKED
                || status == MiningStationBlockEntity.WorkStatus.EXTERNAL_WATER_SOURCE
                || status == MiningStationBlockEntity.WorkStatus.UNSTABLE_WATER
                || status == MiningStationBlockEntity.WorkStatus.NEED_SEAL_BLOCKS
                || status == MiningStationBlockEntity.WorkStatus.NEED_SAFE_SEAL_BLOCK
                || status == MiningStationBlockEntity.WorkStatus.OBSTRUCTION_BLOCKED
                || status == MiningStationBlockEntity.WorkStatus.PROTECTED_OBSTRUCTION
                || status == MiningStationBlockEntity.WorkStatus.NEED_PLAYER_ACCESS
                || status == MiningStationBlockEntity.WorkStatus.COMPLETE;
    }

    /**
     * Inserts the whole stack into output inside the caller's transaction, and returns false on a
     * partial fit so the caller leaves the transaction uncommitted. An empty stack succeeds at
     * once.
     */
    private static boolean insertOutput(
            MiningStationBlockEntity station,
            ItemStack drop,
            Transaction transaction
    ) {
        if (drop.isEmpty()) {
            return true;
        }
        int inserted = ResourceHandlerUtil.insertStacking(
                station.getOutputHandler(),
                ItemResource.of(drop),
                drop.getCount(),
                transaction
        );
        return inserted == drop.getCount();
    }

    /**
     * Blocks the quarry must not break or seal: the station's own position, and the marker,
     * boundary pipe, mining station, farm station, lumber station, sorting pipe and sorting
     * junction blocks. Also any block with a block entity, and any block exposing an item handler
     * capability on some side. The capability loop only matters for blocks without a block entity.
     */
    private static boolean isProtected(ServerLevel level, BlockPos stationPos, BlockPos target, BlockState state) {
        if (target.equals(stationPos)
                || state.is(ModBlocks.MINING_MARKER.get())
                || state.is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())
                || state.getBlock() instanceof MiningStationBlock
                || state.is(ModBlocks.FARM_STATION.get())
                || state.is(ModBlocks.LUMBER_STATION.get())
                || state.is(ModBlocks.SORTING_PIPE.get())
                || state.is(ModBlocks.SORTING_JUNCTION.get())) {
            return true;
        }

        BlockEntity blockEntity = level.getBlockEntity(target);
        if (blockEntity != null) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            if (level.getCapability(Capabilities.Item.BLOCK, target, direction) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unmineable means bedrock, any negative destroy speed, or a block that needs the correct tool
     * for drops when the tier's pickaxe is not correct for it. Such cells are skipped, not
     * reported.
     */
    private static boolean isUnmineableByQuarry(
            ServerLevel level,
            BlockPos target,
            BlockState state,
            MiningStationTier tier
    ) {
        if (state.is(Blocks.BEDROCK) || state.getDestroySpeed(level, target) < 0.0F) {
            return true;
        }
        ItemStack tool = tier.createPickaxeStack();
        return state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state);
    }

    private static boolean hasAdjacentLava(ServerLevel level, BlockPos target) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = target.relative(direction);
            if (level.isLoaded(neighbor) && level.getFluidState(neighbor).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outcome of inspecting one position. CLEAR needs nothing and QUEUED was added or needs work.
     * QUEUE_FULL stops the scan so the position is retried, and BLOCKED means a lava task took
     * over.
     */
    private enum MaintenanceScanResult {
        CLEAR,
        QUEUED,
        QUEUE_FULL,
        BLOCKED
    }
}

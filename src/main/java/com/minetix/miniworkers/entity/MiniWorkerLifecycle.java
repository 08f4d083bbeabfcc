/*
 * Keeps one mini worker entity assigned to a station by remembering its UUID, and on each call to
 * tick decides whether to keep, adopt, wait for, replace or spawn that worker. After a startup
 * delay of 80 calls, tick runs a full check once every 81 calls, because the cooldown is reset to
 * 80 and then counted down before the next check. Its return value says whether the stored UUID
 * was cleared or replaced. remove discards the worker outright and release forgets a matching
 * UUID. save and load persist only the UUID, and load restarts the timers.
 */
package com.minetix.miniworkers.entity;

import com.minetix.miniworkers.registry.ModEntityTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class MiniWorkerLifecycle {
    private static final int SPAWN_DELAY_TICKS = 80;
    private static final int CHECK_INTERVAL_TICKS = 80;
    /**
     * Number of consecutive checks in which no worker is found that are allowed before a
     * replacement is spawned.
     */
    private static final int MISSING_GRACE_CHECKS = 3;
    private static final String WORKER_UUID_TAG = "WorkerUuid";

    /**
     * The UUID of the worker this station owns, or null when there is none; it is the only
     * persisted field.
     */
    private @Nullable UUID workerUuid;
    private int spawnDelay = SPAWN_DELAY_TICKS;
    private int checkCooldown;
    private int missingChecks;

    public boolean tick(ServerLevel level, BlockPos stationPos, MiniWorkerRole role, double searchRadius) {
        if (spawnDelay > 0) {
            spawnDelay--;
            return false;
        }
        if (checkCooldown > 0) {
            checkCooldown--;
            return false;
        }
        checkCooldown = CHECK_INTERVAL_TICKS;

        boolean changed = false;
        MiniWorkerEntity worker = findOwnedWorker(level, stationPos, role);
        Entity storedEntity = workerUuid == null
                ? null
                : level.getEntity(workerUuid);
        // An entity with the stored UUID is loaded but is not a worker bound to this station,
        // dimension and role, so the UUID is dropped.
        if (worker == null && storedEntity != null) {
            workerUuid = null;
            changed = true;
        }
        List<MiniWorkerEntity> candidates = findNearbyBoundWorkers(level, stationPos, role, searchRadius);
        // With no owned worker, the first live bound worker near the station is adopted instead of
        // spawning a new one.
        if (worker == null && !candidates.isEmpty()) {
            worker = candidates.getFirst();
            workerUuid = worker.getUUID();
            missingChecks = 0;
            changed = true;
        }
        // Bound workers other than the owned one are discarded, so at most one worker per station
        // survives a check.
        if (worker != null) {
            missingChecks = 0;
            for (MiniWorkerEntity candidate : candidates) {
                if (candidate != worker) candidate.discard();
            }
            return changed;
        }
        // A miner whose stored entity is not loaded keeps its UUID with no limit, and its grace
        // counter is reset.
        if (role == MiniWorkerRole.MINER && workerUuid != null && storedEntity == null) {
            missingChecks = 0;
            return changed;
        }
        // For example, with a grace of 3 the counter goes 1, 2, 3 on three empty checks, and the
        // fourth check clears the UUID and spawns a worker.
        if (workerUuid != null && missingChecks < MISSING_GRACE_CHECKS) {
            missingChecks++;
            return changed;
        }
        if (workerUuid != null) {
            workerUuid = null;
            changed = true;
        }
        missingChecks = 0;
        MiniWorkerEntity spawned = ModEntityTypes.MINI_WORKER.get().create(level, EntitySpawnReason.TRIGGERED);
        // If creating or adding the entity fails, the UUID stays cleared and the next check tries
        // again.
        if (spawned == null) return changed;
        BlockPos spawnPos = MiniWorkerEntity.findSafeHomePosition(level, stationPos);
        spawned.bindToStation(level.dimension(), stationPos, role);
        // Adds 0.5 to X and Z so the worker stands at the centre of the chosen block.
        spawned.snapTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D);
        if (!level.addFreshEntity(spawned)) return changed;
        workerUuid = spawned.getUUID();
        missingChecks = 0;
        return true;
    }

    /**
     * Returns the stored worker only when it is loaded, is a MiniWorkerEntity and is bound to this
     * dimension, station and role; otherwise it returns null.
     */
    public @Nullable MiniWorkerEntity findOwnedWorker(ServerLevel level, BlockPos stationPos, MiniWorkerRole role) {
        if (workerUuid == null) return null;
        Entity entity = level.getEntity(workerUuid);
        return entity instanceof MiniWorkerEntity worker
                && worker.isBoundTo(level.dimension(), stationPos, role)
                ? worker
                : null;
    }

    public boolean isOwnedBy(UUID candidateUuid) {
        return workerUuid != null && workerUuid.equals(candidateUuid);
    }

    /**
     * Clears the ownership only when the given UUID matches, which lets a caller forget a worker
     * it was told about.
     */
    public boolean release(UUID candidateUuid) {
        if (!isOwnedBy(candidateUuid)) return false;
        workerUuid = null;
        missingChecks = 0;
        return true;
    }

    /**
     * Discards the stored worker and any bound workers nearby, then forgets the UUID; returns true
     * when a UUID was held.
     */
    public boolean remove(ServerLevel level, BlockPos stationPos, MiniWorkerRole role, double searchRadius) {
        boolean changed = workerUuid != null;
        Entity storedEntity = workerUuid == null ? null : level.getEntity(workerUuid);
        if (storedEntity instanceof MiniWorkerEntity worker
                && worker.isBoundTo(level.dimension(), stationPos, role)) {
            worker.discard();
        }
        for (MiniWorkerEntity worker : findNearbyBoundWorkers(level, stationPos, role, searchRadius)) {
            worker.discard();
        }
        workerUuid = null;
        missingChecks = 0;
        return changed;
    }

    /**
     * A missing tag loads as null. The timers are reset so that a freshly loaded station waits the
     * full spawn delay before its first check.
     */
    public void load(ValueInput input) {
        workerUuid = input.read(WORKER_UUID_TAG, UUIDUtil.CODEC).orElse(null);
        spawnDelay = SPAWN_DELAY_TICKS;
        checkCooldown = 0;
        missingChecks = 0;
    }

    public void save(ValueOutput output) {
        if (workerUuid != null) output.store(WORKER_UUID_TAG, UUIDUtil.CODEC, workerUuid);
    }

    private List<MiniWorkerEntity> findNearbyBoundWorkers(
            ServerLevel level,
            BlockPos stationPos,
            MiniWorkerRole role,
            double searchRadius
    ) {
        // Inflates the one-block box of the station in every direction; for example, a radius of
        // 16 spans 33 blocks along each axis.
        AABB area = new AABB(stationPos).inflate(searchRadius);
        return level.getEntitiesOfClass(
                MiniWorkerEntity.class,
                area,
                worker -> worker.isAlive() && worker.isBoundTo(level.dimension(), stationPos, role)
        );
    }
}

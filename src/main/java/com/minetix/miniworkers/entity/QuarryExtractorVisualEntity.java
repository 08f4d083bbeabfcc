/*
 * Shows a mining station's quarry extractor as an entity that is invisible to physics and cannot
 * be damaged. Its state is kept in synced entity data: station position, probe length, tier, mode
 * and an active flag. updateFromStation reads a MiningStationBlockEntity, glides the entity toward
 * the current dig target above the area's surface, and works out how far the probe reaches during
 * the machine's phases. On the server, tick checks every 20 ticks that the bound station is still
 * loaded and still wants the visual, and discards the entity otherwise. Nothing is saved, so the
 * entity does not outlive its chunk.
 */
package com.minetix.miniworkers.entity;

import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class QuarryExtractorVisualEntity extends Entity {
    private static final EntityDataAccessor<BlockPos> STATION_POS =
            SynchedEntityData.defineId(QuarryExtractorVisualEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Float> PROBE_LENGTH =
            SynchedEntityData.defineId(QuarryExtractorVisualEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(QuarryExtractorVisualEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(QuarryExtractorVisualEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.defineId(QuarryExtractorVisualEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Share of the remaining horizontal distance covered per update; for example, from x 0 toward
     * 10 the entity moves to 2.4, then to 4.224.
     */
    private static final double FOLLOW_FACTOR = 0.24D;

    /**
     * Ticks left before the next station check; a value of 19 gives one check every 20 ticks.
     */
    private int stationValidationCooldown;
    /**
     * Marks the entity as having no physics or gravity and as permanently invulnerable from the
     * moment it is created.
     */
    public QuarryExtractorVisualEntity(EntityType<? extends QuarryExtractorVisualEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setPermanentlyInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATION_POS, BlockPos.ZERO);
        builder.define(PROBE_LENGTH, 0.0f);
        builder.define(TIER, 0);
        builder.define(MODE, 0);
        builder.define(ACTIVE, false);
    }

    /**
     * Left empty because the station binding lives only in synced data and shouldBeSaved returns
     * false, so there is nothing to restore.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public void bindToStation(BlockPos stationPos) {
        // Stores an immutable copy so that a mutable position the caller changes later cannot move
        // the binding.
        entityData.set(STATION_POS, stationPos.immutable());
    }

    public boolean isBoundTo(BlockPos stationPos) {
        return entityData.get(STATION_POS).equals(stationPos);
    }

    public float getProbeLength() {
        return entityData.get(PROBE_LENGTH);
    }

    public int getVisualTier() {
        return entityData.get(TIER);
    }

    public int getVisualMode() {
        return entityData.get(MODE);
    }

    public boolean isVisuallyActive() {
        return entityData.get(ACTIVE);
    }

    public void updateFromStation(MiningStationBlockEntity station) {
        MiningArea area = station.getLockedArea();
        // With no locked area the entity keeps its last position and synced values.
        if (area == null) return;
        BlockPos target = station.getCurrentTarget();
        // Falls back to the previous target, and with no target at all aims at the area's centre;
        // for example, minX 0 and maxX 15 give (0 + 15 + 1) * 0.5 = 8.0.
        if (target == null) target = station.getQuarryPreviousVisualTarget();
        double targetX = target == null ? (area.minX() + area.maxX() + 1.0D) * 0.5D : target.getX() + 0.5D;
        double targetY = area.surfaceY() + 1.35D;
        double targetZ = target == null ? (area.minZ() + area.maxZ() + 1.0D) * 0.5D : target.getZ() + 0.5D;
        // Jumps straight to the target on its first tick or when more than about 45 blocks away
        // (2048 is that distance squared); otherwise it eases along X and Z while Y is set
        // directly.
        if (tickCount == 0 || distanceToSqr(targetX, targetY, targetZ) > 2048.0D) {
            setPos(targetX, targetY, targetZ);
        } else {
            setPos(
                    Mth.lerp(FOLLOW_FACTOR, getX(), targetX),
                    targetY,
                    Mth.lerp(FOLLOW_FACTOR, getZ(), targetZ)
            );
        }

        MiningStationBlockEntity.WorkStatus status = station.getWorkStatus();
        boolean active = isActiveStatus(status);
        setSynced(ACTIVE, active);
        setSynced(TIER, station.getTier().ordinal());
        // Checked in order: water source gives 1, water seal 2, lava seal 3, and anything else 0.
        setSynced(MODE, station.isQuarryWaterSourceTarget() ? 1
                        : station.isQuarryWaterSealTarget() ? 2 : station.isQuarryLavaSealTarget() ? 3 : 0);
        float probe = target == null || !active
                ? 0.0f
                : calculateProbeLength(station, area, target);
        // Rounds to the nearest quarter block, so 3.37 becomes round(13.48) / 4 = 3.25 and small
        // changes write nothing.
        setSynced(PROBE_LENGTH, Math.round(probe * 4.0f) / 4.0f);
    }

    /**
     * Full reach is the depth from surfaceY + 0.8 down to the target's Y + 0.65, never below zero,
     * scaled by phase progress. For example, surface 64 and target 40 give 24.15, or 12.075
     * halfway through LOWER_PROBE. During lowering, progress is elapsed time over duration clamped
     * to 0 to 1, or 1 when the duration is not positive or the level is null; the extract, pull-up
     * and finalize phases give 1, and every other phase gives 0.
     */
    private static float calculateProbeLength(MiningStationBlockEntity station, MiningArea area, BlockPos target) {
        float phaseProgress = switch (station.getQuarryMachinePhase()) {
            case LOWER_PROBE -> station.getQuarryPhaseDuration() <= 0 || station.getLevel() == null
                    ? 1.0f
                    : Mth.clamp((float) (station.getLevel().getGameTime()
                            - station.getQuarryPhaseStartedGameTime()) / station.getQuarryPhaseDuration(), 0.0f, 1.0f);
            case EXTRACT, PULL_UP, FINALIZE -> 1.0f;
            default -> 0.0f;
        };
        return (float) (Math.max(0.0D, area.surfaceY() + 0.8D - (target.getY() + 0.65D)) * phaseProgress);
    }

    private static boolean isActiveStatus(MiningStationBlockEntity.WorkStatus status) {
        return status == MiningStationBlockEntity.WorkStatus.OPERATING
                || status == MiningStationBlockEntity.WorkStatus.PUMPING_WATER
                || status == MiningStationBlockEntity.WorkStatus.SEALING_WATER
                || status == MiningStationBlockEntity.WorkStatus.MOVING_EXTRACTOR
                || status == MiningStationBlockEntity.WorkStatus.SCANNING
                || status == MiningStationBlockEntity.WorkStatus.LOWERING_PROBE
                || status == MiningStationBlockEntity.WorkStatus.PULLING_UP
                || status == MiningStationBlockEntity.WorkStatus.CLEARING_OBSTRUCTION
                || status == MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                || status == MiningStationBlockEntity.WorkStatus.CLEARING_CURRENT_LAYER
                || status == MiningStationBlockEntity.WorkStatus.FINDING_WATER_SOURCE
                || status == MiningStationBlockEntity.WorkStatus.SOLVING_WATER
                || status == MiningStationBlockEntity.WorkStatus.SETTLING_WATER
                || status == MiningStationBlockEntity.WorkStatus.CAPPING_LAVA
                || status == MiningStationBlockEntity.WorkStatus.CLEARING_SAFETY_PLUG;
    }

    /**
     * Writes a synced value only when it differs from the current one.
     */
    private <T> void setSynced(EntityDataAccessor<T> accessor, T value) {
        if (!entityData.get(accessor).equals(value)) entityData.set(accessor, value);
    }

    @Override
    public void tick() {
        super.tick();
        // Reasserted every tick so the entity never drifts or falls; its position changes only
        // through updateFromStation.
        noPhysics = true;
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        // The station check runs only on the server; clients just tick the base entity.
        if (!(level() instanceof ServerLevel level)) return;
        if (stationValidationCooldown > 0) {
            stationValidationCooldown--;
            return;
        }
        stationValidationCooldown = 19;
        BlockPos stationPos = entityData.get(STATION_POS);
        // Discards the entity when the station's chunk is not loaded, and then skips the block
        // entity lookup.
        if (!level.isLoaded(stationPos)) {
            discard();
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(stationPos);
        // Also discards it when the block is no longer a mining station or the station reports
        // that it should not have this visual.
        if (!(blockEntity instanceof MiningStationBlockEntity station)
                || !station.shouldHaveQuarryExtractorVisual()) {
            discard();
        }
    }

    /**
     * Damage is refused on both server and client, which backs up the permanent invulnerability
     * set in the constructor.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean hurtClient(DamageSource source) {
        return false;
    }

    /**
     * The entity cannot be targeted or pushed, so players and mobs cannot interact with it.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Kept out of chunk saves, so the entity is gone after an unload or a restart.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}

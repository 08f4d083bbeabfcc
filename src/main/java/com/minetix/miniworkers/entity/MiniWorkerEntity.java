/*
 * Runs a station-bound worker mob whose server AI step keeps checking that its station block
 * entity still exists and owns it, then follows that station's directive. The directive supplies
 * the held item, fishing target and bite flag, which are copied into synced data, along with a
 * movement target, an approach mode and a visual state. Per-tick progress tracking and 20-tick
 * stuck and path checks feed a failure test. On failure the worker notifies the station and then
 * either recovers near the station or just stops. Saved data keeps only the station position,
 * dimension and role, and every visual field restarts idle on load.
 */
package com.minetix.miniworkers.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The mob is made persistent and never despawns by distance; a worker with no station position, or
 * in a different dimension from its station, discards itself on its next server AI step.
 */
public class MiniWorkerEntity extends PathfinderMob {
   private static final EntityDataAccessor<Integer> ROLE;
   private static final EntityDataAccessor<Integer> VISUAL_STATE;
   private static final EntityDataAccessor<ItemStack> HELD_ITEM;
   private static final EntityDataAccessor<Optional<BlockPos>> FISHING_TARGET;
   private static final EntityDataAccessor<Boolean> FISHING_BITE;
   private static final String STATION_POS_TAG = "StationPos";
   private static final String STATION_DIMENSION_TAG = "StationDimension";
   private static final String ROLE_TAG = "Role";
   /**
    * The countdown is post-decremented and only resets once it has passed zero, so the station is
    * revalidated every 41 AI steps, and on the first step after spawn or load.
    */
   private static final int STATION_CHECK_INTERVAL = 40;
   /**
    * The idle wander delay is set to this value plus a random 0 to 59, giving 60 to 119, plus one
    * step for the post-decrement check.
    */
   private static final int IDLE_MOVE_INTERVAL = 60;
   /**
    * After a teleport recovery, any further recovery within this many ticks walks home instead of
    * teleporting again.
    */
   private static final int RECOVERY_COOLDOWN_TICKS = 200;
   /**
    * Both limits count samples taken once every 20 ticks, so four failed path starts or five still
    * samples take roughly 80 or 100 ticks.
    */
   private static final int MAX_FAILED_NAVIGATION_CHECKS = 4;
   private static final int MAX_STUCK_CHECKS = 5;
   private static final int LUMBER_MOVEMENT_GRACE_TICKS = 60;
   /**
    * Travel budget for a new target is ceil(distance × 20) for non-miners, clamped to these
    * bounds: 3 blocks gives 60, raised to 100; 10 blocks gives 200.
    */
   private static final int LUMBER_MIN_TRAVEL_TICKS = 100;
   private static final int LUMBER_MAX_TRAVEL_TICKS = 600;
   private static final int MINER_MOVEMENT_GRACE_TICKS = 160;
   /**
    * Miners use ceil(distance × 30) clamped here: 10 blocks gives 300 ticks, and 100 blocks hits
    * the 2400 cap.
    */
   private static final int MINER_MIN_TRAVEL_TICKS = 200;
   private static final int MINER_MAX_TRAVEL_TICKS = 2400;
   private static final double DEFAULT_FOLLOW_RANGE = 16.0;
   private static final double MINER_FOLLOW_RANGE = 48.0;
   private static final double RANCHER_FOLLOW_RANGE = 24.0;
   /**
    * A new closest squared distance counts as progress only when it beats the previous best by
    * more than this margin.
    */
   private static final double TARGET_PROGRESS_DISTANCE_SQR = 0.0625;
   private static final double WORKER_WALK_SPEED = 0.77;
   /**
    * Horizontal (x, z) offsets from a target, tried in order: the four sides, then the four
    * diagonals, then the target column itself.
    */
   private static final int[][] SAFE_ADJACENT_OFFSETS;
   @Nullable
   private BlockPos stationPos;
   @Nullable
   private ResourceKey<Level> stationDimension;
   @Nullable
   private MiniWorkerStation cachedStation;
   @Nullable
   private BlockPos cachedRecoveryHome;
   private int stationCheckCooldown;
   private int idleMoveCooldown;
   private int visualStateStartTick;
   private int fishingBiteStartTick;
   private int recoverySearchCooldown;
   private int recoveryPathCooldown;
   private int failedNavigationChecks;
   private int stuckChecks;
   private int recoveryCooldown;
   /**
    * Vec3.ZERO here marks "no sample yet", so the first stuck check after a reset never counts as
    * stuck.
    */
   private Vec3 lastProgressPosition;
   @Nullable
   private BlockPos trackedNavigationTarget;
   /**
    * Ticks spent on the current tracked target; lastTargetProgressTick is measured on the same
    * counter.
    */
   private int targetTravelTicks;
   private int allowedTargetTravelTicks;
   private int lastTargetProgressTick;
   private double closestTargetDistanceSqr;
   private double lastTargetProgressY;

   public MiniWorkerEntity(EntityType<? extends MiniWorkerEntity> entityType, Level level) {
      super(entityType, level);
      this.lastProgressPosition = Vec3.ZERO;
      this.closestTargetDistanceSqr = Double.MAX_VALUE;
      this.lastTargetProgressY = Double.NaN;
      // Together with removeWhenFarAway returning false, this keeps workers from despawning.
      this.setPersistenceRequired();
      this.setCanPickUpLoot(false);
   }

   public static AttributeSupplier.Builder createAttributes() {
      return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.26).add(Attributes.FOLLOW_RANGE, DEFAULT_FOLLOW_RANGE);
   }

   /**
    * Clears both caches so the next validation and recovery lookups rebuild them for the new
    * station; setRole also adjusts follow range for the role.
    */
   public void bindToStation(ResourceKey<Level> stationDimension, BlockPos stationPos, MiniWorkerRole role) {
      this.stationDimension = stationDimension;
      this.stationPos = stationPos.immutable();
      this.cachedStation = null;
      this.cachedRecoveryHome = null;
      this.setRole(role);
   }

   /**
    * Returns false for an unbound worker, because all three of dimension, position and role must
    * match.
    */
   public boolean isBoundTo(ResourceKey<Level> stationDimension, BlockPos stationPos, MiniWorkerRole role) {
      return this.stationDimension != null && this.stationDimension.equals(stationDimension) && this.stationPos != null && this.stationPos.equals(stationPos) && this.getRole() == role;
   }

   public MiniWorkerRole getRole() {
      return MiniWorkerRole.byId(this.entityData.get(ROLE));
   }

   public MiniWorkerVisualState getVisualState() {
      return MiniWorkerVisualState.byId(this.entityData.get(VISUAL_STATE));
   }

   /**
    * Returns a copy, so changes made by the caller do not touch the synced stack.
    */
   public ItemStack getVisualHeldItem() {
      return this.entityData.get(HELD_ITEM).copy();
   }

   public Optional<BlockPos> getFishingTarget() {
      return this.entityData.get(FISHING_TARGET);
   }

   public boolean isFishingBite() {
      return this.entityData.get(FISHING_BITE);
   }

   /**
    * Counts ticks since the bite flag last became true, plus the partial tick: a bite seen at tick
    * 100 gives 3.5 at tick 103 with partial 0.5. Returns 0 while there is no bite.
    */
   public float getFishingBiteAge(float partialTick) {
      return this.isFishingBite() ? Math.max(0.0F, this.tickCount - this.fishingBiteStartTick + partialTick) : 0.0F;
   }

   /**
    * New workers start as farmers, idle, empty-handed and not fishing until bound and driven by a
    * station.
    */
   protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder entityData) {
      super.defineSynchedData(entityData);
      entityData.define(ROLE, MiniWorkerRole.FARMER.getId());
      entityData.define(VISUAL_STATE, MiniWorkerVisualState.IDLE.getId());
      entityData.define(HELD_ITEM, ItemStack.EMPTY);
      entityData.define(FISHING_TARGET, Optional.empty());
      entityData.define(FISHING_BITE, false);
   }

   /**
    * Stamps the local tick count when the visual state changes, or when the bite flag turns on, so
    * render ages restart from that moment on whichever side sees the update.
    */
   public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
      super.onSyncedDataUpdated(data);
      if (VISUAL_STATE.equals(data)) {
         this.visualStateStartTick = this.tickCount;
      } else if (FISHING_BITE.equals(data) && this.entityData.get(FISHING_BITE)) {
         this.fishingBiteStartTick = this.tickCount;
      }

   }

   public float getVisualStateAge(float partialTick) {
      return Math.max(0.0F, this.tickCount - this.visualStateStartTick + partialTick);
   }

   /**
    * Recovery cooldowns tick down before anything else, so they also run on steps that return
    * early after a failed validation.
    */
   protected void customServerAiStep(ServerLevel level) {
      super.customServerAiStep(level);
      if (this.recoveryCooldown > 0) {
         --this.recoveryCooldown;
      }

      if (this.recoverySearchCooldown > 0) {
         --this.recoverySearchCooldown;
      }

      if (this.recoveryPathCooldown > 0) {
         --this.recoveryPathCooldown;
      }

      if (this.stationPos != null && this.stationDimension != null && this.stationDimension.equals(level.dimension())) {
         if (this.stationCheckCooldown-- <= 0) {
            this.stationCheckCooldown = STATION_CHECK_INTERVAL;
            if (!this.validateStation(level)) {
               return;
            }
         }

         // A station that is not a block entity is kept; a removed block entity, or no cached
         // station, forces revalidation on the next step.
         if (this.cachedStation != null && (!(this.cachedStation instanceof BlockEntity stationBlockEntity) || !stationBlockEntity.isRemoved())) {
            this.updateBehavior(level, this.cachedStation);
         } else {
            // Zero makes the post-decremented check fire on the very next AI step.
            this.stationCheckCooldown = 0;
         }
      } else {
         this.discard();
      }
   }

   /**
    * An unloaded station chunk only pauses the worker, idle and still, and keeps it alive. A
    * loaded position whose block entity is not a station, has another role or does not own this
    * worker's UUID discards the worker.
    */
   private boolean validateStation(ServerLevel level) {
      BlockEntity blockEntity;
      if (!level.isLoaded(this.stationPos)) {
         this.cachedStation = null;
         this.getNavigation().stop();
         this.setVisualState(MiniWorkerVisualState.IDLE);
         return false;
      } else {
         blockEntity = level.getBlockEntity(this.stationPos);
         if (this.stationDimension.equals(level.dimension()) && blockEntity instanceof MiniWorkerStation station) {
            if (station.getWorkerRole() == this.getRole() && station.isWorkerOwnedBy(this.getUUID())) {
               this.cachedStation = station;
               return true;
            }
         }

         this.cachedStation = null;
         this.discard();
         return false;
      }
   }

   /**
    * Mirrors the directive into synced data, then chooses between leash recovery, inactive idling,
    * moving to or working at a target, and idle wandering near the station.
    */
   private void updateBehavior(ServerLevel level, MiniWorkerStation station) {
      MiniWorkerDirective directive = station.getWorkerDirective();
      ItemStack heldItem = directive.heldItem();
      ItemStack syncedHeldItem = this.entityData.get(HELD_ITEM);
      // isSameItemSameComponents ignores stack size, so a change in count alone is not pushed to
      // the synced held item.
      if (heldItem.isEmpty() != syncedHeldItem.isEmpty() || !heldItem.isEmpty() && !ItemStack.isSameItemSameComponents(heldItem, syncedHeldItem)) {
         this.entityData.set(HELD_ITEM, heldItem);
      }

      Optional<BlockPos> fishingTarget = directive.fishingTarget();
      if (!fishingTarget.equals(this.entityData.get(FISHING_TARGET))) {
         this.entityData.set(FISHING_TARGET, fishingTarget);
      }

      if (directive.fishingBite() != this.entityData.get(FISHING_BITE)) {
         this.entityData.set(FISHING_BITE, directive.fishingBite());
      }

      double maxDistance = station.getWorkerLeashDistance();
      // Compares squared distance to the station block centre; a leash of 12 blocks allows up to
      // 144.
      if (this.distanceToSqr(this.stationPos.getX() + 0.5, this.stationPos.getY() + 0.5, this.stationPos.getZ() + 0.5) > maxDistance * maxDistance) {
         this.recoverNearStation(level);
      } else {
         BlockPos target = directive.target().orElse(null);
         MiniWorkerVisualState action = directive.visualState();
         // Miners keep following their directive even while the station reports itself inactive.
         if (!station.isWorkerActive() && this.getRole() != MiniWorkerRole.MINER) {
            this.getNavigation().stop();
            this.setVisualState(MiniWorkerVisualState.IDLE);
            this.lookAtStation();
         } else {
            if (target != null) {
               BlockPos lookTarget = directive.lookTarget().orElse(target);
               this.getLookControl().setLookAt(lookTarget.getX() + 0.5, lookTarget.getY() + 0.55, lookTarget.getZ() + 0.5, 45.0F, 45.0F);
               double distanceToTarget = this.distanceToSqr(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
               // Runs every tick a target exists, before the working check, so the travel budget
               // is set up as soon as a target first appears.
               this.trackNavigationProgress(target, distanceToTarget);
               // A working action halts movement at any distance from the target and clears
               // failure tracking.
               if (action.isWorking()) {
                  this.getNavigation().stop();
                  this.resetNavigationFailures();
                  this.setVisualState(action);
                  return;
               }

               // Stop radii squared: 2.25 (1.5 blocks) for close same-level approach, 1.44 (1.2
               // blocks) for exact, 4.0 (2 blocks) otherwise. A miner's direct move ends only on the
               // target block, since its stair descent starts from the step it stands on.
               double stopDistanceSqr = directive.approach() == MiniWorkerApproach.CLOSE_SAFE_ADJACENT_SAME_LEVEL ? 2.25 : (directive.approach() == MiniWorkerApproach.EXACT ? 1.44 : 4.0);
               if (distanceToTarget <= stopDistanceSqr && (this.getRole() != MiniWorkerRole.MINER || directive.approach() != MiniWorkerApproach.DIRECT || this.blockPosition().equals(target))) {
                  this.getNavigation().stop();
                  this.resetNavigationFailures();
                  this.setVisualState(action);
               } else {
                  // Re-pathing and stuck sampling happen only on ticks divisible by 20 of the
                  // mob's age, so the first attempt for a new target can come up to 19 ticks late.
                  if (this.tickCount % 20 == 0) {
                     this.updateStuckChecks();
                     boolean started = this.startMovingToTarget(level, target, directive.approach());
                     // One successful path start clears the failed-start count.
                     this.failedNavigationChecks = started ? 0 : this.failedNavigationChecks + 1;
                  }

                  this.setVisualState(directive.approach() == MiniWorkerApproach.HOME ? MiniWorkerVisualState.RETURNING : MiniWorkerVisualState.WALK);
               }

               if (this.hasNavigationFailed()) {
                  if (station instanceof MiniWorkerNavigationFeedback feedback) {
                     feedback.onWorkerNavigationFailed();
                  }

                  // Lumber and miner workers give up on the current move instead of recovering,
                  // but the station has already been told of the failure.
                  if (this.getRole() != MiniWorkerRole.LUMBER && this.getRole() != MiniWorkerRole.MINER) {
                     this.recoverNearStation(level);
                  } else {
                     this.getNavigation().stop();
                     this.resetNavigationFailures();
                  }
               }

               return;
            }

            this.resetNavigationFailures();
            // Without a target, a non-miner more than 6 blocks below its station is treated as
            // lost and recovers.
            if (this.getRole() != MiniWorkerRole.MINER && this.getY() < this.stationPos.getY() - 6.0) {
               this.recoverNearStation(level);
            } else {
               this.setVisualState(this.getNavigation().isDone() ? MiniWorkerVisualState.IDLE : MiniWorkerVisualState.WALK);
               if (this.idleMoveCooldown-- <= 0) {
                  this.idleMoveCooldown = IDLE_MOVE_INTERVAL + this.random.nextInt(IDLE_MOVE_INTERVAL);
                  this.moveNearStation(level, station.getWorkerIdleRange());
               }
            }
         }
      }
   }

   /**
    * Returns whether navigation accepted a path. Approaches other than the three safe-adjacent
    * modes walk straight to the target block centre. Safe-adjacent modes try standing spots around
    * the target in offset order: the same-level modes check heights 0, +1 and −1 beside it, while
    * SAFE_ADJACENT checks only one block up and also includes the spot directly on top. The first
    * reachable path wins, and only the same-level modes fall back to the first partial path found.
    */
   private boolean startMovingToTarget(ServerLevel level, BlockPos target, MiniWorkerApproach approach) {
      if (approach != MiniWorkerApproach.SAFE_ADJACENT && approach != MiniWorkerApproach.SAFE_ADJACENT_SAME_LEVEL && approach != MiniWorkerApproach.CLOSE_SAFE_ADJACENT_SAME_LEVEL) {
         return this.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, WORKER_WALK_SPEED);
      } else {
         boolean sameLevel = approach == MiniWorkerApproach.SAFE_ADJACENT_SAME_LEVEL || approach == MiniWorkerApproach.CLOSE_SAFE_ADJACENT_SAME_LEVEL;
         int[] verticalOffsets = sameLevel ? new int[]{0, 1, -1} : new int[]{1};
         Path partialPath = null;

         for (int[] offset : SAFE_ADJACENT_OFFSETS) {
            // The same-level modes skip the target's own column; SAFE_ADJACENT keeps it, so
            // standing on top of the target is its last choice.
            if (!sameLevel || offset[0] != 0 || offset[1] != 0) {
               for (int offsetY : verticalOffsets) {
                  BlockPos candidate = target.offset(offset[0], offsetY, offset[1]);
                  if (isSafeStandingPosition(level, candidate)) {
                     Path path = this.getNavigation().createPath(candidate, 0);
                     if (path != null) {
                        if (path.canReach() && this.getNavigation().moveTo(path, WORKER_WALK_SPEED)) {
                           return true;
                        }

                        if (partialPath == null) {
                           partialPath = path;
                        }
                     }
                  }
               }
            }
         }

         return sameLevel && partialPath != null && this.getNavigation().moveTo(partialPath, WORKER_WALK_SPEED);
      }
   }

   /**
    * Makes up to 8 random picks in a square of side 2 × range + 1 centred on the station at
    * station height, for example −4 to 4 on each axis for range 4. It walks to the first safe pick
    * and does nothing if none is safe. The range must be at least zero, since nextInt needs a
    * positive bound.
    */
   private void moveNearStation(ServerLevel level, int range) {
      for(int attempt = 0; attempt < 8; ++attempt) {
         BlockPos candidate = this.stationPos.offset(this.random.nextInt(range * 2 + 1) - range, 0, this.random.nextInt(range * 2 + 1) - range);
         if (isSafeStandingPosition(level, candidate)) {
            this.getNavigation().moveTo(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5, WORKER_WALK_SPEED);
            return;
         }
      }

   }

   /**
    * Counts consecutive 20-tick samples in which the mob moved less than 0.2 blocks (0.04
    * squared); any larger move resets the count.
    */
   private void updateStuckChecks() {
      if (!this.lastProgressPosition.equals(Vec3.ZERO) && !(this.position().distanceToSqr(this.lastProgressPosition) >= 0.04)) {
         ++this.stuckChecks;
      } else {
         this.stuckChecks = 0;
      }

      this.lastProgressPosition = this.position();
   }

   /**
    * Also restores the tracking marker values, so the next target gets a fresh travel budget and
    * progress history.
    */
   private void resetNavigationFailures() {
      this.failedNavigationChecks = 0;
      this.stuckChecks = 0;
      this.lastProgressPosition = this.position();
      this.trackedNavigationTarget = null;
      this.targetTravelTicks = 0;
      this.allowedTargetTravelTicks = 0;
      this.lastTargetProgressTick = 0;
      this.closestTargetDistanceSqr = Double.MAX_VALUE;
      this.lastTargetProgressY = Double.NaN;
   }

   private void trackNavigationProgress(BlockPos target, double distanceToTargetSqr) {
      if (!target.equals(this.trackedNavigationTarget)) {
         this.trackedNavigationTarget = target.immutable();
         this.targetTravelTicks = 0;
         boolean miner = this.getRole() == MiniWorkerRole.MINER;
         // The budget is fixed once per distinct target from the distance at first sight; later
         // ticks on the same target never change it.
         this.allowedTargetTravelTicks = Math.clamp((long)Math.ceil(Math.sqrt(distanceToTargetSqr) * (miner ? 30 : 20)), miner ? MINER_MIN_TRAVEL_TICKS : LUMBER_MIN_TRAVEL_TICKS, miner ? MINER_MAX_TRAVEL_TICKS : LUMBER_MAX_TRAVEL_TICKS);
         this.lastTargetProgressTick = 0;
         this.closestTargetDistanceSqr = distanceToTargetSqr;
         this.lastTargetProgressY = this.getY();
      }

      ++this.targetTravelTicks;
      if (distanceToTargetSqr + TARGET_PROGRESS_DISTANCE_SQR < this.closestTargetDistanceSqr) {
         this.closestTargetDistanceSqr = distanceToTargetSqr;
         this.lastTargetProgressTick = this.targetTravelTicks;
      }

      // For miners, a height change of at least 0.35 blocks since the last recorded height also
      // counts as progress, so descending stairs that barely shortens distance is not treated as
      // stalling.
      if (this.getRole() == MiniWorkerRole.MINER && Math.abs(this.getY() - this.lastTargetProgressY) >= 0.35) {
         this.lastTargetProgressY = this.getY();
         this.lastTargetProgressTick = this.targetTravelTicks;
      }

   }

   /**
    * Other roles fail as soon as either counter reaches its limit. Lumber and miner workers never
    * fail while still inside their budget or within the grace window of their last progress; after
    * that they fail on either limit or once budget plus grace has passed. Lumber example with
    * budget 200 and grace 60: at tick 250 with last progress at 180 it fails only on a limit, and
    * at tick 260 it fails regardless.
    */
   private boolean hasNavigationFailed() {
      boolean repeatedFailure = this.failedNavigationChecks >= MAX_FAILED_NAVIGATION_CHECKS || this.stuckChecks >= MAX_STUCK_CHECKS;
      if (this.getRole() != MiniWorkerRole.LUMBER && this.getRole() != MiniWorkerRole.MINER) {
         return repeatedFailure;
      } else {
         int movementGraceTicks = this.getRole() == MiniWorkerRole.MINER ? MINER_MOVEMENT_GRACE_TICKS : LUMBER_MOVEMENT_GRACE_TICKS;
         int ticksWithoutTargetProgress = this.targetTravelTicks - this.lastTargetProgressTick;
         return this.targetTravelTicks < this.allowedTargetTravelTicks || ticksWithoutTargetProgress < movementGraceTicks ? false : repeatedFailure || this.targetTravelTicks >= this.allowedTargetTravelTicks + movementGraceTicks;
      }
   }

   /**
    * With no safe spot found, it just stops idle. The first recovery teleports and starts the
    * cooldown; later recoveries within the cooldown re-path on foot to the same spot every 20
    * ticks.
    */
   private void recoverNearStation(ServerLevel level) {
      BlockPos home = this.findCachedRecoveryPosition(level);
      if (home == null) {
         this.getNavigation().stop();
         this.setVisualState(MiniWorkerVisualState.IDLE);
      } else if (this.recoveryCooldown > 0) {
         if (this.recoveryPathCooldown <= 0) {
            this.recoveryPathCooldown = 20;
            this.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, WORKER_WALK_SPEED);
         }

      } else {
         this.getNavigation().stop();
         this.resetNavigationFailures();
         this.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
         this.recoveryCooldown = RECOVERY_COOLDOWN_TICKS;
         this.setVisualState(MiniWorkerVisualState.IDLE);
      }
   }

   @Nullable
   private BlockPos findCachedRecoveryPosition(ServerLevel level) {
      if (this.cachedRecoveryHome != null) {
         if (level.isLoaded(this.cachedRecoveryHome) && isSafeStandingPosition(level, this.cachedRecoveryHome)) {
            return this.cachedRecoveryHome;
         }

         this.cachedRecoveryHome = null;
      }

      if (this.recoverySearchCooldown > 0) {
         return null;
      } else {
         this.recoverySearchCooldown = 20;
         this.cachedRecoveryHome = findSafeRecoveryPosition(level, this.stationPos);
         return this.cachedRecoveryHome;
      }
   }

   private void lookAtStation() {
      this.getLookControl().setLookAt(this.stationPos.getX() + 0.5, this.stationPos.getY() + 0.5, this.stationPos.getZ() + 0.5, 20.0F, 20.0F);
   }

   private void setRole(MiniWorkerRole role) {
      if (this.entityData.get(ROLE) != role.getId()) {
         this.entityData.set(ROLE, role.getId());
      }

      if (this.getAttribute(Attributes.FOLLOW_RANGE) != null) {
         this.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(role == MiniWorkerRole.MINER ? MINER_FOLLOW_RANGE : (role == MiniWorkerRole.RANCHER ? RANCHER_FOLLOW_RANGE : DEFAULT_FOLLOW_RANGE));
      }

   }

   private void setVisualState(MiniWorkerVisualState visualState) {
      if (this.entityData.get(VISUAL_STATE) != visualState.getId()) {
         this.entityData.set(VISUAL_STATE, visualState.getId());
      }

   }

   /**
    * Falls back to the block above the station when no safe spot exists within the search area.
    */
   public static BlockPos findSafeHomePosition(ServerLevel level, BlockPos stationPos) {
      BlockPos safePosition = findSafeRecoveryPosition(level, stationPos);
      return safePosition != null ? safePosition : stationPos.above();
   }

   @Nullable
   private static BlockPos findSafeRecoveryPosition(ServerLevel level, BlockPos stationPos) {
      for(int radius = 0; radius <= 5; ++radius) {
         for(int offsetY = -2; offsetY <= 3; ++offsetY) {
            for(int offsetX = -radius; offsetX <= radius; ++offsetX) {
               for(int offsetZ = -radius; offsetZ <= radius; ++offsetZ) {
                  // Radius 0 tests only the station column, and larger radii test only their
                  // ring's edge, so inner cells are not tested twice.
                  if (radius <= 0 || Math.max(Math.abs(offsetX), Math.abs(offsetZ)) == radius) {
                     BlockPos candidate = stationPos.offset(offsetX, offsetY, offsetZ);
                     if (level.isLoaded(candidate) && isSafeStandingPosition(level, candidate)) {
                        return candidate.immutable();
                     }
                  }
               }
            }
         }
      }

      return null;
   }

   private static boolean isSafeStandingPosition(ServerLevel level, BlockPos pos) {
      // Needs two stacked blocks free of collision and fluid with a sturdy upward face beneath
      // them.
      return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty() && level.getFluidState(pos).isEmpty() && level.getFluidState(pos.above()).isEmpty() && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
   }

   public boolean removeWhenFarAway(double distanceToClosestPlayer) {
      return false;
   }

   /**
    * Notifies the station only on the server and only for destroying removal reasons, not chunk
    * unloads. The station is looked up in the worker's saved dimension through the server, falling
    * back to the current level when no dimension is stored or the level is not a server level.
    */
   public void onRemoval(Entity.RemovalReason reason) {
      if (!this.level().isClientSide() && reason.shouldDestroy() && this.stationPos != null) {
         Level stationLevel = this.stationDimension != null && this.level() instanceof ServerLevel serverLevel ? serverLevel.getServer().getLevel(this.stationDimension) : this.level();
         BlockEntity blockEntity = stationLevel == null ? null : stationLevel.getBlockEntity(this.stationPos);
         if (blockEntity instanceof MiniWorkerLifecycleFeedback feedback) {
            feedback.onWorkerRemoved(this.getUUID());
         }
      }

      super.onRemoval(reason);
   }

   protected void addAdditionalSaveData(ValueOutput output) {
      super.addAdditionalSaveData(output);
      if (this.stationPos != null) {
         output.putLong(STATION_POS_TAG, this.stationPos.asLong());
      }

      if (this.stationDimension != null) {
         output.store(STATION_DIMENSION_TAG, Level.RESOURCE_KEY_CODEC, this.stationDimension);
      }

      output.putInt(ROLE_TAG, this.getRole().getId());
   }

   protected void readAdditionalSaveData(ValueInput input) {
      super.readAdditionalSaveData(input);
      // A missing position leaves the worker unbound, so its next AI step discards it; a missing
      // dimension defaults to the level it loaded into.
      this.stationPos = input.getLong(STATION_POS_TAG).map(BlockPos::of).orElse(null);
      this.stationDimension = input.read(STATION_DIMENSION_TAG, Level.RESOURCE_KEY_CODEC).orElse(this.level().dimension());
      this.cachedStation = null;
      this.cachedRecoveryHome = null;
      this.setRole(MiniWorkerRole.byId(input.getIntOr(ROLE_TAG, MiniWorkerRole.FARMER.getId())));
      // Visual data restarts empty and idle; the station's directive fills it again once the
      // worker is revalidated.
      this.setVisualState(MiniWorkerVisualState.IDLE);
      this.entityData.set(HELD_ITEM, ItemStack.EMPTY);
      this.entityData.set(FISHING_TARGET, Optional.empty());
      this.entityData.set(FISHING_BITE, false);
   }

   static {
      ROLE = SynchedEntityData.defineId(MiniWorkerEntity.class, EntityDataSerializers.INT);
      VISUAL_STATE = SynchedEntityData.defineId(MiniWorkerEntity.class, EntityDataSerializers.INT);
      HELD_ITEM = SynchedEntityData.defineId(MiniWorkerEntity.class, EntityDataSerializers.ITEM_STACK);
      FISHING_TARGET = SynchedEntityData.defineId(MiniWorkerEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
      FISHING_BITE = SynchedEntityData.defineId(MiniWorkerEntity.class, EntityDataSerializers.BOOLEAN);
      // Each row is an x, z pair read by startMovingToTarget.
      SAFE_ADJACENT_OFFSETS = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}, {0, 0}};
   }
}

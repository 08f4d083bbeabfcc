// Stand-in for Minecraft's Mob: only what Mini Workers calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A living entity with navigation and look control. Each server tick: navigation moves it, a mob
 * with no block under its box falls onto the next floor below, then customServerAiStep runs, then
 * the look control turns it.
 */
public abstract class Mob extends LivingEntity {
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private @Nullable Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.lookControl = new LookControl(this);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    // ---- leash

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public @Nullable Entity getLeashHolder() {
        return leashHolder;
    }

    /**
     * The broadcast flag is ignored here; in Minecraft it decides whether clients are told of the
     * leash.
     */
    public void setLeashedTo(Entity holder, boolean broadcast) {
        leashHolder = holder;
    }

    public void dropLeash() {
        leashHolder = null;
    }

    /**
     * Unlike Minecraft's Mob, no goals, move control or jump control run here, and falling is an
     * instant snap: standing in air at y 70.4 over a block whose top is at 66, the mob is set to y
     * 66 in this tick.
     */
    @Override
    protected void serverAiStep() {
        if (leashHolder != null && !leashHolder.isAlive()) {
            dropLeash();
        }
        ServerLevel level = (ServerLevel) level();
        navigation.tick();
        fall(level);
        customServerAiStep(level);
        lookControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    /** Drops the mob to the top of the cells it stands over when none of them has collision. */
    private void fall(ServerLevel level) {
        if (isNoGravity() || noPhysics) {
            return;
        }
        int y = (int) Math.ceil(getY() - 1.0E-6);
        while (y > level.getMinY() && !hasFloorUnder(level, y)) {
            y--;
        }
        if (y < getY() - 1.0E-6 && hasFloorUnder(level, y)) {
            setPos(getX(), y, getZ());
        }
    }

    /** Whether a block with collision lies under the mob's box footprint at feet height y. */
    private boolean hasFloorUnder(ServerLevel level, int y) {
        double half = getBbWidth() / 2.0;
        for (int x = (int) Math.floor(getX() - half); x <= (int) Math.floor(getX() + half - 1.0E-6); x++) {
            for (int z = (int) Math.floor(getZ() - half); z <= (int) Math.floor(getZ() + half - 1.0E-6); z++) {
                BlockPos below = new BlockPos(x, y - 1, z);
                if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only two flags are saved; Minecraft's Mob also saves equipment and the leash.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
    }
}

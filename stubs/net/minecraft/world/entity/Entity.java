// Stand-in for Minecraft's Entity: only what Mini Workers calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Something in the level with a position, a box and a tick. No physics: an entity stays where it
 * is put unless code (or its navigation) moves it; only mobs fall (see Mob). The level keeps
 * the list and calls tick().
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random;
    protected final SynchedEntityData entityData;
    public int tickCount;
    public boolean noPhysics;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private @Nullable Component customName;
    private @Nullable RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.random = level.getRandom();
        // Both halves come straight from the level's random with no version bits set, unlike
        // Minecraft, whose random entity UUIDs are shaped as version 4.
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public boolean hurtClient(DamageSource source) {
        return false;
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    /**
     * One static set is shared by all entities here, while Minecraft hands back the damage sources
     * of the entity's own level.
     */
    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    // ---- ticking and removal

    public void tick() {
        baseTick();
    }

    /** Remembers the previous position (for interpolation) and counts the tick. */
    public void baseTick() {
        // This only records the old position and counts the tick; Minecraft's base tick handles
        // fire, fluids, portals and falling out of the world, none of which happen here.
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void kill(ServerLevel level) {
        // Minecraft also emits the entity-die game event here; this stub only marks the entity
        // removed.
        remove(RemovalReason.KILLED);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            onRemoval(reason);
        }
    }

    public void onRemoval(RemovalReason reason) {
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public @Nullable RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    // ---- position, box, rotation

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        bb = makeBoundingBox();
        if (tickCount == 0) {
            // Not ticked yet: no earlier position to interpolate from.
            setOldPos();
        }
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity without interpolation from the old position. */
    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPos();
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
        snapTo(x, y, z);
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z);
    }

    public void setOldPos() {
        xo = getX();
        yo = getY();
        zo = getZ();
    }

    public EntityDimensions getDimensions() {
        return type.getDimensions();
    }

    /** Rebuilds the box after the size changed (e.g. a baby grew up). */
    public void refreshDimensions() {
        bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        EntityDimensions dimensions = getDimensions();
        double half = dimensions.width() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + dimensions.height(), getZ() + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public AABB getInterpolatedBoundingBox(float partialTick) {
        Vec3 pos = getPosition(partialTick);
        double dx = pos.x - getX();
        double dy = pos.y - getY();
        double dz = pos.z - getZ();
        return new AABB(bb.minX + dx, bb.minY + dy, bb.minZ + dz, bb.maxX + dx, bb.maxY + dy, bb.maxZ + dz);
    }

    public float getBbWidth() {
        return getDimensions().width();
    }

    public float getBbHeight() {
        return getDimensions().height();
    }

    public float getEyeHeight() {
        return getDimensions().eyeHeight();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.clamp(xRot, -90.0F, 90.0F);
    }

    /** The horizontal direction the entity faces: yaw 0 is south, 90 west, 180 north, 270 east. */
    public Direction getDirection() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** Unit vector of the look direction from the yaw and pitch. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    // ---- distances

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- flags

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        // Reads the shift flag here, whereas Minecraft checks for the crouching pose.
        return shiftKeyDown;
    }

    // ---- names

    public @Nullable Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component customName) {
        this.customName = customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        // Returns the bare name here, while Minecraft adds team formatting and a hover event to
        // it.
        return getName();
    }

    // ---- sound

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // ---- drops

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- save and load

    /** Writes the entity's id and data, as a world save does. */
    public boolean save(ValueOutput output) {
        if (!shouldBeSaved()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        // These keys differ from Minecraft's save format, which stores position and rotation as
        // Pos and Rotation lists and also writes motion, fire, air and more.
        output.putDouble("PosX", getX());
        output.putDouble("PosY", getY());
        output.putDouble("PosZ", getZ());
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        if (customName != null) {
            // Only the plain text of the name is kept, whereas Minecraft saves the full component
            // with its styling.
            output.putString("CustomName", customName.getString());
        }
        if (noGravity) {
            output.putBoolean("NoGravity", true);
        }
        if (invulnerable) {
            output.putBoolean("Invulnerable", true);
        }
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        snapTo(input.getDoubleOr("PosX", 0.0), input.getDoubleOr("PosY", 0.0), input.getDoubleOr("PosZ", 0.0),
                input.getFloatOr("YRot", 0.0F), input.getFloatOr("XRot", 0.0F));
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        // The name is rebuilt as literal text, so any styling or translation of a name set before
        // saving is lost.
        customName = input.getString("CustomName").map(name -> (Component) Component.literal(name)).orElse(null);
        noGravity = input.getBooleanOr("NoGravity", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + EntityType.getKey(type) + " #" + id + " at "
                + String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}

// Stand-in for Minecraft's LivingEntity: only what Mini Workers calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * An entity with health, attributes and equipment. Damage lowers health; at zero it dies, drops
 * its loot (when its type has a loot table) and is removed.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    /** Facing of the body (follows movement) and of the head (follows the look control). */
    public float yBodyRot;
    public float yHeadRot;
    /** Ticks since death; this host removes a dead entity at once, so it stays 0. */
    public int deathTime;
    /** Limb swing for renderers: speed follows the horizontal distance moved in a tick (x4, at most 1). */
    public float walkAnimationPos;
    public float walkAnimationSpeed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Only three attributes are added here, while Minecraft's builder adds many more, such as
        // knockback resistance and step height.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- attributes and health

    public AttributeMap getAttributes() {
        return attributes;
    }

    public @Nullable AttributeInstance getAttribute(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Attribute attribute) {
        AttributeInstance instance = attributes.getInstance(attribute);
        return instance == null ? 0.0 : instance.getBaseValue();
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isBaby() {
        return false;
    }

    public float getScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    @Override
    public EntityDimensions getDimensions() {
        return super.getDimensions().scale(getScale());
    }

    // ---- damage and death

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) {
            return false;
        }
        if (isInvulnerable() && !source.bypassesInvulnerability()) {
            return false;
        }
        // The raw amount is subtracted: armor, resistance effects and the short invulnerability
        // after a hit, which Minecraft applies, are not modelled.
        setHealth(health - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Drops the loot and removes the entity as killed. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            dropAllDeathLoot(serverLevel, source);
        }
        remove(RemovalReason.KILLED);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (getType().hasLootTable()) {
            // Counts a player kill only when the killing source's entity is a player; Minecraft
            // also counts a recent player hit and checks the mob-loot game rule.
            dropFromLootTable(level, source, source.getEntity() instanceof net.minecraft.world.entity.player.Player);
        }
        dropEquipment(level);
    }

    /** The type's death drops; vanilla types that drop things override this. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
    }

    protected void dropEquipment(ServerLevel level) {
    }

    // ---- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- rotation

    @Override
    public void setYRot(float yRot) {
        super.setYRot(yRot);
        yBodyRot = yRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public HumanoidArm getMainArm() {
        // Always the right arm here, while in Minecraft mobs and players can be left-handed.
        return HumanoidArm.RIGHT;
    }

    // ---- ticking

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) {
            aiStep();
        }
        updateWalkAnimation();
    }

    private void updateWalkAnimation() {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        float target = (float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0);
        walkAnimationSpeed += (target - walkAnimationSpeed) * 0.4F;
        walkAnimationPos += walkAnimationSpeed;
    }

    /** Each tick: the server-side brain runs (mobs override serverAiStep). */
    public void aiStep() {
        // Only the server brain runs here; Minecraft's aiStep also moves the entity, handles
        // jumping and pushes nearby entities.
        if (level() instanceof ServerLevel) {
            serverAiStep();
        }
    }

    protected void serverAiStep() {
    }

    // ---- save and load

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health is saved, so equipment, attributes and effects that Minecraft stores are
        // lost on reload.
        output.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}

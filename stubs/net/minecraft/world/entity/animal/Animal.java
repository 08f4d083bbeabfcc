// Stand-in for Minecraft's Animal: only what Mini Workers calls.
package net.minecraft.world.entity.animal;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A breedable animal. Feeding (setInLove) puts an adult with age 0 in love for 600 ticks. An
 * adult in love looks for another in-love adult of its own kind within 8 blocks, walks to it, and
 * after 60 ticks together within 3 blocks a baby is born; both parents then wait 6000 ticks.
 */
public abstract class Animal extends AgeableMob {
    public static final int PARENT_AGE_AFTER_BREEDING = 6000;
    private static final int LOVE_TICKS = 600;
    private static final double PARTNER_SEARCH_RANGE = 8.0;
    private static final int BREED_TICKS = 60;

    private int inLove;
    private @Nullable UUID loveCause;
    private @Nullable Animal breedPartner;
    private int breedTime;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAnimalAttributes() {
        return Mob.createMobAttributes().add(Attributes.TEMPT_RANGE, 10.0);
    }

    public abstract boolean isFood(ItemStack stack);

    // ---- love

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    /**
     * Unlike Minecraft, this sends no love-heart event to clients. It only sets the 600-tick timer
     * and, when a player is given, the love cause.
     */
    public void setInLove(@Nullable Player player) {
        inLove = LOVE_TICKS;
        if (player != null) {
            loveCause = player.getUUID();
        }
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public int getInLoveTime() {
        return inLove;
    }

    public void setInLoveTime(int inLove) {
        this.inLove = inLove;
    }

    public void resetLove() {
        inLove = 0;
    }

    public @Nullable UUID getLoveCause() {
        return loveCause;
    }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    // ---- breeding

    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob child = getBreedOffspring(level, partner);
        if (child == null) {
            return;
        }
        child.setBaby(true);
        child.snapTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        finalizeSpawnChildFromBreeding(level, partner, child);
        level.addFreshEntity(child);
    }

    /**
     * Unlike Minecraft, this gives no experience orbs and no breeding stat or advancement to the
     * player in loveCause. It only resets age, love and love cause on both parents.
     */
    public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner, @Nullable AgeableMob child) {
        setAge(PARENT_AGE_AFTER_BREEDING);
        partner.setAge(PARENT_AGE_AFTER_BREEDING);
        resetLove();
        partner.resetLove();
        loveCause = null;
        partner.loveCause = null;
    }

    /** A new animal of this one's type, for breeding. */
    protected @Nullable AgeableMob createSameKind(ServerLevel level) {
        return (AgeableMob) getType().create(level, EntitySpawnReason.BREEDING);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return createSameKind(level);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) {
            inLove = 0;
        }
        if (inLove > 0) {
            inLove--;
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        tickBreeding(level);
    }

    /**
     * Unlike Minecraft, breeding runs here on every server tick rather than through a breed goal.
     * The 8-block search, the 60-tick wait and the under-3-block distance follow that goal.
     */
    private void tickBreeding(ServerLevel level) {
        if (!isInLove() || isBaby()) {
            breedPartner = null;
            breedTime = 0;
            return;
        }
        if (breedPartner == null || !breedPartner.isAlive() || !canMate(breedPartner)) {
            breedPartner = findPartner(level);
            breedTime = 0;
            if (breedPartner == null) {
                return;
            }
        }
        getLookControl().setLookAt(breedPartner, 10.0F, 40.0F);
        getNavigation().moveTo(breedPartner, 1.0);
        breedTime++;
        if (breedTime >= BREED_TICKS && distanceToSqr(breedPartner) < 9.0) {
            Animal partner = breedPartner;
            breedPartner = null;
            breedTime = 0;
            getNavigation().stop();
            partner.getNavigation().stop();
            spawnChildFromBreeding(level, partner);
        }
    }

    private @Nullable Animal findPartner(ServerLevel level) {
        List<Animal> candidates = level.getEntitiesOfClass(Animal.class, getBoundingBox().inflate(PARTNER_SEARCH_RANGE),
                other -> other.isAlive() && !other.isBaby() && canMate(other));
        return candidates.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    // ---- save and load

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("InLove", inLove);
        if (loveCause != null) {
            output.store("LoveCause", UUIDUtil.CODEC, loveCause);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inLove = input.getIntOr("InLove", 0);
        loveCause = input.read("LoveCause", UUIDUtil.CODEC).orElse(null);
    }
}

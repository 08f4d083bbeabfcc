// Stand-in for Minecraft's Chicken: only what Mini Workers calls.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Eats seeds; an adult lays an egg every 6000-11999 ticks and drops 1 raw chicken and 0-2
 * feathers.
 */
public class Chicken extends Animal {
    public int eggTime;

    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
        this.eggTime = random.nextInt(6000) + 6000;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 4.0).add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS)
                || stack.is(Items.MELON_SEEDS) || stack.is(Items.PUMPKIN_SEEDS);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Unlike Minecraft, a chicken jockey lays eggs here too, and no laying sound plays.
        if (level() instanceof ServerLevel level && isAlive() && !isBaby() && --eggTime <= 0) {
            spawnAtLocation(level, new ItemStack(Items.EGG));
            eggTime = random.nextInt(6000) + 6000;
        }
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
        if (isBaby()) {
            return;
        }
        // Unlike Minecraft's loot table, looting adds nothing here and a burning chicken still
        // drops raw meat.
        int feathers = random.nextInt(3);
        if (feathers > 0) {
            spawnAtLocation(level, new ItemStack(Items.FEATHER, feathers));
        }
        spawnAtLocation(level, new ItemStack(Items.CHICKEN, 1));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("EggLayTime", eggTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        eggTime = input.getIntOr("EggLayTime", eggTime);
    }
}

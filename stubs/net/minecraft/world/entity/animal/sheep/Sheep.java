// Stand-in for Minecraft's Sheep: only what Mini Workers calls.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Eats wheat; has a wool colour (white unless set). An adult drops 1-2 mutton and, unless
 * sheared, one wool block of its colour. A lamb takes the colour of one of its parents.
 */
public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 8.0).add(Attributes.MOVEMENT_SPEED, 0.23);
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public boolean isSheared() {
        return sheared;
    }

    public void setSheared(boolean sheared) {
        this.sheared = sheared;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        AgeableMob child = createSameKind(level);
        if (child instanceof Sheep lamb) {
            DyeColor partnerColor = partner instanceof Sheep other ? other.getColor() : color;
            // Minecraft mixes the parents' dye colours where the two dyes combine. This stub only
            // picks one parent's colour at random, at even odds.
            lamb.setColor(random.nextInt(2) == 0 ? color : partnerColor);
        }
        return child;
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
        if (isBaby()) {
            return;
        }
        // Unlike Minecraft's loot table, looting adds nothing here and burning does not cook the
        // mutton.
        spawnAtLocation(level, new ItemStack(Items.MUTTON, 1 + random.nextInt(2)));
        if (!sheared) {
            spawnAtLocation(level, new ItemStack(Blocks.WOOL.pick(color).asItem()));
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Color", color.ordinal());
        output.putBoolean("Sheared", sheared);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        DyeColor[] colors = DyeColor.values();
        color = colors[Math.clamp(input.getIntOr("Color", 0), 0, colors.length - 1)];
        sheared = input.getBooleanOr("Sheared", false);
    }
}

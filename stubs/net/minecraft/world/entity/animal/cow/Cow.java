// Stand-in for Minecraft's Cow: only what Mini Workers calls.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Eats wheat; an adult drops 1-3 beef and 0-2 leather. */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
        if (isBaby()) {
            return;
        }
        // Unlike Minecraft's loot table, looting adds nothing here and a burning cow still drops
        // raw beef.
        int leather = random.nextInt(3);
        int beef = 1 + random.nextInt(3);
        if (leather > 0) {
            spawnAtLocation(level, new ItemStack(Items.LEATHER, leather));
        }
        spawnAtLocation(level, new ItemStack(Items.BEEF, beef));
    }
}

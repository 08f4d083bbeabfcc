// Stand-in for Minecraft's DefaultAttributes: only what Mini Workers calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Attribute suppliers of the living entity types: the vanilla ones here, mod ones added through
 * {@link #put} (filled from EntityAttributeCreationEvent).
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityTypes.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityTypes.COW, Cow.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PIG, Pig.createAttributes().build());
        SUPPLIERS.put(EntityTypes.SHEEP, Sheep.createAttributes().build());
        SUPPLIERS.put(EntityTypes.CHICKEN, Chicken.createAttributes().build());
    }

    private DefaultAttributes() {
    }

    /** Host hook: registers the attributes of a mod entity type. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            throw new IllegalStateException("No attributes registered for entity type " + EntityType.getKey(type));
        }
        return supplier;
    }

    public static @Nullable AttributeSupplier find(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}

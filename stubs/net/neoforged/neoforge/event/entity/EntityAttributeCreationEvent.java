// Stand-in for NeoForge's EntityAttributeCreationEvent: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus after registration; put gives a mod living entity type its attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    public EntityAttributeCreationEvent() {
    }

    public void put(EntityType<? extends LivingEntity> entityType, AttributeSupplier attributes) {
        if (DefaultAttributes.hasSupplier(entityType)) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entityType);
        }
        DefaultAttributes.put(entityType, attributes);
    }
}

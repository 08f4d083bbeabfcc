// Stand-in for Minecraft's AttributeMap: only what Mini Workers calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /**
     * Instances are made for every supplied attribute up front; Minecraft's map creates them
     * lazily on first lookup.
     */
    public AttributeMap(AttributeSupplier supplier) {
        for (Attribute attribute : supplier.values().keySet()) {
            instances.put(attribute, supplier.createInstance(attribute));
        }
    }

    public @Nullable AttributeInstance getInstance(Attribute attribute) {
        return instances.get(attribute);
    }

    public boolean hasAttribute(Attribute attribute) {
        return instances.containsKey(attribute);
    }

    public double getValue(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.getValue();
    }
}

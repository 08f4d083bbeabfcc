// Stand-in for Minecraft's AttributeInstance: only what Mini Workers calls.
package net.minecraft.world.entity.ai.attributes;

/** One attribute of one entity: a base value (no modifiers in this host). */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = attribute.sanitizeValue(baseValue);
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = attribute.sanitizeValue(baseValue);
    }

    public double getValue() {
        return baseValue;
    }
}

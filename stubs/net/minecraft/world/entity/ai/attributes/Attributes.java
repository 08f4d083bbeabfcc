// Stand-in for Minecraft's Attributes: only what Mini Workers calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /**
     * Plain Attribute objects, unlike Minecraft, whose constants are registered attribute holders.
     */
    public static final Attribute MAX_HEALTH = new Attribute("attribute.name.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("attribute.name.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute FOLLOW_RANGE = new Attribute("attribute.name.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute ARMOR = new Attribute("attribute.name.armor", 0.0, 0.0, 30.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attribute.name.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute TEMPT_RANGE = new Attribute("attribute.name.tempt_range", 10.0, 0.0, 2048.0);

    private Attributes() {
    }
}

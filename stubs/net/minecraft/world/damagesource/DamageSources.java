// Stand-in for Minecraft's DamageSources: only what Mini Workers calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Fixed sources built without a damage-type registry, unlike Minecraft, which builds them from
     * its registered damage types.
     */
    private final DamageSource generic = new DamageSource("generic", null, false);
    private final DamageSource genericKill = new DamageSource("genericKill", null, true);

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, false);
    }

    public DamageSource mobAttack(Entity mob) {
        return new DamageSource("mob", mob, false);
    }
}

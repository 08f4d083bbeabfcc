// Stand-in for Minecraft's CollisionContext: only what Mini Workers and the stand-in host call.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public interface CollisionContext {
    /** The context of no entity. */
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    @Nullable Entity getEntity();
}

// Stand-in for Minecraft's EntityCollisionContext: only what Mini Workers and the stand-in host call.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final @Nullable Entity entity;

    protected EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    @Override
    public @Nullable Entity getEntity() {
        return entity;
    }
}

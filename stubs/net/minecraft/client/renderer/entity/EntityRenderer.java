// Stand-in for Minecraft's EntityRenderer: culling, render state extraction and submission for one entity type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Entities are drawn up to this many times their size (at least one block) times 64 blocks away. */
    private static final double VIEW_SCALE = 64.0;

    protected final ItemModelResolver itemModelResolver;
    protected final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.itemModelResolver = context.getItemModelResolver();
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * Light, invisibility, outline color and camera distance are never filled here, so isInvisible
     * stays false and lightCoords stays full bright; Minecraft sets them from the entity and
     * level.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 position = entity.getPosition(partialTick);
        state.entityType = entity.getType();
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
    }

    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ, float partialTicks) {
        double size = Math.max(1.0, Math.max(entity.getBbWidth(), entity.getBbHeight()));
        double distance = VIEW_SCALE * size;
        // Minecraft scales 64 blocks by the bounding box's average side and the entity distance
        // option; this stub uses the larger of width and height, at least 1, with no option.
        if (entity.distanceToSqr(cameraX, cameraY, cameraZ) >= distance * distance) {
            return false;
        }
        if (!affectedByCulling(entity)) {
            return true;
        }
        return frustum.isVisible(getBoundingBoxForCulling(entity, partialTicks).inflate(0.5));
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
        return entity.getBoundingBox();
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getShadowStrength() {
        return shadowStrength;
    }
}

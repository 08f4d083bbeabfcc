/*
 * Draws mini workers with a texture chosen by role and an item forced into the right hand, and for
 * a fisher that is waiting or reeling it also draws a fishing line and a bobber built from boxes.
 * extractRenderState copies entity data into the render state each frame, and submit reads only
 * that state. The fishing fields are reset before anything else, so a state that drew fishing on
 * an earlier frame cannot show stale values. The bobber offset is relative to the worker, is
 * animated by age and bite state, and is pulled to the hand as reeling begins.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.minetix.miniworkers.client.model.MiniWorkerModel;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerRole;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MiniWorkerRenderer extends MobRenderer<MiniWorkerEntity, MiniWorkerRenderState, MiniWorkerModel> {
    /**
     * Baked by the constructor to build the model geometry.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("miniworkers", "mini_worker"),
            "main"
    );

    private static final Identifier FARMER_TEXTURE = Identifier.fromNamespaceAndPath("miniworkers", "textures/entity/mini_worker_farmer.png");
    private static final Identifier LUMBER_TEXTURE = Identifier.fromNamespaceAndPath("miniworkers", "textures/entity/mini_worker_lumber.png");
    private static final Identifier MINER_TEXTURE = Identifier.fromNamespaceAndPath("miniworkers", "textures/entity/mini_worker_miner.png");
    private static final Identifier RANCHER_TEXTURE = Identifier.fromNamespaceAndPath("miniworkers", "textures/entity/mini_worker_rancher.png");
    private static final Identifier FISHER_TEXTURE = Identifier.fromNamespaceAndPath("miniworkers", "textures/entity/mini_worker_fisher.png");

    public MiniWorkerRenderer(EntityRendererProvider.Context context) {
        // 0.25F is the shadow radius passed to MobRenderer.
        super(context, new MiniWorkerModel(context.bakeLayer(MODEL_LAYER)), 0.25F);
        // Draws the right-hand stack and item state filled in extractRenderState.
        this.addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public Identifier getTextureLocation(MiniWorkerRenderState renderState) {
        // The switch expression has no default, so adding a role constant fails to compile until a
        // texture is mapped here.
        return switch (renderState.role) {
            case FARMER -> FARMER_TEXTURE;
            case LUMBER -> LUMBER_TEXTURE;
            case MINER -> MINER_TEXTURE;
            case RANCHER -> RANCHER_TEXTURE;
            case FISHER -> FISHER_TEXTURE;
        };
    }

    @Override
    public MiniWorkerRenderState createRenderState() {
        return new MiniWorkerRenderState();
    }

    @Override
    public void extractRenderState(MiniWorkerEntity entity, MiniWorkerRenderState renderState, float partialTick) {
        // Super fills shared fields such as bodyRot, eyeHeight and ageInTicks, which submit and
        // getAnimatedBobberPosition read later.
        super.extractRenderState(entity, renderState, partialTick);
        renderState.role = entity.getRole();
        renderState.visualState = entity.getVisualState();
        renderState.visualStateAge = entity.getVisualStateAge(partialTick);
        // Forcing RIGHT keeps the arm choice consistent with filling only the right-hand stack and
        // item state below.
        renderState.mainArm = HumanoidArm.RIGHT;
        ItemStack heldItem = entity.getVisualHeldItem();
        renderState.rightHandItemStack = heldItem;
        // The resolved model must match rightHandItemStack, so both come from the same heldItem
        // and use the third-person right-hand context.
        this.itemModelResolver.updateForLiving(
                renderState.rightHandItemState,
                heldItem,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                entity
        );
        // Reset before the early returns so any non-fishing frame ends with no line or bobber,
        // even on a reused state.
        renderState.showFishingVisuals = false;
        renderState.fishingBobberOffset = Vec3.ZERO;
        renderState.fishingBite = false;
        renderState.fishingBiteAge = 0F;

        // Only a FISHER in FISH_WAIT or FISH_REEL gets fishing visuals; every other role or state
        // leaves the reset values.
        if (renderState.role != MiniWorkerRole.FISHER
                || (renderState.visualState != MiniWorkerVisualState.FISH_WAIT
                && renderState.visualState != MiniWorkerVisualState.FISH_REEL)) {
            return;
        }

        BlockPos target = entity.getFishingTarget().orElse(null);
        // Without a target there is no bobber position, so showFishingVisuals stays false.
        if (target == null) {
            return;
        }

        // Bobber position relative to the worker, resting just below the water surface
        Vec3 entityPosition = entity.getPosition(partialTick);
        // The surface is the block's Y plus the fluid height at the target, so the bobber follows
        // partly filled water blocks.
        double waterSurface = target.getY() + entity.level().getFluidState(target).getHeight(entity.level(), target);
        // The offset is the target block's centre minus the interpolated worker position, because
        // submit draws relative to the worker; e.g. target x 10 and worker x 7.3 give 10.5 - 7.3 =
        // 3.2. Y sits 0.045 below the water surface.
        renderState.fishingBobberOffset = new Vec3(
                target.getX() + 0.5 - entityPosition.x,
                waterSurface - 0.045 - entityPosition.y,
                target.getZ() + 0.5 - entityPosition.z
        );
        // This is the only place the flag becomes true, after both the role/state check and the
        // target check pass.
        renderState.showFishingVisuals = true;
        renderState.fishingBite = entity.isFishingBite();
        renderState.fishingBiteAge = entity.getFishingBiteAge(partialTick);
    }

    @Override
    protected AABB getBoundingBoxForCulling(MiniWorkerEntity entity, float partialTicks) {
        AABB bounds = super.getBoundingBoxForCulling(entity, partialTicks);
        // Include the fishing target so the line and bobber are not culled
        BlockPos target = entity.getFishingTarget().orElse(null);
        // minmax joins the normal bounds with the target block grown by 0.5 on each side, so the
        // line and bobber are not culled while the worker itself is off screen.
        return target == null ? bounds : bounds.minmax(new AABB(target).inflate(0.5));
    }

    @Override
    public void submit(MiniWorkerRenderState renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        // The body and layers draw first; the fishing geometry follows in the same pose, so
        // offsets measured from the worker line up.
        super.submit(renderState, poseStack, submitNodeCollector, cameraRenderState);

        if (!renderState.showFishingVisuals) {
            return;
        }

        // The line starts at 82% of eye height but never below 0.55; e.g. eyeHeight 0.5 gives
        // 0.41, which is raised to 0.55.
        float lineStartY = Math.max(0.55F, renderState.eyeHeight * 0.82F);
        float bodyYaw = renderState.bodyRot * Mth.DEG_TO_RAD;
        // Rotates the hand offset by body yaw: at bodyRot 0 this gives x -0.18 and z 0.10; at 90
        // degrees (cos 0, sin 1) it gives x -0.10 and z -0.18.
        float lineStartX = -Mth.cos(bodyYaw) * 0.18F - Mth.sin(bodyYaw) * 0.10F;
        float lineStartZ = -Mth.sin(bodyYaw) * 0.18F + Mth.cos(bodyYaw) * 0.10F;
        // Computed once and shared by both submissions, so the line always ends exactly at the
        // bobber.
        Vec3 bobber = getAnimatedBobberPosition(renderState, lineStartX, lineStartY, lineStartZ);

        submitNodeCollector.submitCustomGeometry(poseStack, RenderTypes.linesTranslucent(), (pose, consumer) ->
                submitFishingLine(consumer, pose, lineStartX, lineStartY, lineStartZ, bobber, renderState.fishingBite));

        // At a reel age of 18 or more, the bobber has been pulled fully to the hand and is no
        // longer drawn; the line is still submitted.
        if (renderState.visualState != MiniWorkerVisualState.FISH_REEL || renderState.visualStateAge < 18F) {
            submitNodeCollector.submitCustomGeometry(poseStack, RenderTypes.debugQuads(), (pose, consumer) ->
                    submitFishingBobber(consumer, pose, bobber));
        }
    }

    /**
     * Adds a slow bob (±0.012) and a sideways drift, both driven by ageInTicks, to
     * fishingBobberOffset; during a bite the drift shrinks to a quarter.
     */
    private static Vec3 getAnimatedBobberPosition(MiniWorkerRenderState state, float handX, float handY, float handZ) {
        double floatOffset = Math.sin(state.ageInTicks * 0.12F) * 0.012;
        double driftScale = state.fishingBite ? 0.25 : 1.0;
        double driftX = Math.sin(state.ageInTicks * 0.045F) * 0.008 * driftScale;
        double driftZ = Math.cos(state.ageInTicks * 0.052F) * 0.006 * driftScale;

        if (state.fishingBite) {
            // The bite reaction eases from 0 to 1 between bite ages 3 and 8; e.g. age 5.5 gives
            // 0.5, and smoothstep keeps it at 0.5. As it grows, the fast jiggle of up to 0.014
            // fades and the bobber sinks by as much as 0.105.
            double reaction = Mth.clamp((state.fishingBiteAge - 3F) / 5F, 0F, 1F);
            // Smoothstep easing
            reaction = reaction * reaction * (3.0 - 2.0 * reaction);
            floatOffset += Math.sin(state.fishingBiteAge * 1.8F) * 0.014 * (1.0 - reaction);
            floatOffset -= reaction * 0.105;
        }

        Vec3 waterPosition = state.fishingBobberOffset.add(driftX, floatOffset, driftZ);
        // Outside reeling the bobber stays at its animated spot on the water.
        if (state.visualState != MiniWorkerVisualState.FISH_REEL) {
            return waterPosition;
        }

        // While reeling, pull the bobber towards the hand
        double progress = Mth.clamp(state.visualStateAge / 18F, 0F, 1F);
        // Smoothstep of reel age over 18: age 9 gives 0.5, halfway to the hand, and age 18 or more
        // leaves it at the hand.
        progress = progress * progress * (3.0 - 2.0 * progress);
        return waterPosition.lerp(new Vec3(handX, handY, handZ), progress);
    }

    /**
     * Stacks four boxes upward around the centre: a narrow stem mostly below it, a wide band, a
     * slightly narrower band and a small cap.
     */
    private static void submitFishingBobber(VertexConsumer consumer, PoseStack.Pose pose, Vec3 center) {
        float x = (float) center.x;
        float y = (float) center.y;
        float z = (float) center.z;
        submitBox(consumer, pose, x - 0.018F, y - 0.035F, z - 0.018F,
                x + 0.018F, y + 0.018F, z + 0.018F, 0xFF6E4728);
        submitBox(consumer, pose, x - 0.055F, y + 0.020F, z - 0.055F,
                x + 0.055F, y + 0.072F, z + 0.055F, 0xFFD94343);
        submitBox(consumer, pose, x - 0.047F, y + 0.075F, z - 0.047F,
                x + 0.047F, y + 0.126F, z + 0.047F, 0xFFF1EEE3);
        submitBox(consumer, pose, x - 0.021F, y + 0.129F, z - 0.021F,
                x + 0.021F, y + 0.175F, z + 0.021F, 0xFFC92F39);
    }

    /**
     * Emits the six faces (bottom, top, the two Z faces, then the two X faces) as separate quads
     * with one colour.
     */
    private static void submitBox(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            int color
    ) {
        submitQuad(consumer, pose, color, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ);
        submitQuad(consumer, pose, color, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ);
        submitQuad(consumer, pose, color, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        submitQuad(consumer, pose, color, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ);
        submitQuad(consumer, pose, color, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        submitQuad(consumer, pose, color, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Adds four vertices in order around the face, each transformed by pose and given the same
     * colour, so they form one quad.
     */
    private static void submitQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int color,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float x4,
            float y4,
            float z4
    ) {
        consumer.addVertex(pose, x1, y1, z1).setColor(color);
        consumer.addVertex(pose, x2, y2, z2).setColor(color);
        consumer.addVertex(pose, x3, y3, z3).setColor(color);
        consumer.addVertex(pose, x4, y4, z4).setColor(color);
    }

    /**
     * Emits one line segment from the hand to the bobber; both vertices carry the unit direction
     * as their normal.
     */
    private static void submitFishingLine(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float startX,
            float startY,
            float startZ,
            Vec3 bobber,
            boolean tense
    ) {
        float dx = (float) bobber.x - startX;
        float dy = (float) bobber.y - startY;
        float dz = (float) bobber.z - startZ;
        // The length is floored at 0.001 so the division cannot be by zero when a full reel puts
        // the bobber on the hand.
        float length = Math.max(0.001F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        float nx = dx / length;
        float ny = dy / length;
        float nz = dz / length;

        // During a bite (tense) the line is darker and wider, 1.35 instead of 1.0; the bobber end
        // is slightly lighter than the hand end.
        consumer.addVertex(pose, startX, startY, startZ)
                .setColor(tense ? 38 : 52, tense ? 41 : 55, tense ? 43 : 58, 230)
                .setNormal(pose, nx, ny, nz)
                .setLineWidth(tense ? 1.35F : 1.0F);
        consumer.addVertex(pose, (float) bobber.x, (float) bobber.y, (float) bobber.z)
                .setColor(tense ? 48 : 66, tense ? 51 : 69, tense ? 53 : 72, 230)
                .setNormal(pose, nx, ny, nz)
                .setLineWidth(tense ? 1.35F : 1.0F);
    }
}

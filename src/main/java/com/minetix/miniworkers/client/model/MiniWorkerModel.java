package com.minetix.miniworkers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.minetix.miniworkers.client.renderer.MiniWorkerRenderState;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * A small humanoid, 15 pixels tall, to fit the worker's 0.45 x 0.95 hitbox: a 5-pixel head, a
 * 6-pixel body, 5-pixel arms and 4-pixel legs. Work poses come from the synced visual state and
 * its age, since the renderer fills no attack or arm poses.
 */
public class MiniWorkerModel extends EntityModel<MiniWorkerRenderState> implements ArmedModel<MiniWorkerRenderState> {
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public MiniWorkerModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * Model y grows downward and the feet stand at y 24. The texture is 64 x 64.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-2.5F, -5.0F, -2.5F, 5.0F, 5.0F, 5.0F),
                PartPose.offset(0.0F, 14.0F, 0.0F));
        root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2.5F, 0.0F, -1.5F, 5.0F, 6.0F, 3.0F),
                PartPose.offset(0.0F, 14.0F, 0.0F));
        root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(32, 16).addBox(-1.5F, -0.5F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.offset(-3.0F, 14.5F, 0.0F));
        root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-0.5F, -0.5F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.offset(3.0F, 14.5F, 0.0F));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 32).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.offset(-1.25F, 20.0F, 0.0F));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(8, 32).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.offset(1.25F, 20.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(MiniWorkerRenderState state) {
        // Resets every part to its rest pose before posing it for this frame.
        super.setupAnim(state);
        this.head.yRot = state.yRot * Mth.DEG_TO_RAD;
        this.head.xRot = state.xRot * Mth.DEG_TO_RAD;

        // Walking swings legs and arms in opposite phase, as a player does.
        float walk = state.walkAnimationPos * 0.6662F;
        float stride = Math.min(state.walkAnimationSpeed, 1.0F);
        this.rightLeg.xRot = Mth.cos(walk) * 1.4F * stride;
        this.leftLeg.xRot = Mth.cos(walk + (float) Math.PI) * 1.4F * stride;
        this.rightArm.xRot = Mth.cos(walk + (float) Math.PI) * stride;
        this.leftArm.xRot = Mth.cos(walk) * stride;

        float age = state.visualStateAge;
        switch (state.visualState) {
            // Tool work: the right arm swings down from above the shoulder, about once a second.
            case CHOP, MINE, HARVEST, CLEAR_VEGETATION, REPAIR_FARMLAND, RANCH_HARVEST ->
                    this.rightArm.xRot = -1.9F + Math.abs(Mth.sin(age * 0.16F)) * 1.6F;
            // Reaching forward and down with both hands.
            case PLANT, REPLACE_CROP, PLACE_SOIL, PLACE_WATER, FEED, RANCH_MANAGE, UNLOADING -> {
                float reach = -0.9F + Mth.sin(age * 0.2F) * 0.2F;
                this.rightArm.xRot = reach;
                this.leftArm.xRot = reach;
            }
            // Pulling a lever: the right arm moves between forward and down.
            case OPERATING -> this.rightArm.xRot = -0.6F - Mth.sin(age * 0.1F) * 0.5F;
            // Pumping: both arms move up and down together.
            case PUMPING -> {
                float pump = -1.0F + Mth.sin(age * 0.3F) * 0.5F;
                this.rightArm.xRot = pump;
                this.leftArm.xRot = pump;
            }
            // Warning: the right arm waves overhead.
            case OPERATOR_WARNING -> {
                this.rightArm.xRot = -2.8F;
                this.rightArm.zRot = Mth.sin(age * 0.5F) * 0.4F;
            }
            // Done: both arms raised.
            case OPERATOR_COMPLETE -> {
                this.rightArm.xRot = -2.9F;
                this.leftArm.xRot = -2.9F;
                this.rightArm.zRot = 0.3F;
                this.leftArm.zRot = -0.3F;
            }
            // Casting over 30 ticks: the rod goes back overhead, then forward to level.
            case FISH_CAST -> this.rightArm.xRot = age < 12.0F ? -2.6F * (age / 12.0F)
                    : -2.6F + Math.min((age - 12.0F) / 8.0F, 1.0F) * 1.2F;
            // Waiting: the rod is held forward, with the hand near the line's start.
            case FISH_WAIT -> this.rightArm.xRot = -1.4F;
            // Reeling: the held rod shakes while the left hand turns the reel.
            case FISH_REEL -> {
                this.rightArm.xRot = -1.4F + Mth.sin(age * 0.8F) * 0.1F;
                this.leftArm.xRot = -1.0F + Mth.sin(age * 0.9F) * 0.3F;
            }
            // IDLE, WALK and RETURNING keep the walk pose.
            default -> {
            }
        }
    }

    /**
     * The item layer places items 10 pixels down the arm, as for a player; scaled to 0.7 that is 7
     * pixels, so the pose first moves 3 pixels back up to put the item in the hand of the 5-pixel
     * arm.
     */
    @Override
    public void translateToHand(MiniWorkerRenderState state, HumanoidArm arm, PoseStack poseStack) {
        this.root().translateAndRotate(poseStack);
        (arm == HumanoidArm.RIGHT ? this.rightArm : this.leftArm).translateAndRotate(poseStack);
        poseStack.translate(0.0D, -0.1875D, 0.0D);
        poseStack.scale(0.7F, 0.7F, 0.7F);
    }
}

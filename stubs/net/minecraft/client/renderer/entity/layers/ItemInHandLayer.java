// Stand-in for Minecraft's ItemInHandLayer: draws what each hand holds, 10 pixels down the arm from the
// pose the model's translateToHand gives.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;

public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S> & ArmedModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, S state, float yRot, float xRot) {
        submitArmWithItem(state, state.rightHandItemState, HumanoidArm.RIGHT, poseStack, submitNodeCollector, lightCoords);
        submitArmWithItem(state, state.leftHandItemState, HumanoidArm.LEFT, poseStack, submitNodeCollector, lightCoords);
    }

    protected void submitArmWithItem(S state, ItemStackRenderState item, HumanoidArm arm, PoseStack poseStack,
                                     SubmitNodeCollector submitNodeCollector, int lightCoords) {
        if (item.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        getParentModel().translateToHand(state, arm, poseStack);
        // Minecraft also rotates the item about x and y and nudges it one pixel sideways per arm;
        // this stub only moves it, never turning it.
        poseStack.translate(0.0F, 10.0F / 16.0F, 0.0F);
        item.submit(poseStack, submitNodeCollector, lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}

// Stand-in for Minecraft's SubmitNodeCollector: records what renderers submit (item, model or geometry),
// the texture where there is one, and the world position taken from the PoseStack's transform.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class SubmitNodeCollector {
    /**
     * One submission: kind is "item", "model" or "geometry"; what names the item, model class or
     * render type; position is the world position of the pose origin; detail adds size or bounds.
     */
    public record Submission(String kind, String what, @Nullable Identifier texture, Vec3 position, String detail) {
        @Override
        public String toString() {
            return kind + " " + what + (texture != null ? " texture " + texture : "") + " at " + format(position)
                    + (detail.isEmpty() ? "" : " " + detail);
        }
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    private final List<Submission> submissions = new ArrayList<>();

    public List<Submission> getSubmissions() {
        return List.copyOf(submissions);
    }

    public void clear() {
        submissions.clear();
    }

    /**
     * Light, overlay and outline values are ignored here and nothing is drawn, while Minecraft
     * queues the item for rendering with them; only the item id, count, pose scale and display
     * context are recorded.
     */
    public void submitItem(PoseStack poseStack, ItemStack stack, @Nullable ItemDisplayContext displayContext,
                           int lightCoords, int overlayCoords, int outlineColor) {
        PoseStack.Pose pose = poseStack.last();
        Vec3 scale = pose.scale();
        String what = BuiltInRegistries.ITEM.getKey(stack.getItem()) + (stack.getCount() != 1 ? " x" + stack.getCount() : "");
        String detail = "scale " + format(scale) + (displayContext != null ? " " + displayContext.name().toLowerCase(Locale.ROOT) : "");
        submissions.add(new Submission("item", what, null, pose.transformPosition(0, 0, 0), detail));
    }

    /**
     * Rather than queueing the model for drawing as Minecraft does, this records only the number
     * of cubes and their world bounds; light, overlay, outline and crumbling arguments are
     * ignored.
     */
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int outlineColor,
                                ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        int[] boxes = {0};
        model.root().visit(poseStack, (pose, cube) -> {
            boxes[0]++;
            for (int corner = 0; corner < 8; corner++) {
                float x = ((corner & 1) == 0 ? cube.minX() : cube.maxX()) / 16.0F;
                float y = ((corner & 2) == 0 ? cube.minY() : cube.maxY()) / 16.0F;
                float z = ((corner & 4) == 0 ? cube.minZ() : cube.maxZ()) / 16.0F;
                include(bounds, pose.transformPosition(x, y, z));
            }
        });
        String detail = boxes[0] + " boxes" + (boxes[0] > 0 ? " " + formatBounds(bounds) : "");
        submissions.add(new Submission("model", model.getClass().getSimpleName(), renderType.texture(),
                poseStack.last().transformPosition(0, 0, 0), detail));
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        int[] vertices = {0};
        // Color, normal and line width are dropped in this stub. Only vertex positions are counted
        // and bounded, exactly as the renderer passes them.
        VertexConsumer consumer = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices[0]++;
                include(bounds, new Vec3(x, y, z));
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setLineWidth(float width) {
                return this;
            }
        };
        renderer.render(poseStack.last(), consumer);
        String detail = vertices[0] + " vertices" + (vertices[0] > 0 ? " " + formatBounds(bounds) : "");
        submissions.add(new Submission("geometry", renderType.name(), renderType.texture(),
                poseStack.last().transformPosition(0, 0, 0), detail));
    }

    private static void include(double[] bounds, Vec3 point) {
        bounds[0] = Math.min(bounds[0], point.x);
        bounds[1] = Math.min(bounds[1], point.y);
        bounds[2] = Math.min(bounds[2], point.z);
        bounds[3] = Math.max(bounds[3], point.x);
        bounds[4] = Math.max(bounds[4], point.y);
        bounds[5] = Math.max(bounds[5], point.z);
    }

    private static String formatBounds(double[] b) {
        return "from " + format(new Vec3(b[0], b[1], b[2])) + " to " + format(new Vec3(b[3], b[4], b[5]));
    }

    static String format(Vec3 v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }
}

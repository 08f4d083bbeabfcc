// Stand-in for Minecraft's ModelFeatureRenderer: only its CrumblingOverlay (block breaking progress) is used.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress) {
    }
}

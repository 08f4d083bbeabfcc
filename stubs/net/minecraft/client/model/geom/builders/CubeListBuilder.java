// Stand-in for Minecraft's CubeListBuilder: collects the boxes of one model part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    /** One box as defined: origin and size in pixels, growth, texture offset and mirroring. */
    public record CubeDefinition(String name, float x, float y, float z, float width, float height, float depth,
                                 CubeDeformation grow, int texU, int texV, boolean mirror) {
    }

    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(String name, float x, float y, float z, int width, int height, int depth,
                                  CubeDeformation grow, int texU, int texV) {
        texOffs(texU, texV);
        cubes.add(new CubeDefinition(name, x, y, z, width, height, depth, grow, texU, texV, mirror));
        return this;
    }

    public CubeListBuilder addBox(String name, float x, float y, float z, int width, int height, int depth, int texU, int texV) {
        return addBox(name, x, y, z, width, height, depth, CubeDeformation.NONE, texU, texV);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, boolean mirror) {
        cubes.add(new CubeDefinition(null, x, y, z, width, height, depth, CubeDeformation.NONE, texU, texV, mirror));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new CubeDefinition(null, x, y, z, width, height, depth, grow, texU, texV, mirror));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }
}

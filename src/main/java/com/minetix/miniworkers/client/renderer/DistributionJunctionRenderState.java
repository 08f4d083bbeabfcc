/*
 * Holds the per-frame data the junction renderer copies from a block entity: the input side,
 * interpolated progress, detail level and resolved item model for drawing.
 */
package com.minetix.miniworkers.client.renderer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;

public class DistributionJunctionRenderState extends BlockEntityRenderState {
    public Direction inputDirection = Direction.SOUTH;
    public float progress;
    public TransportItemVisuals.VisualLod visualLod = TransportItemVisuals.VisualLod.HIDDEN;
    public final ItemStackRenderState item = new ItemStackRenderState();
}

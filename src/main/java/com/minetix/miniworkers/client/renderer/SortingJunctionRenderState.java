/*
 * Holds one frame's values for drawing a sorting junction: input and output sides (SOUTH and NORTH
 * by default), a progress value, a detail level that starts HIDDEN, and one item model.
 */
package com.minetix.miniworkers.client.renderer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;

public class SortingJunctionRenderState extends BlockEntityRenderState {
    public Direction inputDirection = Direction.SOUTH;
    public Direction outputDirection = Direction.NORTH;
    public float progress;
    public TransportItemVisuals.VisualLod visualLod = TransportItemVisuals.VisualLod.HIDDEN;
    public final ItemStackRenderState item = new ItemStackRenderState();
}

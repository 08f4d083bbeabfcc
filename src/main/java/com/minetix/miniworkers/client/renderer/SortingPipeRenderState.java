/*
 * Carries what is needed to draw one moving item: facing and input sides, route progress, detail
 * level and a reusable item render state, defaulting to north, south, zero and HIDDEN.
 */
package com.minetix.miniworkers.client.renderer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;

public class SortingPipeRenderState extends BlockEntityRenderState {
    public Direction facing = Direction.NORTH;
    public Direction inputDirection = Direction.SOUTH;
    public float progress;
    public TransportItemVisuals.VisualLod visualLod = TransportItemVisuals.VisualLod.HIDDEN;
    public final ItemStackRenderState item = new ItemStackRenderState();
}

/*
 * Holds per-frame values for drawing a mining station block entity: activity and water flags,
 * probe extension and length, a head position, four item render states and the quarry machine
 * phase.
 */
package com.minetix.miniworkers.client.renderer;

import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public class MiningStationRenderState extends BlockEntityRenderState {
    public boolean visible;
    public boolean active;
    public boolean pumpingWater;
    public boolean sealingWater;
    public boolean probeVisible;
    public float ageInTicks;
    public float probeExtension;
    public double probeLength;
    public double headX;
    public double headY;
    public double headZ;

    /**
     * These four are final and created with the state object, so each is updated in place rather
     * than replaced.
     */
    public final ItemStackRenderState head = new ItemStackRenderState();
    public final ItemStackRenderState core = new ItemStackRenderState();
    public final ItemStackRenderState drill = new ItemStackRenderState();
    public final ItemStackRenderState probeTip = new ItemStackRenderState();
    public QuarryMachinePhase machinePhase = QuarryMachinePhase.IDLE;
}

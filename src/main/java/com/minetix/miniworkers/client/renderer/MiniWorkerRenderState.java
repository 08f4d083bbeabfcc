/*
 * Per-frame snapshot of one mini worker that MiniWorkerRenderer fills in extractRenderState and
 * later reads in submit; the fishing fields keep their reset values unless a fisher is waiting or
 * reeling toward a target.
 */
package com.minetix.miniworkers.client.renderer;

import com.minetix.miniworkers.entity.MiniWorkerRole;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;

import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.world.phys.Vec3;

public class MiniWorkerRenderState extends ArmedEntityRenderState {
    public MiniWorkerRole role = MiniWorkerRole.FARMER;
    public MiniWorkerVisualState visualState = MiniWorkerVisualState.IDLE;
    public float visualStateAge;
    public Vec3 fishingBobberOffset = Vec3.ZERO;
    public boolean showFishingVisuals;
    public boolean fishingBite;
    public float fishingBiteAge;
}

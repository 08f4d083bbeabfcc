/*
 * Per-frame snapshot that QuarryExtractorVisualRenderer fills in extractRenderState and reads in
 * submit: four item models, the active flag, the probe-tip mode and the probe length.
 */
package com.minetix.miniworkers.client.renderer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public class QuarryExtractorRenderState extends EntityRenderState {
    public final ItemStackRenderState head = new ItemStackRenderState();
    public final ItemStackRenderState core = new ItemStackRenderState();
    public final ItemStackRenderState probe = new ItemStackRenderState();
    public final ItemStackRenderState probeTip = new ItemStackRenderState();
    public boolean active;
    public int mode;
    public float probeLength;
}

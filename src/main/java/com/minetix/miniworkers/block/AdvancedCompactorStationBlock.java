/*
 * Compactor station block that differs from the base block only in passing the ADVANCED tier to
 * the protected constructor.
 */
package com.minetix.miniworkers.block;

import com.minetix.miniworkers.logic.CompactorTier;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AdvancedCompactorStationBlock extends CompactorStationBlock {
    public AdvancedCompactorStationBlock(BlockBehaviour.Properties properties) {
        super(properties, CompactorTier.ADVANCED);
    }
}

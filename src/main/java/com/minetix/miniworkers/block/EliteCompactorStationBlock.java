/*
 * Compactor station block that only passes the ELITE tier to the base block's protected
 * constructor.
 */
package com.minetix.miniworkers.block;

import com.minetix.miniworkers.logic.CompactorTier;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EliteCompactorStationBlock extends CompactorStationBlock {
    public EliteCompactorStationBlock(BlockBehaviour.Properties properties) {
        super(properties, CompactorTier.ELITE);
    }
}

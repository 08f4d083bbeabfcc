// Stand-in for Minecraft's ColoredFallingBlock (sand, gravel): only what the stand-in host uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ColoredFallingBlock extends FallingBlock {
    public ColoredFallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

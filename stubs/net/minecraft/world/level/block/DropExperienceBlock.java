// Stand-in for Minecraft's DropExperienceBlock (ores): only what the stand-in host uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** An ore: drops what its Properties.drops names (raw item or gem) when mined with the right tool. */
public class DropExperienceBlock extends Block {
    public DropExperienceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for NeoForge's RegisterCapabilitiesEvent: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import org.jspecify.annotations.Nullable;

/**
 * Posted on the mod bus after registration. Creating the event registers the host's own
 * providers first: a vanilla chest exposes its container through VanillaContainerWrapper.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {
        if (!Capabilities.Item.BLOCK.hasProviders(BlockEntityType.CHEST)) {
            registerBlockEntity(Capabilities.Item.BLOCK, BlockEntityType.CHEST, (chest, side) -> VanillaContainerWrapper.of(chest));
        }
    }

    public <T, C extends @Nullable Object, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addBlockEntityProvider(blockEntityType, provider);
    }

    public <T, C extends @Nullable Object> void registerBlock(BlockCapability<T, C> capability,
            IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        if (blocks.length == 0) {
            throw new IllegalArgumentException("Must register at least one block");
        }
        for (Block block : blocks) {
            capability.addBlockProvider(block, provider);
        }
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.hasProviders(block);
    }
}

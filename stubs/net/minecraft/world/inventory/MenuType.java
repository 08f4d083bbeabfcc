// Stand-in for Minecraft's MenuType: only what Mini Workers and the stand-in call.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.network.IContainerFactory;
import org.jspecify.annotations.Nullable;

/**
 * A kind of menu. The client builds its copy of an opened menu through create(...): with the
 * extra-data buffer for factories that read one (IContainerFactory), else with (id, inventory).
 */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public T create(int containerId, Inventory inventory, @Nullable RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof IContainerFactory<T> factory) {
            return factory.create(containerId, inventory, extraData);
        }
        return constructor.create(containerId, inventory);
    }

    @Override
    public String toString() {
        Object key = net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(this);
        return key == null ? "MenuType[unregistered]" : key.toString();
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}

// Stand-in for Minecraft's ServerPlayer: only what Mini Workers calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jspecify.annotations.Nullable;

/**
 * The server's player. openMenu makes the server menu through the provider, writes the extra data
 * into a buffer, and builds the client copy through the menu's registered MenuType with a copy of
 * that buffer (as the client does); the server menu then feeds its slots and data slots to the
 * copy on every broadcastChanges. The copy shares this player's inventory (one process). Each tick
 * the open menu broadcasts its changes and is closed when no longer valid.
 * Host hooks: {@link #menuListener} hears of the client copy opening and closing (to show its
 * screen); {@link #clientContainerMenu} is the open menu's client copy.
 */
public class ServerPlayer extends Player {
    private int containerCounter;
    public @Nullable AbstractContainerMenu clientContainerMenu;
    public @Nullable Component clientContainerTitle;
    public @Nullable MenuListener menuListener;

    public ServerPlayer(ServerLevel level) {
        this(level, "Player");
    }

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf extraData = null;
        if (extraDataWriter != null) {
            extraData = new RegistryFriendlyByteBuf();
            extraDataWriter.accept(extraData);
        }
        MenuType<?> type = menu.getType();
        Component title = provider.getDisplayName();
        AbstractContainerMenu clientMenu = type.create(menu.containerId, getInventory(), extraData == null ? null : extraData.copy());
        containerMenu = menu;
        clientContainerMenu = clientMenu;
        clientContainerTitle = title;
        menu.linkClientCopy(clientMenu);
        if (menuListener != null) {
            menuListener.opened(type, clientMenu, title);
        }
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        boolean hadMenu = containerMenu != inventoryMenu;
        doCloseContainer();
        clientContainerMenu = null;
        clientContainerTitle = null;
        if (hadMenu && menuListener != null) {
            menuListener.closed();
        }
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    /** Host hook: told when a menu's client copy opens or closes. */
    public interface MenuListener {
        void opened(MenuType<?> type, AbstractContainerMenu clientMenu, Component title);

        void closed();
    }
}

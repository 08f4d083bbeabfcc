// Stand-in for Minecraft's MenuProvider: only what Mini Workers and the stand-in call.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a menu: its title plus the server menu factory. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}

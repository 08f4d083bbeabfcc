// Stand-in for Minecraft's ContainerInput (the kind of a menu click): only what Mini Workers calls.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** Left (button 0) or right (button 1) click on a slot, or outside the menu (slot -999). */
    PICKUP,
    /** Shift-click. */
    QUICK_MOVE,
    /** Number key (button = hotbar slot 0-8) or offhand key (button 40). */
    SWAP,
    /** Middle click (creative copy). */
    CLONE,
    /** Drop key: button 0 one item, button 1 the whole stack. */
    THROW,
    /** Drag across slots. */
    QUICK_CRAFT,
    /** Double click: collect matching items onto the cursor. */
    PICKUP_ALL
}

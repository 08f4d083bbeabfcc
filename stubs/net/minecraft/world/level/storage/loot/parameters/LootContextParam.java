// Stand-in for Minecraft's loot context parameter key: only what Mini Workers calls.
package net.minecraft.world.level.storage.loot.parameters;

/** A typed key of a loot parameter (origin, tool, entity ...). */
public final class LootContextParam<T> {
    private final String name;

    LootContextParam(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter minecraft:" + name + ">";
    }
}

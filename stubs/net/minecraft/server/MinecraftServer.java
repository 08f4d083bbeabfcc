// Stand-in for Minecraft's MinecraftServer: only what Mini Workers and the stand-in host use.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.crafting.RecipeManager;

import org.jspecify.annotations.Nullable;

/** The server: its recipes, loot tables and levels (the stand-in has one level). */
public class MinecraftServer {
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final List<ServerLevel> levels = new ArrayList<>();
    private int tickCount;

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public @Nullable ServerLevel overworld() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.stream().filter(level -> level.dimension().equals(dimension)).findFirst().orElse(null);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return true;
    }

    /** Host: called by ServerLevel's constructor. */
    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    /** Host: one server tick runs one tick of every level (see ServerLevel.tickWorld). */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels) {
            level.tickWorld();
        }
    }
}

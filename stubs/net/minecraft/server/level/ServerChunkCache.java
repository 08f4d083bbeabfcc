// Stand-in for Minecraft's ServerChunkCache: only what Mini Workers and the stand-in host use.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** Every chunk of the stand-in level is loaded; chunk objects are made on first request. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ),
                key -> new LevelChunk(level, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public ServerLevel getLevel() {
        return level;
    }
}

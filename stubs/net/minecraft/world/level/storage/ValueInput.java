// Stand-in for Minecraft's ValueInput: only what Mini Workers and the stand-in host call.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Reads named values of a saved object; TagValueInput reads them from a plain map. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    Optional<ValueInputList> childrenList(String key);

    ValueInputList childrenListOrEmpty(String key);

    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    Optional<Long> getLong(String key);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    Optional<String> getString(String key);

    String getStringOr(String key, String fallback);

    Optional<int[]> getIntArray(String key);

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();

        default Stream<ValueInput> stream() {
            return StreamSupport.stream(spliterator(), false);
        }
    }

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        default Stream<T> stream() {
            return StreamSupport.stream(spliterator(), false);
        }
    }
}

// Stand-in for Minecraft's CompoundTag: only what Mini Workers and the stand-in host call.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/**
 * A plain map from names to values: Integer, Long, Float, Double, Boolean, String, int[],
 * CompoundTag, List (of child tags or of codec values), or a value stored through a codec.
 */
public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    public void put(String key, CompoundTag child) {
        values.put(key, child);
    }

    /**
     * Keeps what codec.copy returns under the key instead of encoding the value to a tag through
     * the codec as Minecraft does.
     */
    public <T> void store(String key, Codec<T> codec, T value) {
        values.put(key, codec.copy(value));
    }

    /**
     * The ops argument is ignored here, while Minecraft encodes the value with these ops.
     */
    public <T> void store(String key, Codec<T> codec, DynamicOps<?> ops, T value) {
        store(key, codec, value);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        @SuppressWarnings("unchecked")
        T value = (T) values.get(key);
        return value == null ? Optional.empty() : Optional.of(codec.copy(value));
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public Optional<Boolean> getBoolean(String key) {
        Object value = values.get(key);
        if (value instanceof Boolean b) {
            return Optional.of(b);
        }
        return number(key).map(n -> n.intValue() != 0);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<int[]> getIntArray(String key) {
        return values.get(key) instanceof int[] a ? Optional.of(a.clone()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    private Optional<Number> number(String key) {
        Object value = values.get(key);
        if (value instanceof Number n) {
            return Optional.of(n);
        }
        if (value instanceof Boolean b) {
            return Optional.of(b ? 1 : 0);
        }
        return Optional.empty();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The raw value under a key (host use: lists and children of ValueInput/ValueOutput). */
    public @Nullable Object getRaw(String key) {
        return values.get(key);
    }

    /** Puts a raw value (host use). */
    public void putRaw(String key, Object value) {
        values.put(key, value);
    }

    /** A deep copy: child tags, lists and arrays are copied; other values are immutable or copied on read. */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof CompoundTag tag) {
            return tag.copy();
        }
        if (value instanceof int[] array) {
            return array.clone();
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object element : list) {
                copy.add(copyValue(element));
            }
            return copy;
        }
        return value;
    }

    /**
     * Compares entries in insertion order, so two tags holding the same entries put in a different
     * order are unequal here, while Minecraft's CompoundTag compares its maps regardless of order.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && Arrays.deepEquals(flatten(), other.flatten());
    }

    private Object[] flatten() {
        List<Object> flat = new ArrayList<>();
        values.forEach((key, value) -> {
            flat.add(key);
            flat.add(value instanceof CompoundTag tag ? tag.flatten() : value instanceof List<?> list ? list.toArray() : value);
        });
        return flat.toArray();
    }

    /**
     * Hashes only the key set, where Minecraft hashes the whole map; tags that are equal here
     * still hash alike because they hold the same keys.
     */
    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }

    /**
     * Writes keys and values bare, e.g. {a:1,b:x}, without the quoting and type suffixes such as
     * 1L or 2.0f of Minecraft's SNBT text.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(key).append(':').append(value instanceof int[] a ? Arrays.toString(a) : String.valueOf(value));
        });
        return text.append('}').toString();
    }
}

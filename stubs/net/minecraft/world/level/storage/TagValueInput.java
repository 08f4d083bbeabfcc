// Stand-in for Minecraft's TagValueInput: the map-backed ValueInput the stand-in host loads with.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;

/** Reads from a CompoundTag; missing keys give the fallback or an empty Optional. */
public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Minecraft's create also takes a problem reporter and a registry lookup; this stub reads the
     * tag with neither.
     */
    public static ValueInput create(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        return tag.read(key, codec);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(TagValueInput::new);
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(tag.getCompoundOrEmpty(key));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        if (!(tag.getRaw(key) instanceof List<?> list)) {
            return Optional.empty();
        }
        List<ValueInput> children = new ArrayList<>();
        for (Object element : list) {
            if (element instanceof CompoundTag child) {
                children.add(new TagValueInput(child));
            }
        }
        return Optional.of(new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return children.isEmpty();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return children.iterator();
            }
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return List.<ValueInput>of().iterator();
            }
        });
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        if (!(tag.getRaw(key) instanceof List<?> list)) {
            return Optional.empty();
        }
        List<T> values = new ArrayList<>();
        for (Object element : list) {
            // Each stored element is cast straight to T instead of being decoded with the codec as
            // Minecraft does, so a wrongly typed element surfaces only where the value is used.
            @SuppressWarnings("unchecked")
            T value = (T) element;
            values.add(codec.copy(value));
        }
        return Optional.of(typed(values));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typed(List.of()));
    }

    private static <T> TypedInputList<T> typed(List<T> values) {
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }

            @Override
            public Iterator<T> iterator() {
                return values.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.getBooleanOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return tag.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return tag.getLong(key);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return tag.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return tag.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return tag.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return tag.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return tag.getIntArray(key);
    }
}

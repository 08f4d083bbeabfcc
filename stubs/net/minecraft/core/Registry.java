// Stand-in for Minecraft's Registry: only what Mini Workers and the stand-in host call.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

/**
 * Entries keyed by Identifier, iterated in registration order. A registry may name a class whose
 * initialisation registers the vanilla entries (e.g. Blocks); it is loaded on the first look-up or
 * registration, so the vanilla entries come first.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable String bootstrapClass;
    private boolean bootstrapped;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable String bootstrapClass) {
        this.key = key;
        this.bootstrapClass = bootstrapClass;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    private void bootstrap() {
        if (!bootstrapped) {
            bootstrapped = true;
            if (bootstrapClass != null) {
                try {
                    Class.forName(bootstrapClass, true, Registry.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // no vanilla entries for this registry
                }
            }
        }
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key.identifier(), value);
    }

    public static <V, T extends V> T register(Registry<? super T> registry, String id, T value) {
        @SuppressWarnings("unchecked")
        Registry<V> r = (Registry<V>) registry;
        return r.add(Identifier.parse(id), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        registry.add(id, value);
        return registry.wrapAsHolder(value);
    }

    /**
     * Entries are accepted at any time here, with no freezing; Minecraft's registries reject new
     * entries once frozen.
     */
    private <E extends T> E add(Identifier id, E value) {
        bootstrap();
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + id + " and " + byValue.get(value));
        }
        byId.put(id, value);
        byValue.put(value, id);
        byNumber.add(value);
        return value;
    }

    /**
     * Unknown ids give null in every registry here, as do byId for an out-of-range number and
     * getKey for an unregistered value; Minecraft's defaulted registries, such as blocks and
     * items, give their default entry or its key instead.
     */
    public @Nullable T getValue(@Nullable Identifier id) {
        bootstrap();
        return id == null ? null : byId.get(id);
    }

    public @Nullable T getValue(@Nullable ResourceKey<T> key) {
        return key == null ? null : getValue(key.identifier());
    }

    public Optional<T> getOptional(@Nullable Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) {
            throw new IllegalStateException("Missing key in " + this.key.identifier() + ": " + key.identifier());
        }
        return value;
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        T value = getValue(id);
        return value == null ? Optional.empty() : Optional.of(wrapAsHolder(value));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    public @Nullable Identifier getKey(T value) {
        bootstrap();
        return byValue.get(value);
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Identifier id = getKey(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    public boolean containsKey(Identifier id) {
        bootstrap();
        return byId.containsKey(id);
    }

    public int getId(@Nullable T value) {
        bootstrap();
        return value == null ? -1 : byNumber.indexOf(value);
    }

    public @Nullable T byId(int id) {
        bootstrap();
        return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null;
    }

    public int size() {
        bootstrap();
        return byNumber.size();
    }

    public Set<Identifier> keySet() {
        bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Set<Map.Entry<Identifier, T>> identifierEntrySet() {
        bootstrap();
        return Collections.unmodifiableMap(byId).entrySet();
    }

    public Stream<T> stream() {
        bootstrap();
        return List.copyOf(byNumber).stream();
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return Collections.unmodifiableList(byNumber).iterator();
    }

    /** The holder of a registered value (one per value). */
    public Holder.Reference<T> wrapAsHolder(T value) {
        // An unregistered value throws here; Minecraft's mapped registry wraps it in a direct
        // holder instead.
        Identifier id = getKey(value);
        if (id == null) {
            throw new IllegalStateException("Unregistered value in " + key.identifier() + ": " + value);
        }
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(ResourceKey.create(key, id), v));
    }

    /** Tag membership of a registered value, from the tag lists of the stand-in. */
    public boolean isInTag(T value, TagKey<T> tag) {
        Identifier id = getKey(value);
        return id != null && tag.contains(id);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}

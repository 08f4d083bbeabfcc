// Stand-in for Minecraft's TagKey: only what Mini Workers and the stand-in host call.
package net.minecraft.tags;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A named tag of one registry. The members of each tag are listed by the tag classes of the
 * stand-in (BlockTags, ItemTags, FluidTags, ...) as ids; "#namespace:path" names a nested tag.
 * Membership is answered by {@link #contains(Identifier)}.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<String>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Declares a tag with its members ("oak_log" is minecraft:oak_log; "#oak_logs" names a nested tag). */
    public static <T> TagKey<T> define(ResourceKey<? extends Registry<T>> registry, String location, String... members) {
        TagKey<T> tag = create(registry, Identifier.parse(location));
        tag.addMembers(java.util.List.of(members));
        return tag;
    }

    /** Adds members to this tag (as a data pack would). */
    public void addMembers(Collection<String> members) {
        Set<String> set = MEMBERS.computeIfAbsent(this, t -> new LinkedHashSet<>());
        for (String member : members) {
            set.add(member.startsWith("#") ? "#" + Identifier.parse(member.substring(1)) : Identifier.parse(member).toString());
        }
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registry == registryKey;
    }

    /** True when the id is a member of this tag, directly or through a nested tag. */
    public boolean contains(Identifier id) {
        return contains(id, 0);
    }

    private boolean contains(Identifier id, int depth) {
        Set<String> members = MEMBERS.get(this);
        if (members == null || depth > 16) {
            return false;
        }
        String text = id.toString();
        if (members.contains(text)) {
            return true;
        }
        for (String member : members) {
            if (member.startsWith("#") && create(registry, Identifier.parse(member.substring(1))).contains(id, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /** Every member id, nested tags expanded, in listing order. */
    public Set<Identifier> members() {
        Set<Identifier> result = new LinkedHashSet<>();
        collect(result, 0);
        return result;
    }

    private void collect(Set<Identifier> result, int depth) {
        Set<String> members = MEMBERS.get(this);
        if (members == null || depth > 16) {
            return;
        }
        for (String member : members) {
            if (member.startsWith("#")) {
                create(registry, Identifier.parse(member.substring(1))).collect(result, depth + 1);
            } else {
                result.add(Identifier.parse(member));
            }
        }
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}

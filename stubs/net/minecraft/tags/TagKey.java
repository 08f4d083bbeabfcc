// Stand-in for Minecraft's TagKey: only what Mini Workers and the stand-in host call.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A named tag of one registry. The members of each tag are listed by the tag classes of the
 * stand-in (BlockTags, ItemTags, FluidTags, ...) as ids; "#namespace:path" names a nested tag.
 * Tag files of data packs on the classpath (data/NAMESPACE/tags/REGISTRY/PATH.json, with a
 * "values" list and an optional "replace") are added to a tag when it is first read.
 * Membership is answered by {@link #contains(Identifier)}.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<String>> MEMBERS = new ConcurrentHashMap<>();
    private static final Set<TagKey<?>> DATA_LOADED = ConcurrentHashMap.newKeySet();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Declares a tag with its members ("oak_log" is minecraft:oak_log; "#oak_logs" names a nested tag). */
    public static <T> TagKey<T> define(ResourceKey<? extends Registry<T>> registry, String location, String... members) {
        TagKey<T> tag = create(registry, Identifier.parse(location));
        tag.addMembers(List.of(members));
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
        Set<String> members = memberList();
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
        Set<String> members = memberList();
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

    private Set<String> memberList() {
        if (DATA_LOADED.add(this)) {
            loadDataFiles();
        }
        return MEMBERS.get(this);
    }

    private void loadDataFiles() {
        String file = "data/" + location.getNamespace() + "/tags/" + registry.identifier().getPath() + "/" + location.getPath() + ".json";
        try {
            Enumeration<URL> urls = TagKey.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    if (json.matches("(?s).*\"replace\"\\s*:\\s*true.*")) {
                        MEMBERS.remove(this);
                    }
                    addMembers(readValues(json));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read tag file " + file, e);
        }
    }

    /** The entries of the "values" array: plain strings, or the "id" of {"id": ..., "required": ...}. */
    private static List<String> readValues(String json) {
        List<String> values = new ArrayList<>();
        int start = json.indexOf("\"values\"");
        int open = start < 0 ? -1 : json.indexOf('[', start);
        if (open < 0) {
            return values;
        }
        Matcher matcher = Pattern.compile("\\{[^}]*\"id\"\\s*:\\s*\"([^\"]+)\"[^}]*}|\"([^\"]+)\"|]").matcher(json);
        matcher.region(open + 1, json.length());
        while (matcher.find()) {
            if (matcher.group().equals("]")) {
                break;
            }
            values.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return values;
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}

// Stand-in for Minecraft's Language: only what Mini Workers and the stand-in host call.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * English text for translation keys: the mod's assets/miniworkers/lang/en_us.json from the
 * classpath, a few vanilla keys, and for vanilla block, item and entity keys the name made from
 * the id ("item.minecraft.iron_ingot" gives "Iron Ingot").
 */
public final class Language {
    /**
     * Only the mod's own language file is read; the vanilla en_us.json is not, so besides the four
     * keys put in by hand, vanilla text comes only from the names made from ids.
     */
    private static final String[] LANG_FILES = {"assets/miniworkers/lang/en_us.json"};
    private static Language instance;

    private final Map<String, String> entries = new LinkedHashMap<>();

    private Language() {
        entries.put("container.inventory", "Inventory");
        entries.put("container.chest", "Chest");
        entries.put("gui.done", "Done");
        entries.put("gui.cancel", "Cancel");
        for (String file : LANG_FILES) {
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    new JsonReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).readObject(entries);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public boolean has(String key) {
        // True for any three-part block, item or entity key in the minecraft namespace, even for
        // an id that names nothing, whereas Minecraft's Language knows only the keys its loaded
        // language files define.
        return entries.containsKey(key) || vanillaName(key) != null;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = entries.get(key);
        if (value != null) {
            return value;
        }
        String vanilla = vanillaName(key);
        return vanilla != null ? vanilla : fallback;
    }

    private static String vanillaName(String key) {
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !parts[1].equals("minecraft")
                || !(parts[0].equals("block") || parts[0].equals("item") || parts[0].equals("entity"))) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return name.toString();
    }

    /** Reads one JSON object of string values. */
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        void readObject(Map<String, String> into) {
            expect('{');
            skipSpace();
            if (peek() == '}') {
                pos++;
                return;
            }
            while (true) {
                String key = readString();
                expect(':');
                skipSpace();
                into.put(key, readString());
                skipSpace();
                char c = text.charAt(pos++);
                if (c == '}') {
                    return;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("Bad language file at " + pos);
                }
            }
        }

        private String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                        }
                        default -> out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private void expect(char c) {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("Bad language file: expected '" + c + "' at " + pos);
            }
            pos++;
        }

        private char peek() {
            return text.charAt(pos);
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}

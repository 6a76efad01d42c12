/*
 * Reads a JSON definition for each block id with Gson and answers per-id questions about texture,
 * shader type, collision, placement, breaking and sounds. load must run before any lookup, and
 * every accessor goes through definition(), which throws for an id never loaded. The map keeps
 * load order, so placeableIds and textureKeys come out in the order of the ids given to load.
 */
package eldavio;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Block definitions, one JSON file per id under /assets/eldavio/blocks/. Shader type 0 is grass
 * (dirt on the sides), 7 to 9 are the shader's fixed light levels.
 */
final class BlockRegistry {
    /**
     * Gson fills these components from JSON keys of the same names.
     */
    private record Definition(String texture, int shaderType, boolean solid, boolean translucent,
                              boolean placeable, boolean breakable, String placeSound, String breakSound) {}

    private final Map<String, Definition> definitions = new LinkedHashMap<>();

    void load(String[] ids) {
        Gson gson = new Gson();
        for (String id : ids) {
            String resource = "/assets/eldavio/blocks/" + id + ".json";
            try (InputStream input = BlockRegistry.class.getResourceAsStream(resource)) {
                // This exception is not an IOException, so it passes the catch below unchanged
                // while the stream still closes.
                if (input == null) throw new IllegalStateException("Missing block definition for " + id + ": " + resource);
                try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    // A duplicate id replaces the earlier definition but keeps its first place in
                    // the LinkedHashMap's order.
                    definitions.put(id, gson.fromJson(reader, Definition.class));
                }
            } catch (IOException error) {
                throw new IllegalStateException("Could not read the block definition for " + id, error);
            }
        }
    }

    /**
     * Every accessor funnels through here, so an unknown id fails with its name instead of a
     * NullPointerException.
     */
    private Definition definition(String id) {
        Definition definition = definitions.get(id);
        if (definition == null) throw new IllegalArgumentException("Unknown block: " + id);
        return definition;
    }

    String texture(String id) { return definition(id).texture; }
    int shaderType(String id) { return definition(id).shaderType; }
    boolean isSolid(String id) { return definition(id).solid; }
    boolean isTranslucent(String id) { return definition(id).translucent; }
    boolean isPlaceable(String id) { return definition(id).placeable; }
    boolean isBreakable(String id) { return definition(id).breakable; }
    String placeSound(String id) { return definition(id).placeSound; }
    String breakSound(String id) { return definition(id).breakSound; }

    List<String> placeableIds() {
        List<String> ids = new ArrayList<>();
        // Only entries with placeable set, in load order.
        for (Map.Entry<String, Definition> entry : definitions.entrySet()) if (entry.getValue().placeable) ids.add(entry.getKey());
        return ids;
    }

    Set<String> textureKeys() {
        Set<String> keys = new LinkedHashSet<>();
        // Blocks sharing a texture give one key, kept at the place of the first block that uses
        // it.
        for (Definition definition : definitions.values()) keys.add(definition.texture);
        return keys;
    }
}

/*
 * Holds the player's options as plain fields that Gson reads from and writes to settings.json.
 * load never throws: a missing, empty or malformed file gives a fresh instance with the defaults
 * below. save writes the whole object pretty-printed and prints a line instead of throwing on
 * failure.
 */
package eldavio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The player's settings, kept as settings.json in the game directory. The defaults are
 * MainFrame's starting values.
 */
final class GameSettings {
    int renderDistance = 32;
    int maxFps = 120;
    int graphicsMode = 3;
    float soundVolume = 0.8f;
    float mouseSensitivity = 0.12f;
    boolean vsync = true;
    boolean fullscreen;
    String graphicsApi = "OPENGL";
    String gameVersion;

    /**
     * A missing file gives the defaults; an unreadable one prints a line and gives them too.
     */
    static GameSettings load() {
        Path file = GamePaths.path("settings.json");
        if (!Files.exists(file)) return new GameSettings();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson builds the object through the no-argument constructor, so keys absent from the
            // file keep the defaults above; an empty file gives null, handled next.
            GameSettings settings = new Gson().fromJson(reader, GameSettings.class);
            return settings == null ? new GameSettings() : settings;
        } catch (Exception error) {
            // Keeps the console line to the message's first line; String.valueOf turns a null
            // message into the text null instead of failing.
            String reason = String.valueOf(error.getMessage()).lines().findFirst().orElse("");
            System.err.println("Could not read " + file + ", using default settings: " + reason);
            return new GameSettings();
        }
    }

    void save() {
        Path file = GamePaths.path("settings.json");
        try {
            // The folder may not exist yet on the first save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(this), StandardCharsets.UTF_8);
        } catch (Exception error) {
            System.err.println("Could not save settings: " + error.getMessage());
        }
    }
}

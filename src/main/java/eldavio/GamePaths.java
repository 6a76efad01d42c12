/*
 * Builds paths under the .eldavio folder of whatever user.home holds at the moment of each call,
 * so changing that property moves every later path.
 */
package eldavio;

import java.nio.file.Path;

/**
 * The game's own directory, .eldavio under the user's home, read anew on every call. Callers
 * create the folders they write to.
 */
final class GamePaths {
    private GamePaths() {}

    static Path root() {
        return Path.of(System.getProperty("user.home"), ".eldavio");
    }

    static Path path(String... parts) {
        Path path = root();
        // path("logs", "latest.log") gives .eldavio/logs/latest.log under the home folder.
        for (String part : parts) path = path.resolve(part);
        return path;
    }
}

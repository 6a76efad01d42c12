/*
 * Runs a block-building game in one class. It opens an OpenGL window through GLFW and builds
 * terrain in 16-block chunks around the player. Each frame it updates the player or the car, block
 * edits, thrown items and water, then draws the world, the sky and the HUD. The frame loop and the
 * GLFW input callbacks share the world state through fields. The order of steps in run matters:
 * the context is made current before any GL call, and the block registry is loaded before the
 * hotbar, the world and the textures. Player edits survive chunk unloading through blockOverrides
 * and removedBlocks, which generateChunk applies again.
 */
package eldavio;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Callbacks fire inside glfwPollEvents, which run calls at the top of each frame and
 * renderLoadingScreen calls between startup stages. Their changes to the shared fields therefore
 * land between simulation steps, not during them.
 */
public final class MainFrame {
    /**
     * Shown in the window title and the debug overlay, and written into the settings file by
     * saveGameSettings.
     */
    private static final String GAME_VERSION = "1.0-SNAPSHOT";

    /**
     * String ids for the blocks this code names directly. BUILT_INS lists all fourteen and is
     * passed to blockRegistry.load at startup, so a new constant reaches the registry only if it
     * is added to that array as well.
     */
    static final class BlockType {
        static final String GRASS = "grass";
        static final String DIRT = "dirt";
        static final String BEDROCK = "bedrock";
        static final String WATER = "water";
        static final String WOOD = "wood";
        static final String LOG = "log";
        static final String LEAVES = "leaves";
        static final String CLOUD = "cloud";
        static final String CHEST = "chest";
        static final String SUN = "sun";
        static final String MOON = "moon";
        static final String CAR_BODY = "car_body";
        static final String CAR_GLASS = "car_glass";
        static final String TIRE = "tire";
        static final String[] BUILT_INS = {GRASS, DIRT, BEDROCK, WATER, WOOD, LOG, LEAVES, CLOUD, SUN, MOON, CAR_BODY, CAR_GLASS, TIRE, CHEST};

        private BlockType() {}
    }

    /**
     * Maps texture keys to GL texture ids. loadTextures fills it during startup, after the block
     * registry has supplied its keys, and close runs in run's cleanup while the context is
     * current.
     */
    private final AssetManager assets = new AssetManager();
    /**
     * Answers every per-type question: placeable, breakable, solid, translucent, texture key,
     * shader type and sounds. It must be loaded before initializeHotbar and before anything is
     * drawn.
     */
    private final BlockRegistry blockRegistry = new BlockRegistry();
    private final AudioManager audio = new AudioManager();
    /**
     * Held state per GLFW key code, set and cleared by the key callback during play. Every overlay
     * toggle wipes it, because a release that arrives while an overlay blocks input would
     * otherwise leave the key marked down.
     */
    private final boolean[] keys = new boolean[GLFW.GLFW_KEY_LAST + 1];
    /**
     * Record equality covers the type as well as the position. Putting a different type at an
     * occupied spot therefore adds a second record unless the old one is removed first, as
     * generateChunk does before adding an override.
     */
    private record Block(int x, int y, int z, String type) {}
    /**
     * Position key for the edit, water and chest maps. Record equality lets freshly built
     * instances find existing entries.
     */
    private record GridPos(int x, int y, int z) {}
    /**
     * Chunk coordinates, which chunkAt derives by floor-dividing block x and z by CHUNK_SIZE.
     */
    private record ChunkPos(int x, int z) {}

    /**
     * Half-width of the player column. Added to a block's half-width of 0.5, it gives the 0.75
     * overlap limit used by collides and blockOverlapsPlayer.
     */
    private static final float PLAYER_RADIUS = 0.25f;
    /**
     * playerY is the eye, so the feet are at playerY minus this. Spawn, landing and leaving the
     * car all place the eye this far above the ground top.
     */
    private static final float PLAYER_HEIGHT = 1.7f;
    /**
     * Radius in blocks for the spherical draw cull. ensureChunksLoaded also uses it to choose how
     * many chunks to keep, and it is changed from the settings menu and saved.
     */
    private int renderDistance = 32;
    /**
     * Fixed interval between water spreading steps. Water advances one block per step, so it moves
     * nearly three blocks a second.
     */
    private static final float WATER_STEP_SECONDS = 0.35f;
    /**
     * Highest level a sideways flow can reach. A level-0 source spreads at most six blocks across
     * flat ground, one level per block.
     */
    private static final int MAX_WATER_SPREAD = 6;
    private static final int CHUNK_SIZE = 16;
    /**
     * Lowest chunk radius that ensureChunksLoaded uses, so even the shortest render distance keeps
     * a 5 by 5 square of chunks.
     */
    private static final int CHUNK_RADIUS = 2;
    /**
     * Once a block is this far from the origin on either axis, terrainHeight stops using smooth
     * waves and switches to hashed, much taller columns.
     */
    private static final int FAR_LANDS_START = 2048;

    /**
     * A block thrown into the world. updateDroppedItems moves it each frame and renderDroppedItems
     * draws it as a small cube of the same type.
     */
    private static final class DroppedItem {
        private float x, y, z, vx, vy, vz;
        private final String type;
        private DroppedItem(float x, float y, float z, float vx, float vy, float vz, String type) {
            this.x = x; this.y = y; this.z = z; this.vx = vx; this.vy = vy; this.vz = vz; this.type = type;
        }
    }

    /**
     * GLFW window handle. It stays 0 if creation fails, and run's cleanup checks this before
     * making any GL call.
     */
    private long window;

    private int shaderProgram, hudProgram, debugTexture;
    private int pauseTitleTexture, pauseSettingsTexture, pauseSaveTexture, pauseLeaveTexture, pauseModeTexture, pauseBackTexture;
    private int pauseMinusTexture, pausePlusTexture, pauseSensitivityTexture;
    private int pauseVideoTabTexture, pauseAudioTabTexture;
    /**
     * One label texture per settings row. A value of 0 means the row has no label and is not
     * drawn.
     */
    private final int[] settingsRowTextures = new int[5];
    private int settingsNoticeTexture, pauseMessageTexture;
    private int loadingTitleTexture, loadingStageTexture, inventoryHelpTexture, storageTitleTexture, storageInventoryTitleTexture, storageHelpTexture;
    /**
     * Every texture made by createTextTexture is recorded here and deleted at shutdown. Each
     * refresh method deletes its old id and removes it from this set before making a new one, so
     * the set holds only live ids.
     */
    private final Set<Integer> textTextures = new HashSet<>();
    private int heartTexture, hungerTexture, staminaLabelTexture;
    /**
     * Health and hunger run from 0 to 20, with one HUD icon per 2 points; stamina runs from 0 to
     * 100. starvationTimer counts the seconds spent at zero hunger.
     */
    private float health = 20f, hunger = 20f, stamina = 100f, starvationTimer;
    private boolean creativeMode = false;
    /**
     * Star positions built from a fixed seed, so the night sky is the same on every run. Each
     * entry is an azimuth of 0 to 360 degrees and an elevation of 12 to 88 degrees.
     */
    private final float[][] starAngles = createStarAngles();
    private int starTexture;
    /**
     * GL object ids for the world cube mesh (vao with three vertex buffers) and the HUD quad mesh.
     * Each is 0 until created, and the cleanup code checks for that.
     */
    private int vao, vbo, faceLayerVbo, normalVbo, hudVao, hudVbo;

    /**
     * Current framebuffer size in pixels. The resize callback updates it, and it is used for the
     * viewport, the projection aspect and the conversion of clicks from pixels to NDC.
     */
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;

    private float playerX = 0.0f;
    /**
     * Spawn eye height. terrainHeight gives the centre y of the top grass block, so the ground top
     * is 0.5 higher and the eye sits PLAYER_HEIGHT above that. At (0, 4) the wave sum is about
     * 2.73, which rounds to 3, giving 5.2.
     */
    private float playerY = PLAYER_HEIGHT + terrainHeight(0, 4) + 0.5f;
    private float playerZ = 4.0f;

    private float carX = 4.0f;
    /**
     * carY is the top of the ground under the car, the same value surfaceTopAt returns. At (4, 4)
     * the wave sum is about 4.10, which rounds to 4, so carY is 4.5.
     */
    private float carY = terrainHeight(4, 4) + 0.5f;
    private float carZ = 4.0f;
    /**
     * Headings are in degrees, with direction (cos, sin) on X and Z, so -90 faces negative Z.
     */
    private float carYaw = -90.0f;
    private float carSpeed = 0.0f;
    private boolean inVehicle = false;
    private float velocityY = 0.0f;

    /**
     * Camera yaw and pitch in degrees. updateMouse keeps pitch within plus or minus 89, so the
     * side vector in makeViewMatrix keeps a nonzero length.
     */
    private float yaw = -90.0f;
    private float pitch = 0.0f;
    private double lastMouseX;
    private double lastMouseY;
    private double cursorX;
    private double cursorY;
    /**
     * When set, the next cursor event only records the position. Mouse look that resumes after a
     * pause or overlay therefore does not swing the camera by the distance the cursor moved in the
     * meantime.
     */
    private boolean firstMouse = true;
    private boolean onGround = true;
    /**
     * Mouse button states from the previous poll. updateBlockActions acts only when a button goes
     * from up to down, so each click breaks or places one block.
     */
    private boolean leftMouseWasDown;
    private boolean rightMouseWasDown;
    private boolean middleMouseWasDown;
    private boolean paused;
    private boolean inventoryOpen;
    private boolean storageOpen;
    /**
     * Position of the chest whose contents the storage overlay shows. It is null whenever
     * storageOpen is false.
     */
    private GridPos openStorage;
    private boolean settingsOpen;
    private float mouseSensitivity = 0.12f;
    private boolean showDebug;
    private int selectedHotbarSlot;
    /**
     * Sun angle in radians, advanced by 0.015 per second of unpaused play. A full day and night
     * therefore takes about 419 seconds (2π / 0.015).
     */
    private float dayTime;
    private float waterStepTimer;
    private float fpsTimer;
    private float debugRefreshTimer;
    private int frameCount;
    private int displayedFps;

    /**
     * Nine hotbar slots holding block type ids. After swaps a slot may hold null or an empty
     * string, and every reader treats both as empty.
     */
    private final String[] hotbar = new String[9];
    /**
     * Ninety slots that the overlays lay out as three rows of thirty. Index i sits in column i %
     * 30 and row i / 30.
     */
    private final String[] inventory = new String[90];
    /**
     * Every block record of the loaded chunks. blockAt, collides and surfaceTopAt each scan the
     * whole set, so their cost grows with the loaded area.
     */
    private final Set<Block> blocks = new HashSet<>();
    /**
     * Chunks whose terrain is currently in blocks. ensureChunksLoaded adds and drops entries.
     */
    private final Set<ChunkPos> loadedChunks = new HashSet<>();
    /**
     * Block types the player has placed, by position. Generation uses these in place of generated
     * blocks, so placements come back when a chunk is rebuilt.
     */
    private final Map<GridPos, String> blockOverrides = new HashMap<>();
    /**
     * Chest contents by chest position, 27 slots each. Entries are kept for unloaded chunks too
     * and are written to storage.json.
     */
    private final Map<GridPos, String[]> storageContainers = new HashMap<>();
    /**
     * Positions the player has broken. Generation skips or removes them, so broken blocks stay
     * gone when a chunk reloads. Placing a block at one of these positions clears its entry.
     */
    private final Set<GridPos> removedBlocks = new HashSet<>();
    /**
     * Spread level of each water block that can flow, 0 for a source. flowWater walks these
     * entries, and water without an entry never spreads.
     */
    private final Map<GridPos, Integer> waterLevels = new HashMap<>();
    /**
     * Thrown blocks in the order they were thrown; they are updated and drawn each frame.
     */
    private final List<DroppedItem> droppedItems = new ArrayList<>();

    /**
     * Fills the nine hotbar slots by cycling through the placeable ids, so with five ids the slots
     * hold ids 0 to 4, then 0 to 3. It needs at least one placeable id; with none, i % 0 throws
     * ArithmeticException. The inventory then gets the first ninety ids and the rest stay empty.
     */
    private void initializeHotbar() {
        List<String> available = blockRegistry.placeableIds();
        for (int i = 0; i < hotbar.length; i++) hotbar[i] = available.get(i % available.size());
        Arrays.fill(inventory, null);
        for (int i = 0; i < Math.min(inventory.length, available.size()); i++) inventory[i] = available.get(i);
    }


    /**
     * Builds 180 star directions from a fixed seed. The same seed gives the same sequence of
     * nextFloat values, so the sky is the same on every run.
     */
    private static float[][] createStarAngles() {
        Random random = new Random(1785554290L);
        float[][] angles = new float[180][2];
        for (int i = 0; i < angles.length; i++) {
            angles[i][0] = random.nextFloat() * 360.0f;
            angles[i][1] = 12.0f + random.nextFloat() * 76.0f;
        }
        return angles;
    }

    /**
     * GameConsole.close sits in finally, so it runs even when run throws, after run's own cleanup
     * has finished.
     */
    public static void main(String[] args) {
        GameConsole.initialize();
        System.out.println("Starting EldaVio...");
        System.out.println("Game directory: " + GamePaths.root());
        try {
            new MainFrame().run();
        } finally {
            GameConsole.close();
        }
    }

    /**
     * Startup, then the frame loop. The order of steps matters: GLFW starts before the window is
     * made, the context is current before GL.createCapabilities and any GL30 call, and the
     * registry is loaded before the hotbar, the world and the texture list. The shaders and meshes
     * must exist before the first loading screen is drawn. The finally block saves settings and
     * frees GL and GLFW resources however the loop ends.
     */
    private void run() {
        GameSettings saved = GameSettings.load();
        renderDistance = saved.renderDistance;
        maxFps = saved.maxFps;
        graphicsMode = saved.graphicsMode;
        soundVolume = saved.soundVolume;
        mouseSensitivity = saved.mouseSensitivity;
        vsync = saved.vsync;
        // fullscreen starts false because toggleFullscreen flips it. The saved choice is applied
        // by calling toggleFullscreen once the window exists.
        boolean startFullscreen = saved.fullscreen;
        fullscreen = false;
        // GLFW errors are printed to stderr. This callback is removed and freed at the very end of
        // cleanup.
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("Could not initialize GLFW");
        try {
            GLFW.glfwDefaultWindowHints();
            // Requests an OpenGL 3.3 core context to match the "#version 330 core" shaders
            // compiled below.
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            // The window opens at the default 1280 by 720. Fullscreen is applied later, once the
            // callbacks are set.
            window = GLFW.glfwCreateWindow(framebufferWidth, framebufferHeight, "EldaVio " + GAME_VERSION, 0L, 0L);
            if (window == 0L) throw new IllegalStateException("Could not create the EldaVio window");
            setWindowIcon();
            GLFW.glfwMakeContextCurrent(window);
            // Interval 1 waits for the display refresh on each swap; 0 leaves frame pacing to
            // limitFrameRate.
            GLFW.glfwSwapInterval(vsync ? 1 : 0);
            // Loads the GL function pointers for the current context. Every later GL30 call
            // depends on this having run first.
            GL.createCapabilities();
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
            // Key callback, checked in priority order. Escape closes storage first, then the
            // inventory, and only otherwise toggles pause. F3, F11, M, E, V and Q-in-inventory are
            // all handled before the early return that blocks gameplay keys while an overlay is
            // up.
            GLFW.glfwSetKeyCallback(window, (handle, key, scanCode, action, mods) -> {
                if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
                    if (storageOpen) {
                        closeStorage(handle);
                        return;
                    }
                    if (inventoryOpen) {
                        inventoryOpen = false;
                        // Keys held when the inventory closes would otherwise stay marked down,
                        // since their releases arrived while input was blocked.
                        Arrays.fill(keys, false);
                        GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
                        firstMouse = true;
                        return;
                    }
                    paused = !paused;
                    settingsOpen = false;
                    Arrays.fill(keys, false);
                    // On pause and unpause, the button history is set to each button's current
                    // state, so a button already held is not read as a fresh click by
                    // updateBlockActions.
                    leftMouseWasDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
                    rightMouseWasDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
                    middleMouseWasDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
                    GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, paused ? GLFW.GLFW_CURSOR_NORMAL : GLFW.GLFW_CURSOR_DISABLED);
                    firstMouse = true;
                    return;
                }
                if (key == GLFW.GLFW_KEY_F3 && action == GLFW.GLFW_PRESS) {
                    showDebug = !showDebug;
                    // A value above the 0.2 second refresh interval makes the next frame rebuild
                    // the debug texture at once.
                    debugRefreshTimer = 1.0f;
                    return;
                }
                if (key == GLFW.GLFW_KEY_F11 && action == GLFW.GLFW_PRESS) {
                    toggleFullscreen();
                    return;
                }
                // M is not blocked by pause, so the mode can also be switched from the pause
                // screen. It is ignored while the inventory or settings are open.
                if (key == GLFW.GLFW_KEY_M && action == GLFW.GLFW_PRESS && !inventoryOpen && !settingsOpen) {
                    setCreativeMode(!creativeMode);
                    return;
                }
                if (key == GLFW.GLFW_KEY_E && action == GLFW.GLFW_PRESS && !paused) {
                    if (storageOpen) {
                        closeStorage(handle);
                        return;
                    }
                    inventoryOpen = !inventoryOpen;
                    Arrays.fill(keys, false);
                    middleMouseWasDown = rightMouseWasDown = leftMouseWasDown = false;
                    GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, inventoryOpen ? GLFW.GLFW_CURSOR_NORMAL : GLFW.GLFW_CURSOR_DISABLED);
                    firstMouse = true;
                    return;
                }
                if (key == GLFW.GLFW_KEY_V && action == GLFW.GLFW_PRESS && !paused && !inventoryOpen) {
                    toggleVehicle();
                    return;
                }
                // Q drops the item under the cursor while the inventory is open. This check must
                // come before the overlay return below, which would otherwise swallow it.
                if (inventoryOpen && key == GLFW.GLFW_KEY_Q && action == GLFW.GLFW_PRESS) {
                    dropInventoryItemAtCursor(cursorX, cursorY);
                    return;
                }
                // Only gameplay keys remain past this point, and none of them apply while paused
                // or in an overlay.
                if (paused || inventoryOpen || storageOpen) return;
                // GLFW reports unmapped keys as GLFW_KEY_UNKNOWN, which is -1, so the range check
                // keeps the array index valid.
                if (key >= 0 && key < keys.length) {
                    if (action == GLFW.GLFW_PRESS) keys[key] = true;
                    if (action == GLFW.GLFW_RELEASE) keys[key] = false;
                }
                // Number keys 1 to 9 select slots 0 to 8, relying on GLFW's consecutive key codes
                // for the digits.
                if (action == GLFW.GLFW_PRESS && key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
                    selectedHotbarSlot = key - GLFW.GLFW_KEY_1;
                }
                if (key == GLFW.GLFW_KEY_Q && action == GLFW.GLFW_PRESS) {
                    dropSelectedBlock();
                }
            });
            GLFW.glfwSetCursorPosCallback(window, (handle, mouseX, mouseY) -> updateMouse(mouseX, mouseY));
            // A left press goes to whichever overlay is open, with pause checked first. A right
            // press during play opens a chest at the look target. Placing with the right button
            // happens separately in updateBlockActions, which polls the button.
            GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, mods) -> {
                if (paused && button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) handlePauseClick(cursorX, cursorY);
                else if (inventoryOpen && button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) handleInventoryClick(cursorX, cursorY);
                else if (storageOpen && button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) handleStorageClick(cursorX, cursorY);
                else if (!paused && !inventoryOpen && !storageOpen && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && action == GLFW.GLFW_PRESS) openStorageAtLookTarget(handle);
            });
            // Scrolling up gives a positive yOffset and moves the selection left. floorMod wraps,
            // so scrolling up from slot 0 selects slot 8.
            GLFW.glfwSetScrollCallback(window, (handle, xOffset, yOffset) -> {
                if (paused || inventoryOpen || storageOpen || yOffset == 0) return;
                int direction = yOffset > 0 ? -1 : 1;
                selectedHotbarSlot = Math.floorMod(selectedHotbarSlot + direction, hotbar.length);
            });
            // Keeps the stored size and the viewport in step with the real framebuffer, which can
            // differ from the window size and changes when fullscreen is toggled.
            GLFW.glfwSetFramebufferSizeCallback(window, (handle, width, height) -> {
                framebufferWidth = width;
                framebufferHeight = height;
                GL30.glViewport(0, 0, width, height);
            });
            // Fullscreen is applied after the resize callback is installed, so that callback
            // records the new framebuffer size.
            if (startFullscreen) toggleFullscreen();
            GL30.glViewport(0, 0, framebufferWidth, framebufferHeight);
            GL30.glEnable(GL30.GL_DEPTH_TEST);
            // The registry must be loaded before initializeHotbar reads the placeable ids and
            // before createWorld or any drawing asks for block data.
            blockRegistry.load(BlockType.BUILT_INS);
            loadStorageContainers();
            initializeHotbar();
            shaderProgram = createShaderProgram();
            hudProgram = createHudProgram();
            createCubeMesh();
            createHudMesh();
            // The title texture must exist before the first loading screen, which draws it on
            // every call.
            loadingTitleTexture = createTextTexture("ELDAVIO", 42);
            renderLoadingScreen(0.08f, "Preparing world...");
            // Generates the chunks around the spawn point before any textures are loaded; only
            // block records are built at this point.
            createWorld();
            renderLoadingScreen(0.38f, "Loading block textures...");
            // The key list is copied into a new list so that the two HUD icon keys can be added
            // without changing the registry's own collection.
            List<String> textureKeys = new ArrayList<>(blockRegistry.textureKeys());
            textureKeys.add("heart_hud");
            textureKeys.add("hunger_hud");
            assets.loadTextures(textureKeys);
            renderLoadingScreen(0.76f, "Starting audio and interface...");
            audio.initialize();
            audio.setVolume(soundVolume);
            createPauseTextTextures();
            // The heart and hunger ids come straight from the asset manager, so they are drawn
            // through the int overload of drawHudRect rather than looked up by block type.
            heartTexture = assets.texture("heart_hud");
            hungerTexture = assets.texture("hunger_hud");
            staminaLabelTexture = createTextTexture("STAMINA", 17);
            inventoryHelpTexture = createTextTexture("Q DROP ITEM  |  E CLOSE", 18);
            storageTitleTexture = createTextTexture("STORAGE CHEST", 25);
            storageInventoryTitleTexture = createTextTexture("YOUR INVENTORY", 18);
            storageHelpTexture = createTextTexture("E/ESC CLOSE  |  CLICK TO MOVE", 18);
            // A one-pixel texture for the star cubes. It is not in textTextures; shutdown deletes
            // it with its own check.
            starTexture = createSolidTexture(255, 248, 205, 255);
            renderLoadingScreen(0.96f, "Finishing startup...");
            renderLoadingScreen(1.0f, "Ready!");
            // Uniform locations are looked up once, after linking, and reused on every frame.
            int modelLocation = GL30.glGetUniformLocation(shaderProgram, "model");
            int viewLocation = GL30.glGetUniformLocation(shaderProgram, "view");
            int projectionLocation = GL30.glGetUniformLocation(shaderProgram, "projection");
            int blockTypeLocation = GL30.glGetUniformLocation(shaderProgram, "blockType");
            int daylightLocation = GL30.glGetUniformLocation(shaderProgram, "daylight");
            int fogColorLocation = GL30.glGetUniformLocation(shaderProgram, "fogColor");
            int sunDirectionLocation = GL30.glGetUniformLocation(shaderProgram, "sunDirection");
            long previousFrame = System.nanoTime();
            while (!GLFW.glfwWindowShouldClose(window)) {
                long now = System.nanoTime();
                // The raw frame time feeds the FPS counter, while the simulation uses it capped at
                // 0.05 seconds. A 200 millisecond hitch therefore advances physics, water and time
                // of day by only 50 milliseconds.
                float elapsedTime = (now - previousFrame) / 1_000_000_000.0f;
                float deltaTime = Math.min(elapsedTime, 0.05f);
                previousFrame = now;
                GLFW.glfwPollEvents();
                frameCount++;
                fpsTimer += elapsedTime;
                // Averages over at least one second, so 61 frames over 1.02 seconds shows 60. The
                // modulo keeps the time past one second for the next count.
                if (fpsTimer >= 1.0f) {
                    displayedFps = Math.round(frameCount / fpsTimer);
                    frameCount = 0;
                    fpsTimer %= 1.0f;
                }
                // The simulation stops while the game is paused or an overlay is open, but the
                // world is still drawn behind the overlay.
                if (!paused && !inventoryOpen && !storageOpen) {
                    dayTime += deltaTime * 0.015f;
                    if (inVehicle) updateVehicle(deltaTime);
                    else updatePlayer(deltaTime);
                    // Chunks are checked after movement, so the loaded square follows the new
                    // position before block actions, item physics and water read the blocks set.
                    ensureChunksLoaded();
                    updateBlockActions();
                    updateDroppedItems(deltaTime);
                    // Water runs on a fixed step: after each step the timer keeps its leftover
                    // time. With deltaTime capped at 0.05, one step per frame is enough to keep up
                    // with the 0.35 second interval.
                    waterStepTimer += deltaTime;
                    if (waterStepTimer >= WATER_STEP_SECONDS) {
                        waterStepTimer -= WATER_STEP_SECONDS;
                        flowWater();
                    }
                }
                // Daylight follows the sun's height and is 0 for the whole night half of the
                // cycle. The sky runs from dark blue at night to about (0.455, 0.655, 0.90) at
                // noon. The fog uses the same colour, so distant blocks fade into the sky.
                float daylight = Math.max(0.0f, (float) Math.sin(dayTime));
                float skyR = 0.025f + daylight * 0.43f;
                float skyG = 0.045f + daylight * 0.61f;
                float skyB = 0.12f + daylight * 0.78f;
                GL30.glClearColor(skyR, skyG, skyB, 1.0f);
                GL30.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);
                float[] view = makeViewMatrix();
                // The height is held at 1 or more, so a minimised window whose framebuffer is 0
                // pixels high does not cause a division by zero.
                float aspect = (float) framebufferWidth / Math.max(framebufferHeight, 1);
                // A 70 degree vertical field of view, with near and far planes at 0.1 and 100
                // blocks; anything farther is clipped.
                float[] projection = perspective((float) Math.toRadians(70.0), aspect, 0.1f, 100.0f);
                GL30.glUseProgram(shaderProgram);
                setMatrix(viewLocation, view);
                setMatrix(projectionLocation, projection);
                GL30.glUniform1f(daylightLocation, daylight);
                GL30.glUniform3f(fogColorLocation, skyR, skyG, skyB);
                // The sun direction follows dayTime in the X-Y plane with a fixed Z tilt. The Y
                // part sent to the shader is at least 0.05, so diffuse light never comes from
                // below the horizon.
                float sunX = (float) Math.cos(dayTime), sunY = (float) Math.sin(dayTime);
                GL30.glUniform3f(sunDirectionLocation, sunX, Math.max(sunY, 0.05f), -0.35f);
                // Texture unit 1 holds dirt for the shader's dirtTexture sampler. The shader uses
                // it for blockType 0 on faces whose top-face flag is 0. Unit 0 is then made active
                // for the per-block texture binds.
                GL30.glActiveTexture(GL30.GL_TEXTURE1);
                GL30.glBindTexture(GL30.GL_TEXTURE_2D, assets.texture(blockRegistry.texture(BlockType.DIRT)));
                GL30.glActiveTexture(GL30.GL_TEXTURE0);
                GL30.glBindVertexArray(vao);
                List<Block> waterBlocks = new ArrayList<>();
                // Builds two occupancy sets. Opaque blocks are culled only against opaque
                // neighbours, so a solid block beside water still draws its face. Translucent
                // blocks are culled against every neighbour.
                Set<GridPos> occupied = new HashSet<>(blocks.size());
                Set<GridPos> opaqueOccupied = new HashSet<>(blocks.size());
                for (Block block : blocks) {
                    GridPos position = new GridPos(block.x, block.y, block.z);
                    occupied.add(position);
                    if (!blockRegistry.isTranslucent(block.type)) opaqueOccupied.add(position);
                }
                // Opaque pass. Translucent blocks are only collected here and are drawn after all
                // opaque blocks, so blending sees what lies behind them.
                for (Block block : blocks) {
                    if (blockRegistry.isTranslucent(block.type)) {
                        if (hasVisibleFace(block, occupied)) waterBlocks.add(block);
                        continue;
                    }
                    if (!hasVisibleFace(block, opaqueOccupied)) continue;
                    float dx = block.x - playerX;
                    float dy = block.y - playerY;
                    float dz = block.z - playerZ;
                    // Spherical cull around the eye on squared distances, which saves a square
                    // root per block. With renderDistance 32, blocks past a squared distance of
                    // 1024 are skipped.
                    if (dx * dx + dy * dy + dz * dz > renderDistance * renderDistance) continue;
                    setMatrix(modelLocation, blockModel(block.x, block.y, block.z));
                    GL30.glUniform1i(blockTypeLocation, blockRegistry.shaderType(block.type));
                    GL30.glBindTexture(GL30.GL_TEXTURE_2D, assets.texture(blockRegistry.texture(block.type)));
                    GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 36);
                }
                // Translucent blocks are sorted farthest first, so each blend goes over what is
                // already drawn behind it.
                waterBlocks.sort(Comparator.comparingDouble((Block waterBlock) ->
                    distanceSquared(waterBlock.x, waterBlock.y, waterBlock.z)).reversed());
                GL30.glEnable(GL30.GL_BLEND);
                GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
                // Depth writes are off during the water pass, so one water block does not hide
                // another behind it. Depth testing stays on, so opaque blocks still hide water.
                GL30.glDepthMask(false);
                for (Block block : waterBlocks) {
                    if (!hasVisibleFace(block, occupied)) continue;
                    if (distanceSquared(block.x, block.y, block.z) > renderDistance * renderDistance) continue;
                    setMatrix(modelLocation, blockModel(block.x, block.y, block.z));
                    GL30.glUniform1i(blockTypeLocation, blockRegistry.shaderType(block.type));
                    GL30.glBindTexture(GL30.GL_TEXTURE_2D, assets.texture(blockRegistry.texture(block.type)));
                    GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 36);
                }
                GL30.glDepthMask(true);
                GL30.glDisable(GL30.GL_BLEND);
                // Thrown items, the car, the sun, the moon and the stars are drawn with the world
                // shader after the terrain, with depth writes back on.
                renderDroppedItems(modelLocation, blockTypeLocation);
                renderVehicle(modelLocation, blockTypeLocation);
                renderCelestialBodies(modelLocation, blockTypeLocation, sunX, sunY);
                renderNightStars(modelLocation, blockTypeLocation, daylight);
                // The crosshair shows only in first-person play; in the car the camera sits behind
                // the vehicle.
                if (!paused && !inventoryOpen && !storageOpen && !inVehicle) renderCrosshair();
                renderHotbar();
                renderStatusHud();
                // Only one of the storage and inventory overlays is drawn, storage first. The
                // pause overlay can be drawn on top of either.
                if (storageOpen) renderStorageOverlay();
                else if (inventoryOpen) renderInventoryOverlay();
                if (paused) renderPauseOverlay();
                // Rebuilding the debug texture re-renders its text in Java2D and uploads it, so it
                // happens at most five times a second.
                if (showDebug) {
                    debugRefreshTimer += deltaTime;
                    if (debugTexture == 0 || debugRefreshTimer >= 0.2f) {
                        updateDebugTexture();
                        debugRefreshTimer = 0.0f;
                    }
                    renderDebugOverlay();
                }
                GLFW.glfwSwapBuffers(window);
                // The frame cap applies only with vsync off and a limit above 0, where 0 means
                // unlimited. previousFrame was set at the top of this frame, so the sleep covers
                // whatever is left of the frame's budget.
                if (!vsync && maxFps > 0) limitFrameRate(previousFrame, maxFps);
            }
        } finally {
            // This block runs even after an exception. Settings are written first. GL objects are
            // deleted only if a window, and so a context, was created, after that context is made
            // current again.
            saveGameSettings();
            if (window != 0L) {
                GLFW.glfwMakeContextCurrent(window);
                audio.close();
                assets.close();
                if (vbo != 0) GL30.glDeleteBuffers(vbo);
                if (faceLayerVbo != 0) GL30.glDeleteBuffers(faceLayerVbo);
                if (normalVbo != 0) GL30.glDeleteBuffers(normalVbo);
                if (vao != 0) GL30.glDeleteVertexArrays(vao);
                if (shaderProgram != 0) GL30.glDeleteProgram(shaderProgram);
                if (hudVbo != 0) GL30.glDeleteBuffers(hudVbo);
                if (hudVao != 0) GL30.glDeleteVertexArrays(hudVao);
                if (hudProgram != 0) GL30.glDeleteProgram(hudProgram);
                if (debugTexture != 0) GL30.glDeleteTextures(debugTexture);
                if (starTexture != 0) GL30.glDeleteTextures(starTexture);
                for (int texture : textTextures) GL30.glDeleteTextures(texture);
                textTextures.clear();
                // Releases the native callback objects set on the window before the window is
                // destroyed.
                Callbacks.glfwFreeCallbacks(window);
                GLFW.glfwDestroyWindow(window);
            }
            GLFW.glfwTerminate();
            // Clears the error callback and frees the one created at startup. It is the last step
            // because any GLFW call before it could still report an error.
            GLFWErrorCallback errorCallback = GLFW.glfwSetErrorCallback(null);
            if (errorCallback != null) errorCallback.free();
        }
    }

    /**
     * The initial world load is a single chunk check around the spawn position.
     */
    private void createWorld() { ensureChunksLoaded(); }

    /**
     * Keeps a square of chunks centred on the player's chunk. The radius is ceil(renderDistance /
     * 16), held between CHUNK_RADIUS and 4: 32 gives 2, a 5 by 5 square of 25 chunks; 64 gives 4,
     * a 9 by 9 square; 16 gives 1, raised to 2. Set.add returns true only for a chunk not yet
     * loaded, so each chunk is generated once while it stays in range.
     */
    private void ensureChunksLoaded() {
        int centerX = Math.floorDiv((int) Math.floor(playerX), CHUNK_SIZE);
        int centerZ = Math.floorDiv((int) Math.floor(playerZ), CHUNK_SIZE);
        Set<ChunkPos> wanted = new HashSet<>();
        int radius = Math.max(CHUNK_RADIUS, Math.min(4, (renderDistance + CHUNK_SIZE - 1) / CHUNK_SIZE));
        for (int cx = centerX - radius; cx <= centerX + radius; cx++) for (int cz = centerZ - radius; cz <= centerZ + radius; cz++) {
            ChunkPos chunk = new ChunkPos(cx, cz);
            wanted.add(chunk);
            if (loadedChunks.add(chunk)) {
                generateChunk(chunk);
            }
        }
        // Block and water entries outside the square are dropped only when some chunk has actually
        // left it. Player edits are kept in blockOverrides, removedBlocks and storageContainers
        // and are applied again on reload.
        if (loadedChunks.removeIf(loadedChunk -> !wanted.contains(loadedChunk))) {
            blocks.removeIf(block -> !wanted.contains(chunkAt(block.x, block.z)));
            waterLevels.keySet().removeIf(pos -> !wanted.contains(chunkAt(pos.x, pos.z)));
        }
    }

    /**
     * Builds one 16 by 16 chunk from terrainHeight and a Random seeded by the chunk coordinates,
     * so trees and clouds come out the same each time the chunk loads. The player's edits are then
     * laid on top. Each column gets grass at its height, dirt down to -2, bedrock at -3, and water
     * up to y 1 where the height is below 1. A column of height 0 gets one water block at y 1.
     */
    private void generateChunk(ChunkPos chunk) {
        int startX = chunk.x * CHUNK_SIZE, startZ = chunk.z * CHUNK_SIZE;
        Random random = new Random(chunkSeed(chunk.x, chunk.z));
        // The sequence of Random calls follows this loop order, so reordering the columns or the
        // tree test changes where trees appear.
        for (int x = startX; x < startX + CHUNK_SIZE; x++) for (int z = startZ; z < startZ + CHUNK_SIZE; z++) {
            int height = terrainHeight(x, z);
            addGeneratedBlock(x, height, z, BlockType.GRASS);
            for (int y = height - 1; y >= -2; y--) addGeneratedBlock(x, y, z, BlockType.DIRT);
            addGeneratedBlock(x, -3, z, BlockType.BEDROCK);
            if (height < 1) for (int y = height + 1; y <= 1; y++) addGeneratedBlock(x, y, z, BlockType.WATER);
            // Trees stay two blocks inside the chunk so their leaves fit in it.
            if (x >= startX + 2 && x < startX + CHUNK_SIZE - 2 && z >= startZ + 2 && z < startZ + CHUNK_SIZE - 2
                    && random.nextInt(45) == 0) addTree(x, z);
        }
        // One chunk in three gets a cloud at a height of 12 to 15. It starts 4 to 8 blocks into
        // the chunk, so the 5 by 3 cloud stays inside it.
        if (random.nextInt(3) == 0) addCloud(startX + 4 + random.nextInt(5), 12 + random.nextInt(4), startZ + 4 + random.nextInt(5));
        // Overrides are applied after generation because trees and clouds are added straight to
        // blocks and bypass addGeneratedBlock. Any generated record at the position is removed
        // first, since Block equality includes the type. Placed water gets level 0 so it can flow.
        for (Map.Entry<GridPos, String> entry : blockOverrides.entrySet()) {
            GridPos pos = entry.getKey();
            if (chunkAt(pos.x, pos.z).equals(chunk) && !removedBlocks.contains(pos)) {
                blocks.removeIf(block -> block.x == pos.x && block.y == pos.y && block.z == pos.z);
                Block replacement = new Block(pos.x, pos.y, pos.z, entry.getValue());
                blocks.add(replacement);
                if (replacement.type.equals(BlockType.WATER)) waterLevels.put(pos, 0);
            }
        }
        // Removals run last for the same reason: a broken log or leaf that addTree added has to be
        // taken out again.
        for (GridPos pos : removedBlocks) if (chunkAt(pos.x, pos.z).equals(chunk)) blocks.removeIf(block -> block.x == pos.x && block.y == pos.y && block.z == pos.z);
    }

    /**
     * Generation goes through this method so that broken positions stay empty and overrides take
     * the place of the generated type. putIfAbsent keeps the level of any water already tracked.
     */
    private void addGeneratedBlock(int x, int y, int z, String generatedType) {
        GridPos pos = new GridPos(x, y, z);
        if (removedBlocks.contains(pos)) return;
        String type = blockOverrides.getOrDefault(pos, generatedType);
        blocks.add(new Block(x, y, z, type));
        if (type.equals(BlockType.WATER)) waterLevels.putIfAbsent(pos, 0);
    }

    /**
     * Floor division puts negative coordinates in the right chunk: x 15 is in chunk 0, x 16 in
     * chunk 1, and x -1 in chunk -1, where plain division would give 0.
     */
    private static ChunkPos chunkAt(int x, int z) { return new ChunkPos(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE)); }

    /**
     * Mixes two coordinates into one long. Each coordinate is multiplied by its own constant and
     * the products are XORed, then shift-XOR and multiply steps mix the bits. The result seeds the
     * chunk Random and the far-lands height hash.
     */
    private static long chunkSeed(int x, int z) {
        long value = x * 341873128712L ^ z * 132897987541L;
        value ^= (value >>> 30);
        value *= 0xBF58476D1CE4E5B9L;
        value ^= (value >>> 27);
        return (value * 0x94D049BB133111EBL) ^ (value >>> 31);
    }

    /**
     * Normal terrain is a sum of three waves, rounded and held at 0 or more. The waves total
     * between -1.65 and 5.05, so heights run from 0 to at most 5. Past FAR_LANDS_START the height
     * is 9, plus a hash term of 0 to 18, plus a ridge term of 0 to 6, giving 9 to 33. The long
     * casts stop Math.abs of Integer.MIN_VALUE from staying negative.
     */
    private static int terrainHeight(int x, int z) {
        if (Math.max(Math.abs((long) x), Math.abs((long) z)) >= FAR_LANDS_START) {
            long hash = chunkSeed(x, z);
            int jagged = (int) Math.floorMod(hash, 19L);
            int ridge = Math.abs((x ^ (z * 31)) % 7);
            return 9 + jagged + ridge;
        }
        double rolling = 1.7 + 1.35 * Math.sin(x * 0.27) + 1.15 * Math.cos(z * 0.31) + 0.85 * Math.sin((x + z) * 0.22);
        return Math.max(0, (int) Math.round(rolling));
    }

    /**
     * Builds a four-log trunk on the ground, then four leaf layers starting two blocks above the
     * trunk base: three of radius 2 and a top layer of radius 1. The |dx|+|dz| ≤ radius+1 test
     * trims the four corners of each 5 by 5 layer, while the 3 by 3 top layer keeps all nine
     * cells. The centre cell is skipped below trunkBase+4, where the trunk stands.
     */
    private void addTree(int x, int z) {
        int trunkBase = terrainHeight(x, z) + 1;
        for (int y = trunkBase; y < trunkBase + 4; y++) {
            blocks.add(new Block(x, y, z, BlockType.LOG));
        }
        for (int y = trunkBase + 2; y <= trunkBase + 5; y++) {
            int radius = y == trunkBase + 5 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= radius + 1 && (dx != 0 || dz != 0 || y >= trunkBase + 4)) {
                        blocks.add(new Block(x + dx, y, z + dz, BlockType.LEAVES));
                    }
                }
            }
        }
    }

    /**
     * Builds a 5 by 3 slab at one height, minus the four cells where dx+dz is a multiple of 4:
     * (0,0), (4,0), (3,1) and (2,2). That leaves 11 cloud blocks.
     */
    private void addCloud(int x, int y, int z) {
        for (int dx = 0; dx < 5; dx++) {
            for (int dz = 0; dz < 3; dz++) {
                if ((dx + dz) % 4 != 0) {
                    blocks.add(new Block(x + dx, y, z + dz, BlockType.CLOUD));
                }
            }
        }
    }

    /**
     * Reads the PNG icon from the classpath. A missing resource, an unreadable image or any other
     * failure falls back to the generated icon.
     */
    private void setWindowIcon() {
        try (InputStream input = MainFrame.class.getResourceAsStream("/assets/eldavio/icon.png")) {
            if (input == null) {
                System.err.println("Missing /assets/eldavio/icon.png; using generated fallback icon.");
                setFallbackWindowIcon();
                return;
            }
            BufferedImage image = ImageIO.read(input);
            if (image == null) throw new IllegalStateException("Invalid PNG: /assets/eldavio/icon.png");

            try (MemoryStack stack = MemoryStack.stackPush()) {
                // GLFW expects tightly packed RGBA bytes, row by row from the top. getRGB returns
                // packed ARGB, so each pixel is split and reordered: red from bits 16 to 23, green
                // from 8 to 15, blue from 0 to 7, then alpha from 24 to 31.
                ByteBuffer pixels = stack.malloc(image.getWidth() * image.getHeight() * 4);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int rgba = image.getRGB(x, y);
                        pixels.put((byte) (rgba >>> 16)).put((byte) (rgba >>> 8)).put((byte) rgba).put((byte) (rgba >>> 24));
                    }
                }
                // flip sets the limit to the bytes written and the position back to 0, so GLFW
                // reads the whole image.
                pixels.flip();

                // The image struct and the pixels live on the MemoryStack frame, so the icon must
                // be set before this try block pops it.
                GLFWImage.Buffer icon = GLFWImage.malloc(1, stack);
                icon.position(0).width(image.getWidth()).height(image.getHeight()).pixels(pixels);
                GLFW.glfwSetWindowIcon(window, icon);
            }
        } catch (Exception error) {
            System.err.println("Could not load /assets/eldavio/icon.png: " + error.getMessage());
            setFallbackWindowIcon();
        }
    }

    /**
     * Draws a 32 by 32 icon in code: a two-pixel border in one colour, the interior in a second
     * colour, and rows 21 and lower in a third.
     */
    private void setFallbackWindowIcon() {
        final int size = 32;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer pixels = stack.malloc(size * size * 4);
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                boolean border = x < 2 || x >= size - 2 || y < 2 || y >= size - 2;
                int red = border ? 0x23 : (y >= 21 ? 0x6a : 0x3d);
                int green = border ? 0x1f : (y >= 21 ? 0x44 : 0x9a);
                int blue = border ? 0x1a : (y >= 21 ? 0x26 : 0x36);
                pixels.put((byte) red).put((byte) green).put((byte) blue).put((byte) 0xff);
            }
            pixels.flip();
            GLFWImage.Buffer icon = GLFWImage.malloc(1, stack);
            icon.position(0).width(size).height(size).pixels(pixels);
            GLFW.glfwSetWindowIcon(window, icon);
        }
    }

    /**
     * One settings object that every save reuses; saveGameSettings copies the live fields into it
     * first.
     */
    private final GameSettings gameSettings = new GameSettings();
    /**
     * 0 shows the video rows, 1 the audio rows.
     */
    private int settingsPage;
    /**
     * 0 means no frame cap.
     */
    private int maxFps = 120;
    /**
     * An index from 0 to 5 into the graphics-mode names and into the render distance table in
     * handlePauseClick.
     */
    private int graphicsMode = 3;
    private float soundVolume = 0.8f;
    private boolean vsync = true;
    private String settingsNotice = "";
    private boolean fullscreen;
    /**
     * Window position and size, saved when entering fullscreen and restored when leaving it.
     */
    private int windowedX, windowedY, windowedWidth = 1280, windowedHeight = 720;

    /**
     * Entering fullscreen first records the window's position and size, then uses the primary
     * monitor's current video mode. If no mode is reported, it returns without flipping the flag,
     * so the flag and the window still agree. The new choice is saved right away.
     */
    private void toggleFullscreen() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (!fullscreen) {
                IntBuffer x = stack.mallocInt(1), y = stack.mallocInt(1), width = stack.mallocInt(1), height = stack.mallocInt(1);
                GLFW.glfwGetWindowPos(window, x, y); GLFW.glfwGetWindowSize(window, width, height);
                windowedX = x.get(0); windowedY = y.get(0); windowedWidth = width.get(0); windowedHeight = height.get(0);
                long monitor = GLFW.glfwGetPrimaryMonitor(); GLFWVidMode mode = GLFW.glfwGetVideoMode(monitor);
                if (mode == null) return;
                GLFW.glfwSetWindowMonitor(window, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
            } else GLFW.glfwSetWindowMonitor(window, 0L, windowedX, windowedY, windowedWidth, windowedHeight, GLFW.GLFW_DONT_CARE);
            fullscreen = !fullscreen; saveGameSettings();
        }
    }

    /**
     * Copies every live setting into gameSettings and writes it. graphicsApi is fixed to OPENGL,
     * and the game version is stored with it.
     */
    private void saveGameSettings() {
        gameSettings.renderDistance = renderDistance;
        gameSettings.maxFps = maxFps;
        gameSettings.graphicsMode = graphicsMode;
        gameSettings.soundVolume = soundVolume;
        gameSettings.mouseSensitivity = mouseSensitivity;
        gameSettings.vsync = vsync;
        gameSettings.fullscreen = fullscreen;
        gameSettings.graphicsApi = "OPENGL";
        gameSettings.gameVersion = GAME_VERSION;
        gameSettings.save();
    }

    /**
     * Sleeps for whatever remains of one frame's share of a second. At 120 FPS the target is
     * 8,333,333 ns; if 3,000,000 ns have passed, it sleeps 5 ms plus 333,333 ns. An interrupt ends
     * the sleep early, and the interrupt flag is set again for the code further up.
     */
    private void limitFrameRate(long frameStart, int fpsLimit) {
        long target = 1_000_000_000L / fpsLimit;
        long remaining = target - (System.nanoTime() - frameStart);
        if (remaining <= 0) return;
        try { Thread.sleep(remaining / 1_000_000L, (int) (remaining % 1_000_000L)); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    /**
     * The cursor position is always stored for overlay hit tests. While paused or in an overlay,
     * looking is frozen and firstMouse is set, so the first movement after returning only resets
     * the base position. In play, 50 pixels of sideways movement at sensitivity 0.12 turns the
     * view 6 degrees. Screen Y grows downward, so moving the mouse up raises pitch.
     */
    private void updateMouse(double mouseX, double mouseY) {
        cursorX = mouseX; cursorY = mouseY;
        if (paused || inventoryOpen || storageOpen) { lastMouseX = mouseX; lastMouseY = mouseY; firstMouse = true; return; }
        if (firstMouse) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            firstMouse = false;
            return;
        }

        yaw += (float) (mouseX - lastMouseX) * mouseSensitivity;
        pitch -= (float) (mouseY - lastMouseY) * mouseSensitivity;
        pitch = Math.max(-89.0f, Math.min(89.0f, pitch));

        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    /**
     * Survival stats first, then movement. Stamina drops 24 per second while sprinting and moving
     * and otherwise recovers 16, so a full bar lasts about 4.2 seconds of sprinting. Hunger falls
     * only while moving, by 0.003 per second walking or 0.012 sprinting. At zero hunger, one
     * health point is lost every 2.5 seconds.
     */
    private void updatePlayer(float dt) {
        boolean sprinting = keys[GLFW.GLFW_KEY_LEFT_SHIFT] && stamina > 0f && hunger > 0f;
        boolean moving = keys[GLFW.GLFW_KEY_W] || keys[GLFW.GLFW_KEY_A] || keys[GLFW.GLFW_KEY_S] || keys[GLFW.GLFW_KEY_D];
        if (!creativeMode) {
            stamina = Math.max(0f, Math.min(100f, stamina + ((sprinting && moving ? -24f : 16f) * dt)));
            if (moving) hunger = Math.max(0f, hunger - (sprinting ? 0.012f : 0.003f) * dt);
            if (hunger <= 0f) { starvationTimer += dt; if (starvationTimer >= 2.5f) { health = Math.max(0f, health - 1f); starvationTimer = 0f; } }
            else starvationTimer = 0f;
        }
        // Speed per frame: 9 blocks a second in creative, 8 sprinting and 4.5 walking, times the
        // frame time.
        float speed = (creativeMode ? 9.0f : (sprinting ? 8.0f : 4.5f)) * dt;
        float radians = (float) Math.toRadians(yaw);
        float forwardX = (float) Math.cos(radians);
        float forwardZ = (float) Math.sin(radians);
        // The right vector is the forward vector turned 90 degrees in the X-Z plane.
        float rightX = -forwardZ;
        float rightZ = forwardX;
        float moveX = 0.0f, moveZ = 0.0f;

        if (keys[GLFW.GLFW_KEY_W]) { moveX += forwardX; moveZ += forwardZ; }
        if (keys[GLFW.GLFW_KEY_S]) { moveX -= forwardX; moveZ -= forwardZ; }
        if (keys[GLFW.GLFW_KEY_D]) { moveX += rightX; moveZ += rightZ; }
        if (keys[GLFW.GLFW_KEY_A]) { moveX -= rightX; moveZ -= rightZ; }

        // Normalising keeps diagonal movement at straight-line speed; without it, W plus D would
        // be about 1.41 times as fast.
        float length = (float) Math.sqrt(moveX * moveX + moveZ * moveZ);
        if (length > 0.0f) {
            moveX = moveX / length * speed;
            moveZ = moveZ / length * speed;
            if (creativeMode) { playerX += moveX; playerZ += moveZ; }
            else { moveHorizontal(moveX, 0f); moveHorizontal(0f, moveZ); }
        }

        // Creative mode flies: Space and Shift move straight up and down, with no gravity and no
        // collision checks.
        if (creativeMode) {
            if (keys[GLFW.GLFW_KEY_SPACE]) playerY += 6.0f * dt;
            if (keys[GLFW.GLFW_KEY_LEFT_SHIFT]) playerY -= 6.0f * dt;
            velocityY = 0f; onGround = false; return;
        }

        // A jump at 7 blocks a second under a gravity of 19 rises about 1.29 blocks (7² / 38),
        // enough to clear one block.
        if (keys[GLFW.GLFW_KEY_SPACE] && onGround) {
            velocityY = 7.0f;
            onGround = false;
            audio.play("jump");
        }

        velocityY -= 19.0f * dt;
        float nextY = playerY + velocityY * dt;
        // The ground eye height comes from surfaceTopAt, which looks only at grass, dirt and
        // bedrock in the column nearest the player.
        float groundEyeY = PLAYER_HEIGHT + surfaceTopAt(playerX, playerZ);

        // Landing snaps the eye to the ground. A fall faster than 14 blocks a second, reached
        // after about 5.2 blocks of free fall, costs (speed - 14) × 0.6 health, at most 10;
        // landing at 19 costs 3. Standing still also lands here on every frame, but onGround is
        // already true, so there is no damage.
        if (nextY <= groundEyeY) {
            if (!creativeMode && !onGround && velocityY < -14f) health = Math.max(0f, health - Math.min(10f, (Math.abs(velocityY) - 14f) * 0.6f));
            playerY = groundEyeY;
            velocityY = 0.0f;
            onGround = true;
        } else if (!collides(playerX, nextY, playerZ)) {
            playerY = nextY;
        } else {
            velocityY = 0.0f;
        }
    }

    /**
     * Leaving the car places the player 1.6 blocks along the negative right vector of the car's
     * heading, on the ground there and facing the same way as the car. Entering needs the player
     * within 4.5 blocks horizontally and starts the car at rest.
     */
    private void toggleVehicle() {
        if (inVehicle) {
            double radians = Math.toRadians(carYaw);
            float rightX = (float) -Math.sin(radians);
            float rightZ = (float) Math.cos(radians);
            playerX = carX - rightX * 1.6f;
            playerZ = carZ - rightZ * 1.6f;
            playerY = PLAYER_HEIGHT + surfaceTopAt(playerX, playerZ);
            yaw = carYaw; pitch = 0f; velocityY = 0f; onGround = true; inVehicle = false;
            return;
        }

        float dx = playerX - carX, dz = playerZ - carZ;
        if (dx * dx + dz * dz <= 4.5f * 4.5f) { inVehicle = true; carSpeed = 0f; }
    }

    /**
     * Throttle accelerates the car at 10 blocks per second squared. With no throttle the speed
     * decays at 2.2 per second, a factor of about 0.963 per frame at 60 FPS. Speed is held between
     * -8 and 22, and below 0.03 it snaps to 0.
     */
    private void updateVehicle(float dt) {
        float throttle = (keys[GLFW.GLFW_KEY_W] ? 1f : 0f) - (keys[GLFW.GLFW_KEY_S] ? 1f : 0f);
        if (throttle != 0f) carSpeed += throttle * 10.0f * dt;
        else carSpeed *= Math.max(0f, 1f - 2.2f * dt);
        carSpeed = Math.max(-8f, Math.min(22f, carSpeed));
        if (Math.abs(carSpeed) < 0.03f) carSpeed = 0f;

        float steering = (keys[GLFW.GLFW_KEY_D] ? 1f : 0f) - (keys[GLFW.GLFW_KEY_A] ? 1f : 0f);
        // The turn rate grows with speed, at 35 + 3 × |speed| degrees a second (65 at speed 10).
        // The signum reverses the steering when going backwards. Below a speed of 0.1 the car does
        // not turn.
        if (steering != 0f && Math.abs(carSpeed) > 0.1f)
            carYaw += steering * (35f + Math.abs(carSpeed) * 3f) * dt * Math.signum(carSpeed);

        float radians = (float) Math.toRadians(carYaw);
        float nextX = carX + (float) Math.cos(radians) * carSpeed * dt;
        float nextZ = carZ + (float) Math.sin(radians) * carSpeed * dt;
        // The car moves only if the floor at the new spot is within 1.15 of the current floor and
        // the body fits there. A one-block rise of 1.0 is climbed; a two-block rise stops the car.
        float nextFloor = surfaceTopAt(nextX, nextZ);
        if (Math.abs(nextFloor - carY) <= 1.15f && !vehicleBlocked(nextX, nextFloor, nextZ)) {
            carX = nextX; carZ = nextZ; carY = nextFloor;
        } else carSpeed = 0f;

        // The player rides at the car's position, at eye height above its floor and facing its
        // heading. makeViewMatrix places the camera from the car's own fields.
        playerX = carX; playerY = carY + PLAYER_HEIGHT; playerZ = carZ; yaw = carYaw;
    }

    /**
     * The footprint is a fixed X/Z box of half-extents 1.55 by 2.25 whatever the heading. Blocks
     * whose top is within 0.08 of the floor are the ground the car stands on and are skipped. Only
     * blocks in the band from floor+1.12 to floor+1.55 block it, so a one-block rise, within the
     * 1.15 that updateVehicle climbs, does not.
     */
    private boolean vehicleBlocked(float x, float floorY, float z) {
        for (Block block : blocks) {
            if (!isSolid(block.type) || block.y + 0.5f <= floorY + 0.08f) continue;
            if (Math.abs(x - block.x) < 1.55f && Math.abs(z - block.z) < 2.25f
                    && floorY + 1.12f < block.y + 0.5f && floorY + 1.55f > block.y - 0.5f) return true;
        }
        return false;
    }

    /**
     * If the move is blocked and the player is on the ground, it tries stepping up. The rise must
     * be above 0 and at most 1.05 blocks, with room at the new height. A one-block ledge is
     * climbed; two blocks are not. The rise is read at the leading edge, where the ledge stands.
     */
    private void moveHorizontal(float dx, float dz) {
        float nextX = playerX + dx;
        float nextZ = playerZ + dz;
        if (!collides(nextX, playerY, nextZ)) { playerX = nextX; playerZ = nextZ; return; }
        if (!onGround) return;
        float nextGroundEyeY = PLAYER_HEIGHT + surfaceTopAt(nextX + Math.signum(dx) * PLAYER_RADIUS, nextZ + Math.signum(dz) * PLAYER_RADIUS);
        float stepHeight = nextGroundEyeY - playerY;
        if (stepHeight > 0f && stepHeight <= 1.05f && !collides(nextX, nextGroundEyeY, nextZ)) {
            playerX = nextX; playerZ = nextZ; playerY = nextGroundEyeY; velocityY = 0f;
        }
    }

    /**
     * The player is a column of half-width PLAYER_RADIUS from feet to eye. Against a unit block
     * that means overlap below 0.75 on X and Z. On foot, the parked car is a box of half-extents
     * 1.0 by 1.8, rising 1.2 above carY. The feet sit a thousandth higher, since eye minus height
     * can round below the top of the ground the eye was set on (ground at y = 2 or 3).
     */
    private boolean collides(float x, float eyeY, float z) {
        float feet = eyeY - PLAYER_HEIGHT + 0.001f;
        if (!inVehicle && Math.abs(x - carX) < 1.0f && Math.abs(z - carZ) < 1.8f
                && feet < carY + 1.2f && eyeY > carY) return true;
        for (Block block : blocks) {
            if (!isSolid(block.type)) continue;
            boolean overlapX = Math.abs(x - block.x) < PLAYER_RADIUS + 0.5f;
            boolean overlapZ = Math.abs(z - block.z) < PLAYER_RADIUS + 0.5f;
            boolean overlapY = feet < block.y + 0.5f && eyeY > block.y - 0.5f;
            if (overlapX && overlapY && overlapZ) return true;
        }
        return false;
    }

    /**
     * Finds the top of the highest grass, dirt or bedrock block in the column nearest (x, z).
     * Math.round picks the column, so x 2.6 uses column 3. Other types, such as logs, water or
     * placed wood, are ignored. With no such block it returns -2.5, the top of bedrock at y -3.
     */
    private float surfaceTopAt(float x, float z) {
        int blockX = Math.round(x);
        int blockZ = Math.round(z);
        float top = -2.5f;
        for (Block block : blocks) {
            boolean groundMaterial = block.type.equals(BlockType.GRASS)
                || block.type.equals(BlockType.DIRT)
                || block.type.equals(BlockType.BEDROCK);
            if (block.x == blockX && block.z == blockZ && groundMaterial) top = Math.max(top, block.y + 0.5f);
        }
        return top;
    }

    /**
     * Squared distance from the eye, used for culling and sorting, where the square root is not
     * needed.
     */
    private float distanceSquared(float x, float y, float z) {
        float dx = x - playerX;
        float dy = y - playerY;
        float dz = z - playerZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A block counts as visible if any neighbour position is missing from the given set. The block
     * below is consulted only at y 8 or above, so below that height a block whose only open side
     * is its underside counts as hidden.
     */
    private boolean hasVisibleFace(Block block, Set<GridPos> occupied) {
        int x = block.x;
        int y = block.y;
        int z = block.z;
        return !occupied.contains(new GridPos(x + 1, y, z))
            || !occupied.contains(new GridPos(x - 1, y, z))
            || !occupied.contains(new GridPos(x, y + 1, z))
            || !occupied.contains(new GridPos(x, y, z + 1))
            || !occupied.contains(new GridPos(x, y, z - 1))
            || (y >= 8 && !occupied.contains(new GridPos(x, y - 1, z)));
    }

    private boolean isSolid(String type) {
        return blockRegistry.isSolid(type);
    }


    /**
     * Polls the mouse buttons once per simulated frame and acts only on presses, so holding the
     * left button breaks one block, not one per frame.
     */
    private void updateBlockActions() {
        boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean rightDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        boolean middleDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
        if (leftDown && !leftMouseWasDown) changeTargetBlock(false);
        if (rightDown && !rightMouseWasDown) changeTargetBlock(true);
        if (middleDown && !middleMouseWasDown) pickTargetBlock();
        leftMouseWasDown = leftDown;
        rightMouseWasDown = rightDown;
        middleMouseWasDown = middleDown;
    }

    /**
     * Marches along the look ray from 0.2 to 6 blocks in steps of 0.05, rounding each point to the
     * nearest block, and stops at the first block of any type. If a hotbar slot already holds that
     * type, that slot is selected; otherwise the type replaces the selected slot.
     */
    private void pickTargetBlock() {
        float[] direction = lookDirection();
        for (float distance = 0.2f; distance <= 6.0f; distance += 0.05f) {
            int x = Math.round(playerX + direction[0] * distance);
            int y = Math.round(playerY + direction[1] * distance);
            int z = Math.round(playerZ + direction[2] * distance);
            Block target = blockAt(x, y, z);
            if (target == null) continue;
            for (int slot = 0; slot < hotbar.length; slot++) if (target.type.equals(hotbar[slot])) { selectedHotbarSlot = slot; return; }
            hotbar[selectedHotbarSlot] = target.type;
            return;
        }
    }

    /**
     * Throws a copy of the selected hotbar block; the slot keeps its type.
     */
    private void dropSelectedBlock() {
        String type = hotbar[selectedHotbarSlot];
        if (type == null || type.isEmpty()) return;
        spawnDroppedItem(type);
    }

    /**
     * Hit-tests the cursor against the inventory grid drawn by renderInventoryOverlay, using the
     * same constants. The grid is 1.792 wide, so slot 0 starts at x -0.896 and row 0 spans y 0.12
     * to 0.29. A hit on a filled slot throws its item and empties the slot; a hit on an empty slot
     * does nothing.
     */
    private void dropInventoryItemAtCursor(double pixelX, double pixelY) {
        float slotW = 0.052f, slotH = 0.17f, gapX = 0.008f, gapY = 0.035f;
        float totalW = 30 * slotW + 29 * gapX, x0 = -totalW / 2f, y0 = 0.29f;
        float x = cursorNdcX(pixelX), y = cursorNdcY(pixelY);
        for (int i = 0; i < inventory.length; i++) {
            int col = i % 30, row = i / 30;
            float left = x0 + col * (slotW + gapX), bottom = y0 - row * (slotH + gapY) - slotH;
            if (x < left || x > left + slotW || y < bottom || y > bottom + slotH) continue;
            String type = inventory[i];
            if (type != null && !type.isEmpty()) { spawnDroppedItem(type); inventory[i] = null; }
            return;
        }
    }

    /**
     * The item appears 0.8 blocks ahead of the eye and 0.35 lower. It is thrown at 2 blocks a
     * second along the horizontal look direction, and upward at 2 plus the vertical part of the
     * look direction.
     */
    private void spawnDroppedItem(String type) {
        float[] direction = lookDirection();
        droppedItems.add(new DroppedItem(playerX + direction[0] * 0.8f, playerY - 0.35f + direction[1] * 0.8f,
            playerZ + direction[2] * 0.8f, direction[0] * 2.0f, 2.0f + direction[1], direction[2] * 2.0f, type));
    }

    /**
     * Uses the same ray march as block editing; if the first block hit is not a chest, nothing
     * happens. Opening a chest creates an empty 27-slot container if none is stored, frees the
     * cursor and clears held keys.
     */
    private void openStorageAtLookTarget(long handle) {
        if (inVehicle) return;
        float[] direction = lookDirection();
        for (float distance = 0.2f; distance <= 6.0f; distance += 0.05f) {
            int x = Math.round(playerX + direction[0] * distance);
            int y = Math.round(playerY + direction[1] * distance);
            int z = Math.round(playerZ + direction[2] * distance);
            Block target = blockAt(x, y, z);
            if (target == null) continue;
            if (!BlockType.CHEST.equals(target.type)) return;
            openStorage = new GridPos(target.x, target.y, target.z);
            storageContainers.computeIfAbsent(openStorage, ignored -> new String[27]);
            storageOpen = true;
            Arrays.fill(keys, false);
            middleMouseWasDown = false;
            leftMouseWasDown = false;
            rightMouseWasDown = true;
            GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
            firstMouse = true;
            return;
        }
    }

    /**
     * Undoes openStorageAtLookTarget: no chest is open, all keys and button history are cleared,
     * and mouse look is captured again with firstMouse set.
     */
    private void closeStorage(long handle) {
        storageOpen = false;
        openStorage = null;
        Arrays.fill(keys, false);
        rightMouseWasDown = false;
        middleMouseWasDown = false;
        leftMouseWasDown = false;
        GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        firstMouse = true;
    }

    /**
     * Reads saves/storage.json if it exists. Each container needs integer x, y and z; up to 27
     * slots are read, and JSON nulls stay empty. Any error is logged and stops the load, keeping
     * the containers read before it.
     */
    private void loadStorageContainers() {
        Path file = GamePaths.path("saves", "storage.json");
        if (!Files.exists(file)) return;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray containers = root.getAsJsonArray("containers");
            if (containers == null) return;
            for (JsonElement element : containers) {
                JsonObject object = element.getAsJsonObject();
                GridPos pos = new GridPos(object.get("x").getAsInt(), object.get("y").getAsInt(), object.get("z").getAsInt());
                JsonArray savedSlots = object.getAsJsonArray("slots");
                String[] slots = new String[27];
                if (savedSlots != null) for (int i = 0; i < Math.min(slots.length, savedSlots.size()); i++) {
                    if (!savedSlots.get(i).isJsonNull()) slots[i] = savedSlots.get(i).getAsString();
                }
                storageContainers.put(pos, slots);
            }
        } catch (Exception error) {
            System.err.println("Could not load storage containers: " + error.getMessage());
        }
    }

    /**
     * Rewrites the whole storage file from the map, creating the saves folder if needed. Empty
     * slots, whether null or an empty string, are written as JSON null, which
     * loadStorageContainers reads back as empty. Errors are logged, not thrown.
     */
    private void saveStorageContainers() {
        Path file = GamePaths.path("saves", "storage.json");
        try {
            Files.createDirectories(file.getParent());
            JsonArray containers = new JsonArray();
            for (Map.Entry<GridPos, String[]> entry : storageContainers.entrySet()) {
                GridPos pos = entry.getKey();
                JsonObject object = new JsonObject();
                object.addProperty("x", pos.x);
                object.addProperty("y", pos.y);
                object.addProperty("z", pos.z);
                JsonArray slots = new JsonArray();
                for (String item : entry.getValue()) {
                    if (item == null || item.isEmpty()) slots.add(JsonNull.INSTANCE);
                    else slots.add(item);
                }
                object.add("slots", slots);
                containers.add(object);
            }
            JsonObject root = new JsonObject();
            root.add("containers", containers);
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (Exception error) {
            System.err.println("Could not save storage containers: " + error.getMessage());
        }
    }

    /**
     * Simple ballistic motion: gravity of 12, horizontal speed scaled by 0.96 each frame, and the
     * item comes to rest 0.2 above the ground top of its column.
     */
    private void updateDroppedItems(float dt) {
        for (DroppedItem item : droppedItems) {
            item.vy -= 12.0f * dt;
            item.x += item.vx * dt; item.y += item.vy * dt; item.z += item.vz * dt;
            item.vx *= 0.96f; item.vz *= 0.96f;
            float floor = surfaceTopAt(item.x, item.z) + 0.2f;
            if (item.y < floor) { item.y = floor; item.vy = 0f; }
        }
    }

    /**
     * One spreading step. Occupancy is snapshotted first and updated as water is added, so two
     * sources cannot fill the same cell in one step. Entries run lowest level first, so sources
     * claim cells before weaker flows. Water whose block is gone is forgotten. Otherwise water
     * falls into an empty cell below it, keeping its level. Only when the cell below is filled
     * does it spread sideways into the four empty neighbours at level + 1, up to level 6. New
     * water is not in the sorted copy, so it waits for the next step.
     */
    private void flowWater() {
        if (waterLevels.isEmpty()) return;
        Set<GridPos> occupied = new HashSet<>(blocks.size());
        for (Block block : blocks) occupied.add(new GridPos(block.x, block.y, block.z));
        List<Map.Entry<GridPos, Integer>> flowing = new ArrayList<>(waterLevels.entrySet());
        flowing.sort(Map.Entry.comparingByValue());
        int[][] horizontal = {{1,0},{-1,0},{0,1},{0,-1}};
        for (Map.Entry<GridPos, Integer> entry : flowing) {
            GridPos pos = entry.getKey(); int level = entry.getValue();
            if (!occupied.contains(pos)) { waterLevels.remove(pos); continue; }
            GridPos below = new GridPos(pos.x, pos.y - 1, pos.z);
            // Water falls no lower than y -3, the bedrock layer.
            if (pos.y > -3 && !occupied.contains(below)) { addWater(below.x, below.y, below.z, level); occupied.add(below); continue; }
            if (level >= MAX_WATER_SPREAD) continue;
            for (int[] direction : horizontal) {
                GridPos next = new GridPos(pos.x + direction[0], pos.y, pos.z + direction[1]);
                if (!occupied.contains(next)) { addWater(next.x, next.y, next.z, level + 1); occupied.add(next); }
            }
        }
    }

    /**
     * Adds a water block and its level only if the cell holds no block at all.
     */
    private void addWater(int x, int y, int z, int level) {
        GridPos pos = new GridPos(x, y, z);
        if (blockAt(x, y, z) == null) { blocks.add(new Block(x, y, z, BlockType.WATER)); waterLevels.put(pos, level); }
    }

    /**
     * Marches the look ray as pickTargetBlock does, remembering the last empty cell passed.
     * Placing puts the selected type into that cell if the cell is still empty, does not overlap
     * the player, and the type is placeable. If the very first sample hits a block, there is no
     * earlier cell and nothing is placed. Breaking removes the first block hit if it is breakable.
     * Both actions record the edit in blockOverrides and removedBlocks, so chunk reloads keep it.
     */
    private void changeTargetBlock(boolean place) {
        float[] direction = lookDirection();

        Block previous = null;
        for (float distance = 0.2f; distance <= 6.0f; distance += 0.05f) {
            int x = Math.round(playerX + direction[0] * distance);
            int y = Math.round(playerY + direction[1] * distance);
            int z = Math.round(playerZ + direction[2] * distance);
            Block current = blockAt(x, y, z);

            if (current != null) {
                if (place) {
                    if (previous != null && blockAt(previous.x, previous.y, previous.z) == null && !blockOverlapsPlayer(previous.x, previous.y, previous.z)) {
                        String type = hotbar[selectedHotbarSlot];
                        if (type == null || type.isEmpty()) return;
                        if (!blockRegistry.isPlaceable(type)) return;
                        GridPos placed = new GridPos(previous.x, previous.y, previous.z);
                        removedBlocks.remove(placed); blockOverrides.put(placed, type);
                        if (type.equals(BlockType.WATER)) addWater(previous.x, previous.y, previous.z, 0);
                        else blocks.add(new Block(previous.x, previous.y, previous.z, type));
                        audio.play(blockRegistry.placeSound(type));
                    }
                } else if (blockRegistry.isBreakable(current.type)) {
                    GridPos removed = new GridPos(current.x, current.y, current.z);
                    // A chest with any item left in it is not broken. An empty chest's record is
                    // removed and the storage file is rewritten.
                    if (BlockType.CHEST.equals(current.type)) {
                        String[] contents = storageContainers.get(removed);
                        if (contents != null && Arrays.stream(contents).anyMatch(item -> item != null && !item.isEmpty())) {
                            System.out.println("Empty the storage chest before breaking it.");
                            return;
                        }
                        storageContainers.remove(removed);
                        saveStorageContainers();
                    }
                    // The position goes into removedBlocks and is cleared from overrides and water
                    // levels, so it stays empty across reloads and no longer flows.
                    blocks.remove(current); blockOverrides.remove(removed); removedBlocks.add(removed); waterLevels.remove(removed);
                    audio.play(blockRegistry.breakSound(current.type));
                }
                return;
            }

            // Only the coordinates of this record are used; placement reads the type from the
            // hotbar again.
            previous = new Block(x, y, z, hotbar[selectedHotbarSlot]);
        }
    }


    /**
     * Linear scan of all loaded blocks; it returns the first record at the position, or null.
     */
    private Block blockAt(int x, int y, int z) {
        for (Block block : blocks) if (block.x == x && block.y == y && block.z == z) return block;
        return null;
    }


    /**
     * True when a unit block at (x, y, z) would overlap the player's column from feet to eye,
     * using the same 0.75 horizontal limit as collides.
     */
    private boolean blockOverlapsPlayer(int x, int y, int z) {
        return Math.abs(playerX - x) < 0.75f
            && Math.abs(playerZ - z) < 0.75f
            && playerY - PLAYER_HEIGHT < y + 0.5f
            && playerY > y - 0.5f;
    }

    /**
     * Unit vector for the current yaw and pitch. X and Z come from the yaw, scaled by cos(pitch),
     * and Y is sin(pitch), so the length is 1. Yaw 0 looks along +X; yaw -90 looks along -Z.
     */
    private float[] lookDirection() {
        float yawRadians = (float) Math.toRadians(yaw);
        float pitchRadians = (float) Math.toRadians(pitch);
        float cosPitch = (float) Math.cos(pitchRadians);
        return new float[] { (float) Math.cos(yawRadians) * cosPitch, (float) Math.sin(pitchRadians), (float) Math.sin(yawRadians) * cosPitch };
    }

    /**
     * A unit cube centred on the origin: 36 vertices, two triangles per face, and each vertex has
     * 3 position floats and 2 texture coordinates. The faces come in the order +Z, -Z, -X, +X, +Y,
     * -Y, matching faceNormals below.
     */
    private void createCubeMesh() {
        float[] vertices = {
            -0.5f,-0.5f, 0.5f, 0f,0f, 0.5f,-0.5f, 0.5f, 1f,0f, 0.5f, 0.5f, 0.5f, 1f,1f,
            -0.5f,-0.5f, 0.5f, 0f,0f,  0.5f, 0.5f, 0.5f, 1f,1f, -0.5f, 0.5f, 0.5f, 0f,1f,
             0.5f,-0.5f,-0.5f, 0f,0f, -0.5f,-0.5f,-0.5f, 1f,0f, -0.5f, 0.5f,-0.5f, 1f,1f,
             0.5f,-0.5f,-0.5f, 0f,0f, -0.5f, 0.5f,-0.5f, 1f,1f,  0.5f, 0.5f,-0.5f, 0f,1f,
            -0.5f,-0.5f,-0.5f, 0f,0f, -0.5f,-0.5f, 0.5f, 1f,0f, -0.5f, 0.5f, 0.5f, 1f,1f,
            -0.5f,-0.5f,-0.5f, 0f,0f, -0.5f, 0.5f, 0.5f, 1f,1f, -0.5f, 0.5f,-0.5f, 0f,1f,
             0.5f,-0.5f, 0.5f, 0f,0f,  0.5f,-0.5f,-0.5f, 1f,0f,  0.5f, 0.5f,-0.5f, 1f,1f,
             0.5f,-0.5f, 0.5f, 0f,0f,  0.5f, 0.5f,-0.5f, 1f,1f,  0.5f, 0.5f, 0.5f, 0f,1f,
            -0.5f, 0.5f, 0.5f, 0f,0f,  0.5f, 0.5f, 0.5f, 1f,0f,  0.5f, 0.5f,-0.5f, 1f,1f,
            -0.5f, 0.5f, 0.5f, 0f,0f,  0.5f, 0.5f,-0.5f, 1f,1f, -0.5f, 0.5f,-0.5f, 0f,1f,
            -0.5f,-0.5f,-0.5f, 0f,0f,  0.5f,-0.5f,-0.5f, 1f,0f,  0.5f,-0.5f, 0.5f, 1f,1f,
            -0.5f,-0.5f,-0.5f, 0f,0f,  0.5f,-0.5f, 0.5f, 1f,1f, -0.5f,-0.5f, 0.5f, 0f,1f
        };

        vao = GL30.glGenVertexArrays();
        vbo = GL30.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbo);
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, vertices, GL30.GL_STATIC_DRAW);
        // Interleaved layout with a 20-byte stride: position at offset 0 and texture coordinates
        // at offset 12.
        int stride = 5 * Float.BYTES;
        GL30.glVertexAttribPointer(0, 3, GL30.GL_FLOAT, false, stride, 0L);
        GL30.glEnableVertexAttribArray(0);
        GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL30.glEnableVertexAttribArray(1);

        // Per-vertex flag buffer. Vertices 24 to 29 form the fifth face, the +Y top, and get a
        // flag of 1; the shader uses the flag to give grass dirt sides.
        float[] grassTopFlags = new float[vertices.length / 5];
        for (int vertex = 24; vertex < 30; vertex++) grassTopFlags[vertex] = 1.0f;
        faceLayerVbo = GL30.glGenBuffers();
        // Each attribute pointer captures the buffer bound when it is called, so each new buffer
        // is bound first.
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, faceLayerVbo);
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, grassTopFlags, GL30.GL_STATIC_DRAW);
        GL30.glVertexAttribPointer(2, 1, GL30.GL_FLOAT, false, Float.BYTES, 0L);
        GL30.glEnableVertexAttribArray(2);

        float[][] faceNormals = {
            {0f,0f,1f}, {0f,0f,-1f}, {-1f,0f,0f},
            {1f,0f,0f}, {0f,1f,0f}, {0f,-1f,0f}
        };
        // Flat normals: the six vertices of each face share that face's outward direction.
        float[] normals = new float[36 * 3];
        for (int face = 0; face < 6; face++) {
            for (int vertex = 0; vertex < 6; vertex++) {
                int index = (face * 6 + vertex) * 3;
                normals[index] = faceNormals[face][0];
                normals[index + 1] = faceNormals[face][1];
                normals[index + 2] = faceNormals[face][2];
            }
        }
        normalVbo = GL30.glGenBuffers();
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, normalVbo);
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, normals, GL30.GL_STATIC_DRAW);
        GL30.glVertexAttribPointer(3, 3, GL30.GL_FLOAT, false, 3 * Float.BYTES, 0L);
        GL30.glEnableVertexAttribArray(3);
    }

    /**
     * Quad mesh for the HUD, with room for six vertices of 2D position and UV (24 floats). Every
     * drawHudRectInternal call refills it.
     */
    private void createHudMesh() {
        hudVao = GL30.glGenVertexArrays(); hudVbo = GL30.glGenBuffers();
        GL30.glBindVertexArray(hudVao); GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, hudVbo);
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, 24L * Float.BYTES, GL30.GL_DYNAMIC_DRAW);
        GL30.glVertexAttribPointer(0, 2, GL30.GL_FLOAT, false, 4 * Float.BYTES, 0L); GL30.glEnableVertexAttribArray(0);
        GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, 4 * Float.BYTES, 2L * Float.BYTES); GL30.glEnableVertexAttribArray(1);
    }

    /**
     * Draws in normalised device coordinates with depth testing off and blending on. Nine slots
     * 0.075 wide with 0.008 gaps make 0.739, centred on x 0. The selected slot's highlight is
     * drawn slightly larger first, so the slot background drawn over it leaves a coloured frame.
     */
    private void renderHotbar() {
        GL30.glDisable(GL30.GL_DEPTH_TEST); GL30.glEnable(GL30.GL_BLEND); GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(hudProgram); GL30.glActiveTexture(GL30.GL_TEXTURE0); GL30.glBindVertexArray(hudVao);
        float slotSize = 0.075f, gap = 0.008f, totalWidth = 9 * slotSize + 8 * gap, startX = -totalWidth / 2f, bottom = -0.94f, slotHeight = 0.18f;
        drawHudRect(startX - 0.018f, bottom - 0.025f, totalWidth + 0.036f, slotHeight + 0.05f, 0.035f, 0.04f, 0.05f, 0.78f, false, null);
        for (int slot = 0; slot < 9; slot++) {
            float x = startX + slot * (slotSize + gap);
            if (slot == selectedHotbarSlot) drawHudRect(x - 0.006f, bottom - 0.008f, slotSize + 0.012f, slotHeight + 0.016f, 1.0f, 0.82f, 0.22f, 1.0f, false, null);
            drawHudRect(x, bottom, slotSize, slotHeight, 0.12f, 0.13f, 0.15f, 0.95f, false, null);
            float iconPadding = 0.012f;
            if (hotbar[slot] != null && !hotbar[slot].isEmpty()) drawHudRect(x + iconPadding, bottom + iconPadding, slotSize - iconPadding * 2f, slotHeight - iconPadding * 2f, 1f, 1f, 1f, 1f, true, hotbar[slot]);
        }
        GL30.glDisable(GL30.GL_BLEND); GL30.glEnable(GL30.GL_DEPTH_TEST);
    }



    /**
     * Hidden in creative mode. Draws ten heart and ten food icons, each worth 2 points: a dark
     * icon first, then either a full tinted icon or a half-width one. With health 7, icons 0 to 2
     * are full, icon 3 is half and icons 4 to 9 stay dark. The stamina bar fills 0.47 × stamina /
     * 100 of its track.
     */
    private void renderStatusHud() {
        if (creativeMode) return;
        GL30.glDisable(GL30.GL_DEPTH_TEST); GL30.glEnable(GL30.GL_BLEND); GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(hudProgram); GL30.glActiveTexture(GL30.GL_TEXTURE0); GL30.glBindVertexArray(hudVao);
        float left = -0.33f;
        for (int i = 0; i < 10; i++) {
            float x = left + i * 0.066f;
            drawHudRect(x, -0.69f, 0.060f, 0.075f, 0.18f, 0.035f, 0.04f, 0.85f, true, heartTexture);
            if (health >= (i + 1) * 2f) drawHudRect(x, -0.69f, 0.060f, 0.075f, 1f, 0.2f, 0.24f, 1f, true, heartTexture);
            else if (health > i * 2f) drawHudRect(x, -0.69f, 0.030f, 0.075f, 1f, 0.2f, 0.24f, 1f, true, heartTexture);
            float foodX = 0.33f + i * 0.066f;
            drawHudRect(foodX, -0.69f, 0.060f, 0.075f, 0.20f, 0.13f, 0.04f, 0.90f, true, hungerTexture);
            if (hunger >= (i + 1) * 2f) drawHudRect(foodX, -0.69f, 0.060f, 0.075f, 1f, 0.69f, 0.17f, 1f, true, hungerTexture);
            else if (hunger > i * 2f) drawHudRect(foodX, -0.69f, 0.030f, 0.075f, 1f, 0.69f, 0.17f, 1f, true, hungerTexture);
        }
        drawHudRect(-0.24f, -0.752f, 0.48f, 0.026f, 0.06f, 0.07f, 0.08f, 0.88f, false, null);
        drawHudRect(-0.235f, -0.748f, 0.47f * stamina / 100f, 0.018f, 0.15f, 0.76f, 0.92f, 1f, false, null);
        drawHudRect(-0.31f, -0.752f, 0.060f, 0.026f, 1f, 1f, 1f, 1f, true, staminaLabelTexture);
        GL30.glDisable(GL30.GL_BLEND); GL30.glEnable(GL30.GL_DEPTH_TEST);
    }

    /**
     * A full-screen dim, then the 90-slot grid. The grid constants must stay equal to those in
     * handleInventoryClick and dropInventoryItemAtCursor, or clicks land on the wrong slot.
     */
    private void renderInventoryOverlay() {
        GL30.glDisable(GL30.GL_DEPTH_TEST); GL30.glEnable(GL30.GL_BLEND); GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(hudProgram); GL30.glActiveTexture(GL30.GL_TEXTURE0); GL30.glBindVertexArray(hudVao);
        drawHudRect(-1f, -1f, 2f, 2f, 0.015f, 0.02f, 0.03f, 0.58f, false, null);
        float slotW = 0.052f, slotH = 0.170f, gapX = 0.008f, gapY = 0.035f;
        float totalW = 30 * slotW + 29 * gapX, x0 = -totalW / 2f, y0 = 0.29f;
        drawHudRect(x0 - 0.025f, y0 - 3 * (slotH + gapY) - 0.140f, totalW + 0.050f, 3 * slotH + 2 * gapY + 0.200f, 0.045f, 0.06f, 0.08f, 0.97f, false, null);
        for (int i = 0; i < inventory.length; i++) {
            int col = i % 30, row = i / 30;
            float x = x0 + col * (slotW + gapX), y = y0 - row * (slotH + gapY) - slotH;
            drawHudRect(x, y, slotW, slotH, 0.12f, 0.14f, 0.17f, 0.98f, false, null);
            if (inventory[i] != null && !inventory[i].isEmpty()) drawHudRect(x + 0.009f, y + 0.020f, slotW - 0.018f, slotH - 0.040f, 1f, 1f, 1f, 1f, true, inventory[i]);
        }
        drawHudRect(-0.260f, -0.455f, 0.520f, 0.055f, 1f, 1f, 1f, 1f, true, inventoryHelpTexture);
        GL30.glDisable(GL30.GL_BLEND); GL30.glEnable(GL30.GL_DEPTH_TEST);
    }



    /**
     * A 9 by 3 chest grid above a shorter copy of the 30 by 3 inventory grid; both layouts must
     * match handleStorageClick. If the open chest has no stored contents, an empty grid is drawn
     * without storing one.
     */
    private void renderStorageOverlay() {
        GL30.glDisable(GL30.GL_DEPTH_TEST); GL30.glEnable(GL30.GL_BLEND); GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(hudProgram); GL30.glActiveTexture(GL30.GL_TEXTURE0); GL30.glBindVertexArray(hudVao);
        drawHudRect(-1f, -1f, 2f, 2f, 0.015f, 0.02f, 0.03f, 0.68f, false, null);
        float chestW = 0.105f, chestH = 0.100f, chestGapX = 0.012f, chestGapY = 0.025f;
        float chestX0 = -0.5145f, chestY0 = 0.570f;
        drawHudRect(-0.56f, 0.19f, 1.12f, 0.49f, 0.045f, 0.06f, 0.08f, 0.97f, false, null);
        drawHudRect(-0.26f, 0.625f, 0.52f, 0.055f, 1f, 1f, 1f, 1f, true, storageTitleTexture);
        String[] contents = storageContainers.get(openStorage);
        if (contents == null) contents = new String[27];
        for (int i = 0; i < contents.length; i++) {
            int col = i % 9, row = i / 9;
            float x = chestX0 + col * (chestW + chestGapX), y = chestY0 - row * (chestH + chestGapY) - chestH;
            drawHudRect(x, y, chestW, chestH, 0.12f, 0.14f, 0.17f, 0.98f, false, null);
            drawStorageItem(contents[i], x, y, chestW, chestH);
        }
        float slotW = 0.052f, slotH = 0.095f, gapX = 0.008f, gapY = 0.018f, totalW = 30 * slotW + 29 * gapX, x0 = -totalW / 2f, y0 = 0.095f;
        drawHudRect(-0.92f, -0.31f, 1.84f, 0.49f, 0.045f, 0.06f, 0.08f, 0.97f, false, null);
        drawHudRect(-0.28f, 0.105f, 0.56f, 0.045f, 1f, 1f, 1f, 1f, true, storageInventoryTitleTexture);
        for (int i = 0; i < inventory.length; i++) {
            int col = i % 30, row = i / 30;
            float x = x0 + col * (slotW + gapX), y = y0 - row * (slotH + gapY) - slotH;
            drawHudRect(x, y, slotW, slotH, 0.12f, 0.14f, 0.17f, 0.98f, false, null);
            drawStorageItem(inventory[i], x, y, slotW, slotH);
        }
        drawHudRect(-0.34f, -0.55f, 0.68f, 0.05f, 1f, 1f, 1f, 1f, true, storageHelpTexture);
        GL30.glDisable(GL30.GL_BLEND); GL30.glEnable(GL30.GL_DEPTH_TEST);
    }

    /**
     * Draws the item's block texture inset to 64 by 68 percent of the slot; an empty slot draws
     * nothing.
     */
    private void drawStorageItem(String item, float x, float y, float width, float height) {
        if (item == null || item.isEmpty()) return;
        drawHudRect(x + width * 0.18f, y + height * 0.16f, width * 0.64f, height * 0.68f, 1f, 1f, 1f, 1f, true, item);
    }

    /**
     * Draws one loading frame with the stage text and the given progress, held between 0 and 1,
     * deleting the previous stage texture first. Swapping and polling here keeps the window
     * responsive during the slow startup steps between calls.
     */
    private void renderLoadingScreen(float progress, String stage) {
        if (loadingStageTexture != 0) { GL30.glDeleteTextures(loadingStageTexture); textTextures.remove(loadingStageTexture); }
        loadingStageTexture = createTextTexture(stage, 22);
        GL30.glViewport(0, 0, framebufferWidth, framebufferHeight);
        GL30.glClearColor(0.025f, 0.035f, 0.055f, 1f); GL30.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);
        GL30.glDisable(GL30.GL_DEPTH_TEST); GL30.glEnable(GL30.GL_BLEND); GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(hudProgram); GL30.glActiveTexture(GL30.GL_TEXTURE0); GL30.glBindVertexArray(hudVao);
        drawHudRect(-0.48f, -0.22f, 0.96f, 0.44f, 0.045f, 0.06f, 0.085f, 0.96f, false, null);
        drawHudRect(-0.36f, 0.08f, 0.72f, 0.14f, 1f, 1f, 1f, 1f, true, loadingTitleTexture);
        drawHudRect(-0.40f, -0.04f, 0.80f, 0.07f, 1f, 1f, 1f, 1f, true, loadingStageTexture);
        drawHudRect(-0.40f, -0.14f, 0.80f, 0.045f, 0.015f, 0.02f, 0.03f, 1f, false, null);
        drawHudRect(-0.395f, -0.132f, 0.79f * Math.max(0f, Math.min(1f, progress)), 0.029f, 0.18f, 0.70f, 0.94f, 1f, false, null);
        GL30.glDisable(GL30.GL_BLEND); GL30.glEnable(GL30.GL_DEPTH_TEST);
        GLFW.glfwSwapBuffers(window); GLFW.glfwPollEvents();
    }

    /**
     * Swaps the clicked inventory slot with the selected hotbar slot. An empty hotbar slot puts
     * null into the inventory, and an empty inventory slot puts an empty string into the hotbar.
     */
    private void handleInventoryClick(double pixelX, double pixelY) {
        float slotW = 0.052f, slotH = 0.170f, gapX = 0.008f, gapY = 0.035f;
        float totalW = 30 * slotW + 29 * gapX, x0 = -totalW / 2f, y0 = 0.29f;
        float x = cursorNdcX(pixelX), y = cursorNdcY(pixelY);
        for (int i = 0; i < inventory.length; i++) {
            int col = i % 30, row = i / 30;
            float left = x0 + col * (slotW + gapX), bottom = y0 - row * (slotH + gapY) - slotH;
            if (x < left || x > left + slotW || y < bottom || y > bottom + slotH) continue;
            String swap = inventory[i], held = hotbar[selectedHotbarSlot];
            inventory[i] = (held == null || held.isEmpty()) ? null : held;
            hotbar[selectedHotbarSlot] = swap == null ? "" : swap;
            return;
        }
    }

    /**
     * Chest slots are tested first, and a swap there rewrites the storage file at once. Otherwise
     * the inventory grid is tested, using the smaller layout from renderStorageOverlay.
     */
    private void handleStorageClick(double pixelX, double pixelY) {
        if (openStorage == null) return;
        float x = cursorNdcX(pixelX), y = cursorNdcY(pixelY);
        float chestW = 0.105f, chestH = 0.100f, chestGapX = 0.012f, chestGapY = 0.025f;
        float chestX0 = -0.5145f, chestY0 = 0.570f;
        String[] contents = storageContainers.computeIfAbsent(openStorage, ignored -> new String[27]);
        for (int i = 0; i < contents.length; i++) {
            int col = i % 9, row = i / 9;
            float left = chestX0 + col * (chestW + chestGapX), bottom = chestY0 - row * (chestH + chestGapY) - chestH;
            if (x < left || x > left + chestW || y < bottom || y > bottom + chestH) continue;
            String swap = contents[i], held = hotbar[selectedHotbarSlot];
            contents[i] = (held == null || held.isEmpty()) ? null : held;
            hotbar[selectedHotbarSlot] = swap == null ? "" : swap;
            saveStorageContainers(); return;
        }
        float slotW = 0.052f, slotH = 0.095f, gapX = 0.008f, gapY = 0.018f, totalW = 30 * slotW + 29 * gapX, x0 = -totalW / 2f, y0 = 0.095f;
        for (int i = 0; i < inventory.length; i++) {
            int col = i % 30, row = i / 30;
            float left = x0 + col * (slotW + gapX), bottom = y0 - row * (slotH + gapY) - slotH;
            if (x < left || x > left + slotW || y < bottom || y > bottom + slotH) continue;
            String swap = inventory[i], held = hotbar[selectedHotbarSlot];
            inventory[i] = (held == null || held.isEmpty()) ? null : held;
            hotbar[selectedHotbarSlot] = swap == null ? "" : swap;
            return;
        }
    }

    /**
     * The button rectangles here and in handlePauseClick are separate literals and must be kept
     * equal. The hover test uses the same cursor conversion as clicks do.
     */
    private void renderPauseOverlay() {
        GL30.glDisable(GL30.GL_DEPTH_TEST);
        GL30.glEnable(GL30.GL_BLEND);
        GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(hudProgram);
        GL30.glActiveTexture(GL30.GL_TEXTURE0);
        GL30.glBindVertexArray(hudVao);
        drawHudRect(-1f, -1f, 2f, 2f, 0.020f, 0.025f, 0.040f, 0.72f, false, null);
        drawHudRect(-0.44f, -0.94f, 0.88f, 1.88f, 0.055f, 0.075f, 0.100f, 0.98f, false, null);
        float mouseX = cursorNdcX(cursorX), mouseY = cursorNdcY(cursorY);
        if (!settingsOpen) {
            drawPauseText(pauseTitleTexture, -0.30f, 0.43f, 0.60f, 0.11f);
            drawPauseButton(-0.32f, 0.16f, 0.64f, 0.15f, pauseSettingsTexture, mouseX, mouseY);
            drawPauseButton(-0.32f, -0.07f, 0.64f, 0.15f, pauseSaveTexture, mouseX, mouseY);
            drawPauseButton(-0.32f, -0.30f, 0.64f, 0.15f, pauseLeaveTexture, mouseX, mouseY);
            drawPauseButton(-0.32f, -0.53f, 0.64f, 0.15f, pauseModeTexture, mouseX, mouseY);
            if (pauseMessageTexture != 0) drawPauseText(pauseMessageTexture, -0.38f, -0.72f, 0.76f, 0.07f);
        } else {
            drawPauseText(pauseSettingsTexture, -0.30f, 0.43f, 0.60f, 0.11f);
            drawPauseButton(-0.31f, 0.26f, 0.29f, 0.13f, pauseVideoTabTexture, mouseX, mouseY);
            drawPauseButton(0.02f, 0.26f, 0.29f, 0.13f, pauseAudioTabTexture, mouseX, mouseY);
            float[] rowY = {0.08f, -0.10f, -0.28f, -0.46f, -0.64f};
            for (int i = 0; i < 5; i++) if (settingsRowTextures[i] != 0) drawPauseButton(-0.37f, rowY[i], 0.74f, 0.14f, settingsRowTextures[i], mouseX, mouseY);
            if (!settingsNotice.isEmpty() && settingsNoticeTexture != 0) drawPauseText(settingsNoticeTexture, -0.43f, -0.71f, 0.86f, 0.070f);
            drawPauseButton(-0.31f, -0.84f, 0.62f, 0.13f, pauseBackTexture, mouseX, mouseY);
        }
        GL30.glDisable(GL30.GL_BLEND);
        GL30.glEnable(GL30.GL_DEPTH_TEST);
    }

    /**
     * Builds the fixed pause and settings labels once the HUD program and GL context exist. The
     * mode, sensitivity and settings labels have their own refresh methods because their text
     * changes.
     */
    private void createPauseTextTextures() {
        pauseTitleTexture = createTextTexture("PAUSED", 42);
        pauseSettingsTexture = createTextTexture("Settings", 34);
        pauseSaveTexture = createTextTexture("Save Multiplayer", 30);
        pauseLeaveTexture = createTextTexture("Leave Game", 30);
        refreshModeTexture();
        pauseBackTexture = createTextTexture("Back", 30);
        pauseVideoTabTexture = createTextTexture("Video", 25);
        pauseAudioTabTexture = createTextTexture("Audio", 25);
        pauseMinusTexture = createTextTexture("-", 36);
        pausePlusTexture = createTextTexture("+", 36);
        refreshSensitivityTexture();
        refreshSettingsTextures();
    }

    /**
     * Draws the text centred in white on a transparent 512 by 96 image. The font shrinks one point
     * at a time until the text fits within 488 by 84 or the size reaches 10. The image is uploaded
     * as an RGBA8 texture with linear filtering and clamped edges, and the id is recorded for
     * shutdown.
     */
    private int createTextTexture(String text, int fontSize) {
        final int width = 512, height = 96;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font font = new Font(Font.MONOSPACED, Font.BOLD, fontSize);
            graphics.setFont(font);
            graphics.setColor(Color.WHITE);
            FontMetrics metrics = graphics.getFontMetrics();
            while ((metrics.stringWidth(text) > width - 24 || metrics.getHeight() > height - 12) && font.getSize() > 10) {
                font = font.deriveFont(font.getSize() - 1f);
                graphics.setFont(font);
                metrics = graphics.getFontMetrics();
            }
            graphics.drawString(text, (width - metrics.stringWidth(text)) / 2, (height - metrics.getHeight()) / 2 + metrics.getAscent());
        } finally { graphics.dispose(); }
        ByteBuffer pixels = AssetManager.rgbaBottomUp(image);
        int texture = GL30.glGenTextures();
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, texture);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixels);
        textTextures.add(texture);
        return texture;
    }

    /**
     * Replaces the sensitivity label, formatted with Locale.ROOT so the decimal point is the same
     * in every locale.
     */
    private void refreshSensitivityTexture() {
        if (pauseSensitivityTexture != 0) { GL30.glDeleteTextures(pauseSensitivityTexture); textTextures.remove(pauseSensitivityTexture); }
        pauseSensitivityTexture = createTextTexture(String.format(Locale.ROOT, "Mouse sensitivity: %.2f", mouseSensitivity), 26);
    }

    /**
     * A row with an empty label gets texture 0, which renderPauseOverlay skips. Old textures are
     * deleted and removed from textTextures before replacement.
     */
    private void refreshSettingsTextures() {
        for (int i = 0; i < settingsRowTextures.length; i++) {
            if (settingsRowTextures[i] != 0) { GL30.glDeleteTextures(settingsRowTextures[i]); textTextures.remove(settingsRowTextures[i]); }
            String label = i < settingsLabels().length ? settingsLabels()[i] : "";
            settingsRowTextures[i] = label.isEmpty() ? 0 : createTextTexture(label, 28);
        }
        if (settingsNoticeTexture != 0) { GL30.glDeleteTextures(settingsNoticeTexture); textTextures.remove(settingsNoticeTexture); }
        settingsNoticeTexture = settingsNotice.isEmpty() ? 0 : createTextTexture(settingsNotice, 15);
    }

    /**
     * Page 1 has two labels and three empty rows; page 0 has five labels. graphicsMode indexes six
     * names, so it must stay between 0 and 5.
     */
    private String[] settingsLabels() {
        if (settingsPage == 1) return new String[] {"Sound Volume: " + Math.round(soundVolume * 100f) + "%", String.format(Locale.ROOT, "Mouse Sensitivity: %.2f", mouseSensitivity), "", "", ""};
        return new String[] {"Graphics API: OpenGL", "Render Distance: " + renderDistance + " blocks", "Max FPS: " + (maxFps == 0 ? "Unlimited" : maxFps), "Graphics Mode: " + new String[] {"Poor", "Low", "Mid-Low", "Medium", "Mid-Medium", "High"}[graphicsMode], "VSync: " + (vsync ? "On" : "Off")};
    }

    /**
     * Lightens the button while the cursor is over it and draws its label inset.
     */
    private void drawPauseButton(float x, float y, float width, float height, int labelTexture, float mouseX, float mouseY) {
        boolean hovered = contains(x, y, width, height, mouseX, mouseY);
        drawHudRect(x, y, width, height, hovered ? 0.24f : 0.13f, hovered ? 0.39f : 0.19f, hovered ? 0.52f : 0.27f, 1f, false, null);
        drawPauseText(labelTexture, x + 0.025f, y + height * 0.10f, width - 0.05f, height * 0.80f);
    }


    /**
     * Texture 0 means no label, so nothing is drawn.
     */
    private void drawPauseText(int texture, float x, float y, float width, float height) {
        if (texture != 0) drawHudRectInternal(x, y, width, height, 1f, 1f, 1f, 1f, true, texture);
    }

    /**
     * In settings, each row cycles one value. Volume rises by 0.1 and wraps to 0 once it is at
     * 0.99 or more (0.8, 0.9, 1.0, 0). Sensitivity rises by 0.02 up to 0.50, then wraps to 0.02.
     * Render distance rises by 16 and wraps to 16 once at 64. Max FPS cycles 30, 60, 120, 240,
     * unlimited, and any other value goes to 30. Graphics mode also sets the render distance from
     * its table. After any click, even one outside the buttons, volume, saved settings and labels
     * are refreshed.
     */
    private void handlePauseClick(double mousePixelX, double mousePixelY) {
        float x = cursorNdcX(mousePixelX);
        float y = cursorNdcY(mousePixelY);
        if (settingsOpen) {
            if (contains(-0.31f, 0.26f, 0.29f, 0.13f, x, y)) { settingsPage = 0; settingsNotice = ""; }
            else if (contains(0.02f, 0.26f, 0.29f, 0.13f, x, y)) { settingsPage = 1; settingsNotice = ""; }
            else if (contains(-0.37f, 0.08f, 0.74f, 0.14f, x, y)) { if (settingsPage == 1) soundVolume = soundVolume >= 0.99f ? 0f : Math.min(1f, soundVolume + 0.10f); else settingsNotice = "OpenGL is active."; }
            else if (contains(-0.37f, -0.10f, 0.74f, 0.14f, x, y)) { if (settingsPage == 1) mouseSensitivity = mouseSensitivity >= 0.50f ? 0.02f : Math.min(0.50f, mouseSensitivity + 0.02f); else renderDistance = renderDistance >= 64 ? 16 : renderDistance + 16; }
            else if (settingsPage == 0 && contains(-0.37f, -0.28f, 0.74f, 0.14f, x, y)) maxFps = switch (maxFps) { case 30 -> 60; case 60 -> 120; case 120 -> 240; case 240 -> 0; default -> 30; };
            else if (settingsPage == 0 && contains(-0.37f, -0.46f, 0.74f, 0.14f, x, y)) { graphicsMode = (graphicsMode + 1) % 6; renderDistance = new int[] {16,20,24,32,40,48}[graphicsMode]; }
            else if (settingsPage == 0 && contains(-0.37f, -0.64f, 0.74f, 0.14f, x, y)) { vsync = !vsync; GLFW.glfwSwapInterval(vsync ? 1 : 0); }
            else if (contains(-0.31f, -0.84f, 0.62f, 0.13f, x, y)) settingsOpen = false;
            audio.setVolume(soundVolume);
            saveGameSettings();
            refreshSensitivityTexture();
            refreshSettingsTextures();
            return;
        }
        // Main pause menu: settings, save, quit and game mode. Quit sets the close flag, so the
        // loop ends after the current frame.
        if (contains(-0.32f, 0.16f, 0.64f, 0.15f, x, y)) { settingsOpen = true; settingsPage = 0; settingsNotice = ""; refreshSettingsTextures(); }
        else if (contains(-0.32f, -0.07f, 0.64f, 0.15f, x, y)) saveWorld();
        else if (contains(-0.32f, -0.30f, 0.64f, 0.15f, x, y)) GLFW.glfwSetWindowShouldClose(window, true);
        else if (contains(-0.32f, -0.53f, 0.64f, 0.15f, x, y)) setCreativeMode(!creativeMode);
    }

    /**
     * Switching in either direction refills health, hunger and stamina. Entering creative stops
     * vertical motion, so flight starts at rest.
     */
    private void setCreativeMode(boolean enabled) {
        creativeMode = enabled;
        health = hunger = 20f; stamina = 100f; starvationTimer = 0f;
        if (enabled) { velocityY = 0f; onGround = false; }
        refreshModeTexture();
    }

    private void refreshModeTexture() {
        if (pauseModeTexture != 0) { GL30.glDeleteTextures(pauseModeTexture); textTextures.remove(pauseModeTexture); }
        pauseModeTexture = createTextTexture("Game Mode: " + (creativeMode ? "Creative (M)" : "Survival (M)"), 26);
    }

    /**
     * Writes the player's position and view angles and every loaded block as hand-built JSON to
     * saves/world.json, and reports the result on the pause screen. Blocks of unloaded chunks are
     * not in blocks, so they are not written.
     */
    private void saveWorld() {
        try {
            Path saveFile = GamePaths.path("saves", "world.json"); Files.createDirectories(saveFile.getParent());
            StringBuilder json = new StringBuilder();
            json.append("{\n  \"player\": {\"x\": ").append(playerX).append(", \"y\": ").append(playerY)
                .append(", \"z\": ").append(playerZ).append(", \"yaw\": ").append(yaw).append(", \"pitch\": ").append(pitch).append("},\n");
            json.append("  \"blocks\": [\n");
            int index = 0;
            for (Block block : blocks) {
                if (index++ > 0) json.append(",\n");
                json.append("    {\"x\": ").append(block.x).append(", \"y\": ").append(block.y)
                    .append(", \"z\": ").append(block.z).append(", \"type\": \"").append(block.type).append("\"}");
            }
            json.append("\n  ]\n}\n");
            Files.writeString(saveFile, json, StandardCharsets.UTF_8);
            setPauseMessage("World saved on this PC");
        } catch (Exception error) { setPauseMessage("Could not save: " + error.getMessage()); }
    }

    /**
     * Replaces the message texture shown under the pause buttons.
     */
    private void setPauseMessage(String message) {
        if (pauseMessageTexture != 0) { GL30.glDeleteTextures(pauseMessageTexture); textTextures.remove(pauseMessageTexture); }
        pauseMessageTexture = createTextTexture(message, 20);
    }

    /**
     * Converts pixels to normalised device coordinates: x 0 maps to -1 and the full width to +1,
     * so with a width of 1280, x 640 gives 0. Y is flipped because pixel rows grow downward.
     */
    private float cursorNdcX(double pixelX) { return (float) ((pixelX / Math.max(framebufferWidth, 1)) * 2.0 - 1.0); }
    private float cursorNdcY(double pixelY) { return (float) (1.0 - (pixelY / Math.max(framebufferHeight, 1)) * 2.0); }
    /**
     * Points on the edges count as inside.
     */
    private static boolean contains(float x, float y, float width, float height, float pointX, float pointY) { return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height; }

    /**
     * Reuses one texture id for each refresh. It is not in textTextures and is deleted
     * separately at shutdown.
     */
    private void updateDebugTexture() {
        int width = 520, height = 154;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setColor(new Color(5, 8, 12, 205));
            graphics.fillRoundRect(0, 0, width, height, 12, 12);
            graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 17));
            graphics.setColor(new Color(235, 245, 255));
            graphics.drawString("ELDAVIO " + GAME_VERSION + "  |  FPS: " + displayedFps, 12, 24);
            graphics.drawString(String.format(Locale.ROOT, "XYZ: %.1f  %.1f  %.1f", playerX, playerY, playerZ), 12, 47);
            graphics.drawString("API: OpenGL " + shortDebugString(GL30.glGetString(GL30.GL_VERSION), 34), 12, 70);
            graphics.drawString("GPU: " + shortDebugString(GL30.glGetString(GL30.GL_RENDERER), 48), 12, 93);
            graphics.drawString("VENDOR: " + shortDebugString(GL30.glGetString(GL30.GL_VENDOR), 46), 12, 116);
            graphics.drawString("GAME: " + (creativeMode ? "CREATIVE" : "SURVIVAL") + "  |  " + (inVehicle ? String.format(Locale.ROOT, "DRIVING: %.0f km/h", Math.abs(carSpeed) * 3.6f) : "ON FOOT"), 12, 139);
        } finally { graphics.dispose(); }
        ByteBuffer pixels = AssetManager.rgbaBottomUp(image);
        if (debugTexture == 0) debugTexture = GL30.glGenTextures();
        GL30.glActiveTexture(GL30.GL_TEXTURE0);
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, debugTexture);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixels);
    }

    /**
     * Cuts long strings to maxLength, counting the ellipsis: a 40-character string with a limit of
     * 34 becomes its first 31 characters plus "...". A null value becomes Unknown.
     */
    private static String shortDebugString(String value, int maxLength) {
        if (value == null) return "Unknown";
        return value.length() <= maxLength ? value : value.substring(0, maxLength - 3) + "...";
    }

    /**
     * Draws the debug texture in the top-left corner of the screen.
     */
    private void renderDebugOverlay() {
        GL30.glDisable(GL30.GL_DEPTH_TEST); GL30.glEnable(GL30.GL_BLEND); GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(hudProgram); GL30.glActiveTexture(GL30.GL_TEXTURE0); GL30.glBindVertexArray(hudVao);
        drawHudRectInternal(-0.985f, 0.49f, 0.970f, 0.480f, 1f, 1f, 1f, 1f, true, debugTexture);
        GL30.glDisable(GL30.GL_BLEND); GL30.glEnable(GL30.GL_DEPTH_TEST);
    }

    /**
     * Dark bars first, then thinner white bars on top, giving an outlined plus sign at the centre
     * of the screen.
     */
    private void renderCrosshair() {
        GL30.glDisable(GL30.GL_DEPTH_TEST); GL30.glUseProgram(hudProgram); GL30.glActiveTexture(GL30.GL_TEXTURE0); GL30.glBindVertexArray(hudVao);
        drawHudRect(-0.018f, -0.004f, 0.036f, 0.008f, 0.02f, 0.02f, 0.02f, 0.90f, false, null);
        drawHudRect(-0.004f, -0.035f, 0.008f, 0.070f, 0.02f, 0.02f, 0.02f, 0.90f, false, null);
        drawHudRect(-0.013f, -0.0025f, 0.026f, 0.005f, 1f, 1f, 1f, 1f, false, null);
        drawHudRect(-0.0025f, -0.027f, 0.005f, 0.054f, 1f, 1f, 1f, 1f, false, null);
        GL30.glEnable(GL30.GL_DEPTH_TEST);
    }

    /**
     * Each item is drawn as a cube at 0.28 scale with the world shader, using the matrices and
     * lighting already set for the frame.
     */
    private void renderDroppedItems(int modelLocation, int blockTypeLocation) {
        GL30.glActiveTexture(GL30.GL_TEXTURE0);
        for (DroppedItem item : droppedItems) {
            GL30.glBindTexture(GL30.GL_TEXTURE_2D, assets.texture(blockRegistry.texture(item.type)));
            GL30.glUniform1i(blockTypeLocation, blockRegistry.shaderType(item.type));
            setMatrix(modelLocation, blockModel(item.x, item.y, item.z, 0.28f));
            GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 36);
        }
    }
    /**
     * On foot, the car is skipped when it is more than 55 blocks away horizontally. Parts use
     * car-local coordinates, with y measured from the car's floor. The body, 1.45 by 0.48 by 2.55
     * and centred 0.48 up, spans y 0.24 to 0.72 above carY.
     */
    private void renderVehicle(int modelLocation, int blockTypeLocation) {
        float dx = carX - playerX, dz = carZ - playerZ;
        if (!inVehicle && dx * dx + dz * dz > 55f * 55f) return;

        drawVehiclePart(modelLocation, blockTypeLocation, BlockType.CAR_BODY,   0.00f, 0.48f,  0.00f, 1.45f, 0.48f, 2.55f);
        drawVehiclePart(modelLocation, blockTypeLocation, BlockType.CAR_BODY,   0.00f, 0.70f, -0.86f, 1.30f, 0.28f, 0.78f);
        drawVehiclePart(modelLocation, blockTypeLocation, BlockType.CAR_GLASS,  0.00f, 0.98f,  0.18f, 1.02f, 0.48f, 1.20f);
        drawVehiclePart(modelLocation, blockTypeLocation, BlockType.CAR_GLASS,  0.00f, 0.58f, -1.30f, 1.12f, 0.16f, 0.12f);
        // Four tyres: two sides at x ±0.80 times two axles.
        for (float side : new float[] {-0.80f, 0.80f}) for (float axle : new float[] {-0.82f, 0.88f}) {
            drawVehiclePart(modelLocation, blockTypeLocation, BlockType.TIRE, side, 0.24f, axle, 0.38f, 0.44f, 0.48f);
        }
    }

    private void drawVehiclePart(int modelLocation, int blockTypeLocation, String type,
                                 float localX, float localY, float localZ,
                                 float scaleX, float scaleY, float scaleZ) {
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, assets.texture(blockRegistry.texture(type)));
        GL30.glUniform1i(blockTypeLocation, blockRegistry.shaderType(type));
        setMatrix(modelLocation, vehiclePartModel(localX, localY, localZ, scaleX, scaleY, scaleZ));
        GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 36);
    }

    /**
     * Builds a column-major model matrix: a rotation about Y by carYaw + 90 degrees with a
     * separate scale per axis, then the translation. The cube's unit size times each scale gives
     * the part's full size.
     */
    private float[] vehiclePartModel(float localX, float localY, float localZ,
                                     float scaleX, float scaleY, float scaleZ) {
        float angle = (float) Math.toRadians(carYaw + 90.0f);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float[] model = identity();
        model[0] = cos * scaleX; model[2] = -sin * scaleX;
        model[5] = scaleY;
        model[8] = sin * scaleZ; model[10] = cos * scaleZ;
        // The local offset is rotated by the car's heading and placed on the car's floor position.
        model[12] = carX + cos * localX + sin * localZ;
        model[13] = carY + localY;
        model[14] = carZ - sin * localX + cos * localZ;
        return model;
    }

    /**
     * Normalises the sun direction and places the sun 38 blocks from the eye along it, with the
     * moon 38 blocks the opposite way. Both are centred on the player, so they stay well inside
     * the 100-block far plane as the player moves.
     */
    private void renderCelestialBodies(int modelLocation, int blockTypeLocation, float sunX, float sunY) {
        float sunZ = -0.35f;
        float sunLength = (float) Math.sqrt(sunX * sunX + sunY * sunY + sunZ * sunZ);
        sunX /= sunLength; sunY /= sunLength; sunZ /= sunLength;
        drawSkyBody(modelLocation, blockTypeLocation, BlockType.SUN, playerX + sunX * 38f, playerY + sunY * 38f, playerZ + sunZ * 38f, 2.4f);
        drawSkyBody(modelLocation, blockTypeLocation, BlockType.MOON, playerX - sunX * 38f, playerY - sunY * 38f, playerZ - sunZ * 38f, 1.8f);
    }

    /**
     * Stars are drawn only when daylight is 0.20 or lower. They sit 70 blocks from the eye, inside
     * the far plane, and use shader type 8, which the fragment shader lights at 1.25 with no fog.
     */
    private void renderNightStars(int modelLocation, int blockTypeLocation, float daylight) {
        if (daylight > 0.20f || starTexture == 0) return;
        GL30.glUniform1i(blockTypeLocation, 8);
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, starTexture);
        for (float[] angle : starAngles) {
            double azimuth = Math.toRadians(angle[0]);
            double elevation = Math.toRadians(angle[1]);
            float radius = 70.0f;
            float x = playerX + (float) (Math.cos(azimuth) * Math.cos(elevation) * radius);
            float y = playerY + (float) (Math.sin(elevation) * radius);
            float z = playerZ + (float) (Math.sin(azimuth) * Math.cos(elevation) * radius);
            setMatrix(modelLocation, blockModel(x, y, z, 0.075f));
            GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 36);
        }
    }

    /**
     * A 1 by 1 texture of one colour with nearest filtering, so the whole cube face shows exactly
     * that colour.
     */
    private int createSolidTexture(int red, int green, int blue, int alpha) {
        ByteBuffer pixel = BufferUtils.createByteBuffer(4).put((byte) red).put((byte) green).put((byte) blue).put((byte) alpha).flip();
        int texture = GL30.glGenTextures();
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, texture);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, 1, 1, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixel);
        return texture;
    }

    private void drawSkyBody(int modelLocation, int blockTypeLocation, String type,
                             float x, float y, float z, float scale) {
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, assets.texture(blockRegistry.texture(type)));
        GL30.glUniform1i(blockTypeLocation, blockRegistry.shaderType(type));
        setMatrix(modelLocation, blockModel(x, y, z, scale));
        GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 36);
    }

    /**
     * Looks up the block type's texture only when useTexture is set, so a null type with no
     * texture never reaches the lookup.
     */
    private void drawHudRect(float x, float y, float width, float height, float red, float green, float blue, float alpha, boolean useTexture, String blockType) {
        int textureId = useTexture ? assets.texture(blockRegistry.texture(blockType)) : 0;
        drawHudRectInternal(x, y, width, height, red, green, blue, alpha, useTexture, textureId);
    }

    private void drawHudRect(float x, float y, float width, float height, float red, float green, float blue, float alpha, boolean useTexture, int textureId) {
        drawHudRectInternal(x, y, width, height, red, green, blue, alpha, useTexture, textureId);
    }

    /**
     * Draws two triangles covering the rectangle in normalised device coordinates, with UVs from 0
     * to 1. The vertices are uploaded and the uniform locations looked up on every call. Only the
     * texture bind depends on useTexture; the draw always runs. Callers must have hudProgram in
     * use and hudVao bound.
     */
    private void drawHudRectInternal(float x, float y, float width, float height, float red, float green, float blue, float alpha, boolean useTexture, int textureId) {
        float left = x, right = x + width, bottom = y, top = y + height;
        float[] vertices = {left,bottom,0f,0f, right,bottom,1f,0f, right,top,1f,1f, left,bottom,0f,0f, right,top,1f,1f, left,top,0f,1f};
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, hudVbo); GL30.glBufferData(GL30.GL_ARRAY_BUFFER, vertices, GL30.GL_DYNAMIC_DRAW);
        GL30.glUniform4f(GL30.glGetUniformLocation(hudProgram, "tint"), red, green, blue, alpha);
        GL30.glUniform1i(GL30.glGetUniformLocation(hudProgram, "useTexture"), useTexture ? 1 : 0);
        if (useTexture) GL30.glBindTexture(GL30.GL_TEXTURE_2D, textureId); GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 6);
    }

    /**
     * Positions pass straight through as clip coordinates. The fragment colour is either the tint
     * alone or the texture times the tint. The sampler is set to unit 0 once, after linking.
     */
    private int createHudProgram() {
        String vertexSource = "#version 330 core\nlayout (location = 0) in vec2 position;\nlayout (location = 1) in vec2 textureCoordinates;\nout vec2 uv;\nvoid main() {\n    gl_Position = vec4(position, 0.0, 1.0);\n    uv = textureCoordinates;\n}\n";
        String fragmentSource = "#version 330 core\nin vec2 uv;\nout vec4 color;\nuniform sampler2D imageTexture;\nuniform vec4 tint;\nuniform int useTexture;\nvoid main() {\n    color = useTexture == 1 ? texture(imageTexture, uv) * tint : tint;\n}\n";
        int vertexShader = compileShader(GL30.GL_VERTEX_SHADER, vertexSource), fragmentShader = compileShader(GL30.GL_FRAGMENT_SHADER, fragmentSource), program = GL30.glCreateProgram();
        GL30.glAttachShader(program, vertexShader); GL30.glAttachShader(program, fragmentShader); GL30.glLinkProgram(program);
        if (GL30.glGetProgrami(program, GL30.GL_LINK_STATUS) == GL30.GL_FALSE) throw new IllegalStateException("HUD shader link failed: " + GL30.glGetProgramInfoLog(program));
        GL30.glDeleteShader(vertexShader); GL30.glDeleteShader(fragmentShader); GL30.glUseProgram(program); GL30.glUniform1i(GL30.glGetUniformLocation(program, "imageTexture"), 0); GL30.glUseProgram(0); return program;
    }

    /**
     * World shader. Grass sides read the dirt texture. Light is 0.24 plus daylight times (0.30 +
     * 0.65 × diffuse), so a face turned straight at the sun in full daylight gets 1.19 and
     * ordinary blocks at night get 0.24. Types 7 to 9 get fixed light. Fog is 1 - exp(-0.018 ×
     * distance), about 0.59 at 50 blocks, and types 8 and above skip it. blockTexture uses unit 0
     * and dirtTexture unit 1.
     */
    private int createShaderProgram() {
        String vertexSource = "#version 330 core\nlayout (location = 0) in vec3 position;\nlayout (location = 1) in vec2 textureCoordinates;\nlayout (location = 2) in float topFace;\nlayout (location = 3) in vec3 normal;\nuniform mat4 model;\nuniform mat4 view;\nuniform mat4 projection;\nout vec2 uv;\nout vec3 viewPosition;\nflat out vec3 surfaceNormal;\nflat out float faceLayer;\nvoid main() {\n    vec4 worldPosition = model * vec4(position, 1.0);\n    vec4 cameraPosition = view * worldPosition;\n    gl_Position = projection * cameraPosition;\n    uv = textureCoordinates;\n    faceLayer = topFace;\n    surfaceNormal = mat3(model) * normal;\n    viewPosition = cameraPosition.xyz;\n}\n";
        String fragmentSource = "#version 330 core\nin vec2 uv;\nin vec3 viewPosition;\nflat in vec3 surfaceNormal;\nflat in float faceLayer;\nout vec4 color;\nuniform sampler2D blockTexture;\nuniform sampler2D dirtTexture;\nuniform int blockType;\nuniform float daylight;\nuniform vec3 fogColor;\nuniform vec3 sunDirection;\nvoid main() {\n    vec4 texel = blockType == 0 && faceLayer < 0.5\n        ? texture(dirtTexture, uv)\n        : texture(blockTexture, uv);\n    float diffuse = max(dot(normalize(surfaceNormal), normalize(sunDirection)), 0.0);\n    float lightLevel = 0.24 + daylight * (0.30 + 0.65 * diffuse);\n    if (blockType == 7) lightLevel = 0.95;\n    if (blockType == 8) lightLevel = 1.25;\n    if (blockType == 9) lightLevel = 0.65;\n    vec3 litColor = texel.rgb * lightLevel;\n    float fog = 1.0 - exp(-length(viewPosition) * 0.018);\n    if (blockType >= 8) fog = 0.0;\n    color = vec4(mix(litColor, fogColor, clamp(fog, 0.0, 1.0)), texel.a);\n}\n";
        int vertexShader = compileShader(GL30.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GL30.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL30.glCreateProgram();
        GL30.glAttachShader(program, vertexShader); GL30.glAttachShader(program, fragmentShader); GL30.glLinkProgram(program);
        if (GL30.glGetProgrami(program, GL30.GL_LINK_STATUS) == GL30.GL_FALSE) throw new IllegalStateException("Shader link failed: " + GL30.glGetProgramInfoLog(program));
        GL30.glDeleteShader(vertexShader); GL30.glDeleteShader(fragmentShader);
        GL30.glUseProgram(program); GL30.glUniform1i(GL30.glGetUniformLocation(program, "blockTexture"), 0); GL30.glUniform1i(GL30.glGetUniformLocation(program, "dirtTexture"), 1); GL30.glUseProgram(0);
        return program;
    }

    /**
     * Throws with the driver's log if compiling fails, so a bad shader stops startup instead of
     * drawing nothing.
     */
    private int compileShader(int type, String source) {
        int shader = GL30.glCreateShader(type);
        GL30.glShaderSource(shader, source);
        GL30.glCompileShader(shader);
        if (GL30.glGetShaderi(shader, GL30.GL_COMPILE_STATUS) == GL30.GL_FALSE) {
            throw new IllegalStateException("Shader compile failed: " + GL30.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Uploads 16 floats in column-major order, hence transpose is false.
     */
    private static void setMatrix(int location, float[] values) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = stack.mallocFloat(16).put(values).flip();
            GL30.glUniformMatrix4fv(location, false, buffer);
        }
    }

    private static float[] blockModel(float x, float y, float z) { return blockModel(x, y, z, 1f); }

    /**
     * Uniform scale plus a translation. At scale 1, a block at (x, y, z) spans from x - 0.5 to x +
     * 0.5 on each axis.
     */
    private static float[] blockModel(float x, float y, float z, float scale) {
        float[] model = identity();
        model[0] = scale; model[5] = scale; model[10] = scale;
        model[12] = x; model[13] = y; model[14] = z;
        return model;
    }

    /**
     * Look-at view matrix. The side vector is forward crossed with world up, (-fz, 0, fx),
     * normalised, and up is side crossed with forward. Yaw -90 and pitch 0 give forward (0, 0,
     * -1), side (1, 0, 0) and up (0, 1, 0). In the car, the camera sits 6 blocks behind and 3.1
     * above the car's floor, aimed at a point 0.65 above it.
     */
    private float[] makeViewMatrix() {
        float[] direction = lookDirection();
        float fx = direction[0], fy = direction[1], fz = direction[2];
        float cameraX = playerX, cameraY = playerY, cameraZ = playerZ;
        if (inVehicle) {
            float yawRadians = (float) Math.toRadians(carYaw);
            float forwardX = (float) Math.cos(yawRadians), forwardZ = (float) Math.sin(yawRadians);
            cameraX = carX - forwardX * 6.0f; cameraY = carY + 3.10f; cameraZ = carZ - forwardZ * 6.0f;
            fx = carX - cameraX; fy = carY + 0.65f - cameraY; fz = carZ - cameraZ;
            float directionLength = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            fx /= directionLength; fy /= directionLength; fz /= directionLength;
        }
        float sx = -fz, sy = 0f, sz = fx;
        float sideLength = (float) Math.sqrt(sx * sx + sz * sz);
        sx /= sideLength; sz /= sideLength;
        float ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
        float[] view = identity();
        view[0] = sx; view[4] = sy; view[8] = sz;
        view[1] = ux; view[5] = uy; view[9] = uz;
        view[2] = -fx; view[6] = -fy; view[10] = -fz;
        view[12] = -(sx * cameraX + sy * cameraY + sz * cameraZ);
        view[13] = -(ux * cameraX + uy * cameraY + uz * cameraZ);
        view[14] = fx * cameraX + fy * cameraY + fz * cameraZ;
        return view;
    }

    /**
     * Column-major 4 by 4 identity; each model matrix starts from a fresh copy.
     */
    private static float[] identity() {
        return new float[] {
            1f,0f,0f,0f,
            0f,1f,0f,0f,
            0f,0f,1f,0f,
            0f,0f,0f,1f
        };
    }

    /**
     * Standard OpenGL perspective matrix. Depth between near and far maps to -1 to 1, and
     * matrix[11] = -1 copies -z into w for the perspective divide. At 70 degrees, f = 1 / tan 35°
     * ≈ 1.43.
     */
    private static float[] perspective(float fov, float aspect, float near, float far) {
        float f = 1.0f / (float) Math.tan(fov / 2.0f);
        float[] matrix = new float[16];
        matrix[0] = f / aspect;
        matrix[5] = f;
        matrix[10] = (far + near) / (near - far);
        matrix[11] = -1.0f;
        matrix[14] = (2.0f * far * near) / (near - far);
        return matrix;
    }
}

/*
 * End-to-end tests that start the real game under a temporary home folder, play it through Robot
 * key presses and clicks, then check MainFrame's private state and the files it writes. Each test
 * gets its own game directory from @BeforeEach, so settings, logs and saves never carry over
 * between tests. Most tests run inside one Game.Play, and a few start a second game or read files
 * afterwards to check what persists.
 */
package eldavio;

import static eldavio.Game.await;
import static eldavio.Game.click;
import static eldavio.Game.flag;
import static eldavio.Game.get;
import static eldavio.Game.hold;
import static eldavio.Game.key;
import static eldavio.Game.number;
import static eldavio.Game.pause;
import static eldavio.Game.press;
import static eldavio.Game.robot;
import static eldavio.Game.set;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs a player does through keys, clicks and what is drawn, each in the running game.
 */
class GameTest {
    @TempDir Path folder;
    /**
     * The .eldavio folder inside the temp dir, where the game writes during this test.
     */
    Path root;

    @BeforeEach void home() {
        root = Game.home(folder);
    }

    // The pause menu's buttons and the settings rows, centres in HUD coordinates.
    static final float SETTINGS = 0.235f, SAVE = 0.005f, LEAVE = -0.225f, GAME_MODE = -0.455f;
    /**
     * Settings rows top to bottom, 0.18 apart.
     */
    static final float[] ROWS = {0.15f, -0.03f, -0.21f, -0.39f, -0.57f};

    @Test void startLogsAndLeaveGameEndsTheGame() throws Exception {
        // Esc then Leave Game, again until the game has ended.
        Thread player = new Thread(() -> {
            try {
                // Repeats until the game ends; the loop only stops when pause throws its
                // AssertionError after the interrupt below.
                while (true) {
                    key(KeyEvent.VK_ESCAPE);
                    click(0f, LEAVE);
                    pause(1000);
                }
            } catch (AssertionError interrupted) {
                // The game ended.
            }
        });
        player.start();
        try {
            // main runs the whole game on this thread and returns after Leave Game has ended it.
            MainFrame.main(new String[0]);
        } finally {
            player.interrupt();
            player.join();
        }
        String log = Files.readString(root.resolve("logs/latest.log"));
        assertTrue(log.contains("Starting EldaVio...\n"), log);
        assertTrue(log.contains("Game directory: " + root), log);
        // The icon must have been found, so its missing-file line never appears.
        assertFalse(log.contains("Missing /assets/eldavio/icon.png"), log);
        assertTrue(Files.exists(root.resolve("settings.json")));
    }

    @Test void walkAndLook() throws Exception {
        try (Game.Play play = new Game.Play()) {
            // A second of W must bring z below 3.5, towards -Z.
            hold(KeyEvent.VK_W, 1000);
            assertTrue(number(play.game, "playerZ") < 3.5f, "walked towards -Z");
            // The eye stays at 5.2, so walking neither sank nor climbed.
            assertEquals(5.2f, number(play.game, "playerY"), 0.01f, "on the flat ground");
            // Two moves 100 pixels apart give a change of position for the view to turn by.
            robot().mouseMove(700, 360);
            pause(300);
            robot().mouseMove(800, 360);
            await(() -> number(play.game, "yaw") != -90f, "the mouse to turn the view");
        }
    }

    @Test void sprintDrainsStaminaAndHungerUnderTheStatusHud() throws Exception {
        try (Game.Play play = new Game.Play()) {
            // Shift held around the W hold makes the walk a sprint.
            robot().keyPress(KeyEvent.VK_SHIFT);
            hold(KeyEvent.VK_W, 1000);
            robot().keyRelease(KeyEvent.VK_SHIFT);
            assertTrue(number(play.game, "stamina") < 100f);
            assertTrue(number(play.game, "hunger") < 20f);
            AssetManager assets = (AssetManager) get(play.game, "assets");
            // The HUD icons must be the very textures AssetManager loaded for these keys.
            assertEquals(assets.texture("heart_hud"), get(play.game, "heartTexture"));
            assertEquals(assets.texture("hunger_hud"), get(play.game, "hungerTexture"));
            assertNotEquals(0, get(play.game, "staminaLabelTexture"));
        }
    }

    @Test void creativeModeFliesAndRefillsStats() throws Exception {
        try (Game.Play play = new Game.Play()) {
            Object label = get(play.game, "pauseModeTexture");
            set(play.game, "health", 5f);
            // M switches to creative, and the health set to 5 above must come back to 20.
            key(KeyEvent.VK_M);
            await(() -> flag(play.game, "creativeMode"), "creative mode");
            assertEquals(20f, number(play.game, "health"));
            // The pause menu's mode label is redrawn, so its texture name changes.
            assertNotEquals(label, get(play.game, "pauseModeTexture"));
            float y = number(play.game, "playerY");
            // Holding Space for 0.6 s must lift the player more than half a block.
            hold(KeyEvent.VK_SPACE, 600);
            assertTrue(number(play.game, "playerY") > y + 0.5f);
        }
    }

    @Test void hotbarKeysWheelAndMiddleClick() throws Exception {
        try (Game.Play play = new Game.Play()) {
            key(KeyEvent.VK_3);
            // Key 3 selects index 2, as slots count from zero.
            await(() -> get(play.game, "selectedHotbarSlot").equals(2), "slot 3");
            // One wheel notch moves the selection to the next slot.
            robot().mouseWheel(1);
            await(() -> get(play.game, "selectedHotbarSlot").equals(3), "the next slot");
            set(play.game, "pitch", -45f);
            // The middle button with pitch -45 targets grass underfoot and must select the hotbar
            // slot holding it, slot 0.
            press(InputEvent.BUTTON2_DOWN_MASK, 400);
            await(() -> get(play.game, "selectedHotbarSlot").equals(0), "the slot of grass, looked at");
        }
    }

    @Test void inventorySwapsAndThrowsOut() throws Exception {
        try (Game.Play play = new Game.Play()) {
            String[] hotbar = (String[]) get(play.game, "hotbar"), inventory = (String[]) get(play.game, "inventory");
            assertEquals(90, inventory.length);
            key(KeyEvent.VK_3);
            key(KeyEvent.VK_E);
            await(() -> flag(play.game, "inventoryOpen"), "the inventory");
            // Clicking the first inventory cell swaps it with the selected hotbar slot: its grass
            // comes to hotbar slot 3 and that slot's bedrock goes into the cell.
            click(-0.87f, 0.205f);
            await(() -> "grass".equals(hotbar[2]), "the swap");
            assertEquals("bedrock", inventory[0]);
            // Points at the next cell, 0.06 to the right, without clicking, so Q throws out what
            // it holds.
            Game.point(Math.round((-0.81f + 1f) / 2f * 1280f), Math.round((1f - 0.205f) / 2f * 720f));
            key(KeyEvent.VK_Q);
            await(() -> inventory[1] == null, "the item thrown out");
            // The thrown item becomes the only entry in droppedItems.
            assertEquals(1, ((List<?>) get(play.game, "droppedItems")).size());
            key(KeyEvent.VK_E);
            await(() -> !flag(play.game, "inventoryOpen"), "the inventory to close");
        }
    }

    @Test void storageChestKeepsItsItems() throws Exception {
        // The cell the chest should take when placed from the spawn looking down; record equality
        // lets it key the maps.
        Object chest = Game.record("GridPos", 0, 4, 2);
        try (Game.Play play = new Game.Play()) {
            // Key 9 selects hotbar slot 8, which holds the chest.
            key(KeyEvent.VK_9);
            set(play.game, "pitch", -45f);
            press(InputEvent.BUTTON3_DOWN_MASK, 400);
            await(() -> "chest".equals(((Map<?, ?>) get(play.game, "blockOverrides")).get(chest)), "the chest placed");
            // A second right-click on the placed chest opens it.
            press(InputEvent.BUTTON3_DOWN_MASK, 100);
            await(() -> flag(play.game, "storageOpen"), "the chest screen");
            // The click moves hotbar slot 8's chest item into the chest's first slot; an emptied
            // hotbar slot reads as an empty string, not null.
            click(-0.462f, 0.52f);
            await(() -> "".equals(((String[]) get(play.game, "hotbar"))[8]), "the chest item moved in");
            key(KeyEvent.VK_ESCAPE);
            await(() -> !flag(play.game, "storageOpen"), "the chest screen to close");
            // A left click that would break the block must leave a chest with contents standing.
            press(InputEvent.BUTTON1_DOWN_MASK, 400);
            assertEquals("chest", ((Map<?, ?>) get(play.game, "blockOverrides")).get(chest), "a chest holding items stays");
        }
        // A fresh MainFrame reading stored chests shows the contents were written to the game
        // directory.
        MainFrame next = new MainFrame();
        Game.call(next, "loadStorageContainers");
        String[] slots = (String[]) ((Map<?, ?>) get(next, "storageContainers")).get(chest);
        assertEquals(27, slots.length);
        assertEquals("chest", slots[0]);
    }

    @Test void carDrivesAndLetsThePlayerOutBesideIt() throws Exception {
        try (Game.Play play = new Game.Play()) {
            key(KeyEvent.VK_V);
            await(() -> flag(play.game, "inVehicle"), "the car, parked four blocks from the spawn");
            hold(KeyEvent.VK_W, 800);
            // Waits for the car to coast to a stop before reading its position.
            await(() -> number(play.game, "carSpeed") == 0f, "the car to roll out");
            float carZ = number(play.game, "carZ");
            assertTrue(carZ < 3f, "drove forward, up the rise at z = 2, to " + carZ);
            // The player rides at the car's exact Z.
            assertEquals(carZ, number(play.game, "playerZ"));
            key(KeyEvent.VK_V);
            await(() -> !flag(play.game, "inVehicle"), "the player out of the car");
            // Leaving puts the player 1.6 to the -X side of the car.
            assertEquals(number(play.game, "carX") - 1.6f, number(play.game, "playerX"), 0.01f);
        }
    }

    @Test void dayTimeRunsAndStopsWhilePaused() throws Exception {
        try (Game.Play play = new Game.Play()) {
            float start = number(play.game, "dayTime");
            pause(1500);
            // 1.5 s of play must advance dayTime by more than 0.005.
            assertTrue(number(play.game, "dayTime") > start + 0.005f);
            assertNotEquals(0, get(play.game, "starTexture"));
            key(KeyEvent.VK_ESCAPE);
            await(() -> flag(play.game, "paused"), "the pause menu");
            float paused = number(play.game, "dayTime");
            pause(1000);
            // Exact equality: no frame may change dayTime while paused.
            assertEquals(paused, number(play.game, "dayTime"));
        }
    }

    @Test void pauseMenuSavesSwitchesModeAndLeaves() throws Exception {
        try (Game.Play play = new Game.Play()) {
            key(KeyEvent.VK_ESCAPE);
            await(() -> flag(play.game, "paused"), "the pause menu");
            click(0f, SAVE);
            // A non-zero texture means the save message was drawn.
            await(() -> (Integer) get(play.game, "pauseMessageTexture") != 0, "World saved on this PC");
            // The pretty-printed save must hold at least one grass block.
            assertTrue(Files.readString(root.resolve("saves/world.json")).contains("\"type\": \"grass\""));
            click(0f, GAME_MODE);
            await(() -> flag(play.game, "creativeMode"), "creative mode");
            click(0f, LEAVE);
            // Leave Game ends run(), so the loop thread dies, and settings.json must exist
            // afterwards.
            await(() -> !play.running(), "Leave Game");
            assertTrue(Files.exists(root.resolve("settings.json")));
        }
    }

    @Test void settingsAreSavedOnEachClickAndComeBack() throws Exception {
        try (Game.Play play = new Game.Play()) {
            key(KeyEvent.VK_ESCAPE);
            click(0f, SETTINGS);
            await(() -> flag(play.game, "settingsOpen"), "the settings");
            // The first click raises render distance from its default 32 to 48; the second click
            // on this row, at the end, leaves 40 as checked below.
            click(0f, ROWS[1]);
            await(() -> GameSettings.load().renderDistance == 48, "render distance 48 in settings.json");
            click(0f, ROWS[2]);
            click(0f, ROWS[3]);
            click(0f, ROWS[4]);
            click(0.165f, 0.325f);
            click(0f, ROWS[0]);
            click(0f, ROWS[1]);
            // Closing waits until sensitivity has passed 0.13, up from its default 0.12, so the
            // last click has been applied.
            await(() -> number(play.game, "mouseSensitivity") > 0.13f, "the last click");
        }
        // Read after the game has closed, so these are the values that persisted.
        GameSettings saved = GameSettings.load();
        assertEquals(240, saved.maxFps);
        assertEquals(4, saved.graphicsMode);
        assertEquals(40, saved.renderDistance);
        assertFalse(saved.vsync);
        assertEquals(0.9f, saved.soundVolume, 0.001f);
        assertEquals(0.14f, saved.mouseSensitivity, 0.001f);
        try (Game.Play play = new Game.Play()) {
            // A second start must show the saved values in the settings labels.
            assertArrayEquals(new String[] {"Graphics API: OpenGL", "Render Distance: 40 blocks", "Max FPS: 240", "Graphics Mode: Mid-Medium", "VSync: Off"},
                (String[]) Game.call(play.game, "settingsLabels"));
            assertEquals(0.9f, number(play.game, "soundVolume"), 0.001f);
            assertEquals(0.14f, number(play.game, "mouseSensitivity"), 0.001f);
        }
    }

    @Test void debugOverlayTogglesWithF3() throws Exception {
        try (Game.Play play = new Game.Play()) {
            key(KeyEvent.VK_F3);
            // Both the flag and a drawn texture, so the panel was rendered and not only toggled.
            await(() -> flag(play.game, "showDebug") && (Integer) get(play.game, "debugTexture") != 0, "the debug panel");
            key(KeyEvent.VK_F3);
            await(() -> !flag(play.game, "showDebug"), "the debug panel to close");
        }
    }

    @Test void fullscreenIsKeptForTheNextStart() throws Exception {
        try (Game.Play play = new Game.Play()) {
            key(KeyEvent.VK_F11);
            await(() -> flag(play.game, "fullscreen"), "fullscreen");
            // F11 writes settings.json at once, while the game still runs.
            assertTrue(GameSettings.load().fullscreen);
        }
        try (Game.Play play = new Game.Play()) {
            // The next start comes up fullscreen from the saved file.
            assertTrue(flag(play.game, "fullscreen"));
            key(KeyEvent.VK_F11);
            await(() -> !flag(play.game, "fullscreen"), "a window again");
            assertFalse(GameSettings.load().fullscreen);
        }
    }
}

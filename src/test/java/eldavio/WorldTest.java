/*
 * Tests world behaviour by driving MainFrame's private methods through Game's reflective helpers
 * (call, get, set, stand, blockAt) and then reading back blocks and fields. Before each test, Game
 * is pointed at a fresh temporary folder and a new world is built. Each test aims the player with
 * stand, changes fields or held keys, advances the world with fixed time steps, and checks the
 * blocks, positions and files that result. The helpers below are thin wrappers over that field and
 * method access.
 */
package eldavio;

import static eldavio.Game.blockAt;
import static eldavio.Game.call;
import static eldavio.Game.get;
import static eldavio.Game.number;
import static eldavio.Game.record;
import static eldavio.Game.set;
import static eldavio.Game.stand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The jobs and rules that work on the world itself, through MainFrame's own methods. Near the
 * spawn, the column x = 0 is flat ground at y = 3 from z = -2 to z = 4.
 */
class WorldTest {
    /**
     * JUnit supplies a new empty folder for every test, so saves and settings from one test never
     * reach another.
     */
    @TempDir Path folder;
    MainFrame game;

    /**
     * Game.home must run before Game.world so the world is built with the per-test folder already
     * in place.
     */
    @BeforeEach void start() {
        Game.home(folder);
        game = Game.world();
    }

    /**
     * Writes the slot field directly. In these tests slot 1 places dirt, slot 3 water and slot 4
     * wood.
     */
    void select(int slot) {
        set(game, "selectedHotbarSlot", slot);
    }

    /**
     * Returns the live array, so setting an element holds that key down until the test ends;
     * nothing here releases it.
     */
    boolean[] keys() {
        return (boolean[]) get(game, "keys");
    }

    /**
     * Every frame is a fixed 0.05 s step, so 20 frames simulate one second and 100 frames five
     * seconds.
     */
    void update(String method, int frames) {
        for (int i = 0; i < frames; i++) call(game, method, 0.05f);
    }

    /** Lays a floor of dirt at height y; clearWorld empties the world first. */
    void floor(int fromX, int toX, int fromZ, int toZ, int y) {
        // Both ranges are inclusive: floor(-7, 2, -7, 7, 0) lays 10 × 15 = 150 blocks.
        for (int x = fromX; x <= toX; x++) for (int z = fromZ; z <= toZ; z++) call(game, "addGeneratedBlock", x, y, z, "dirt");
    }

    /**
     * Only blocks and water levels are emptied; storage, chunks and the player stay as they were.
     */
    void clearWorld() {
        ((Set<?>) get(game, "blocks")).clear();
        ((Map<?, ?>) get(game, "waterLevels")).clear();
    }

    /**
     * From y 4 with pitch -45 the ray meets the ground top at z = 2, so only that one block goes
     * and the dirt under it remains.
     */
    @Test void breakRemovesTheBlockLookedAt() {
        stand(game, 0, 4, -90f, -45f);
        call(game, "changeTargetBlock", false);
        assertNull(blockAt(game, 0, 3, 2));
        assertEquals("dirt", blockAt(game, 0, 2, 2));
    }

    /**
     * With the player lowered to y 0 and looking almost straight down, five breaks clear the
     * column to y = -2, but the bedrock at y = -3 survives.
     */
    @Test void bedrockAndOnlyAnEmptyChestBreak() throws Exception {
        stand(game, 0, 4, -90f, -89f);
        set(game, "playerY", 0f);
        for (int i = 0; i < 5; i++) call(game, "changeTargetBlock", false);
        assertNull(blockAt(game, 0, -2, 4));
        assertEquals("bedrock", blockAt(game, 0, -3, 4));

        stand(game, 0, 4, -90f, -45f);
        select(8);
        call(game, "changeTargetBlock", true);
        Map<Object, String[]> chests = (Map<Object, String[]>) get(game, "storageContainers");
        // A new array of 27 nulls stands for a chest with every slot empty, which is the only kind
        // that may be broken.
        chests.put(record("GridPos", 0, 4, 2), new String[27]);
        call(game, "changeTargetBlock", false);
        assertNull(blockAt(game, 0, 4, 2));
        assertTrue(chests.isEmpty());
        // Breaking the chest also rewrites storage.json, leaving an empty containers list.
        assertTrue(Files.readString(GamePaths.path("saves", "storage.json")).contains("\"containers\": []"));
    }

    /**
     * The first place lands on the ground's top face at y 4, and the second hits the side of that
     * new block and lands at z 3.
     */
    @Test void placeAgainstTheFaceHitButNeverInsideThePlayer() {
        stand(game, 0, 4, -90f, -45f);
        select(1);
        call(game, "changeTargetBlock", true);
        assertEquals("dirt", blockAt(game, 0, 4, 2), "on the top face of the ground");
        call(game, "changeTargetBlock", true);
        assertEquals("dirt", blockAt(game, 0, 4, 3), "against the side of that block");
        int count = ((Set<?>) get(game, "blocks")).size();
        set(game, "pitch", -89f);
        // At pitch -89 the target cell overlaps the player, so the block count must stay the same.
        call(game, "changeTargetBlock", true);
        assertEquals(count, ((Set<?>) get(game, "blocks")).size());
    }

    @Test void placedWaterSpreadsStepByStep() {
        stand(game, 0, 4, -90f, -45f);
        select(3);
        call(game, "changeTargetBlock", true);
        assertEquals("water", blockAt(game, 0, 4, 2));
        // Each flowWater call moves water one block, so z = 0 is wet only after the second pass.
        call(game, "flowWater");
        assertEquals("water", blockAt(game, 0, 4, 1));
        assertNull(blockAt(game, 0, 4, 0));
        call(game, "flowWater");
        assertEquals("water", blockAt(game, 0, 4, 0));
    }

    @Test void waterFallsWithoutUsingUpItsSpreadAndStopsAtSix() {
        clearWorld();
        // The upper floor ends at x = 2 and the lower one starts at x = 3 two blocks down, making
        // a ledge in the water's path.
        floor(-7, 2, -7, 7, 0);
        floor(3, 9, -7, 7, -2);
        call(game, "addWater", 0, 1, 0, 0);
        // Twenty passes are more than enough for the spread to settle.
        for (int i = 0; i < 20; i++) call(game, "flowWater");
        assertEquals("water", blockAt(game, 2, 1, 0));
        assertEquals("water", blockAt(game, 3, -1, 0), "fell two blocks from the ledge");
        assertEquals("water", blockAt(game, 6, -1, 0), "six blocks from the source, the fall not counted");
        // Counting x = 1 to 6 gives six spread steps, and the drop at the ledge costs none, so x =
        // 7 stays dry.
        assertNull(blockAt(game, 7, -1, 0));
    }

    @Test void droppedBlockComesToRestAhead() {
        stand(game, 0, 4, -90f, 0f);
        select(1);
        call(game, "dropSelectedBlock");
        List<?> items = (List<?>) get(game, "droppedItems");
        assertEquals(1, items.size());
        // One hundred frames give the item five seconds to fall and slide to rest.
        update("updateDroppedItems", 100);
        Object item = items.get(0);
        assertEquals("dirt", get(item, "type"));
        assertTrue(number(item, "z") < 3.5f);
        assertEquals(3.7f, number(item, "y"), 0.001f);
    }

    @Test void jumpPlaceAndBreakSoundAtTheVolumeSet() throws Exception {
        // The audio output is read back as raw little-endian 16-bit samples from this file.
        Path raw = Path.of("target", "sound.raw");
        Files.deleteIfExists(raw);
        AudioManager audio = (AudioManager) get(game, "audio");
        audio.initialize();
        audio.setVolume(0.8f);
        stand(game, 0, 4, -90f, -45f);
        keys()[GLFW.GLFW_KEY_SPACE] = true;
        call(game, "updatePlayer", 0.05f);
        // Each pause lets the sound finish before the next action starts.
        Game.pause(300);
        // Standing again undoes the jump, so the place and break that follow hit the same block.
        stand(game, 0, 4, -90f, -45f);
        select(1);
        call(game, "changeTargetBlock", true);
        Game.pause(300);
        call(game, "changeTargetBlock", false);
        Game.pause(300);
        audio.setVolume(0f);
        stand(game, 0, 4, -90f, -45f);
        // Space is still held, so this jump plays at volume 0.
        call(game, "updatePlayer", 0.05f);
        Game.pause(300);
        audio.close();
        ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(raw)).order(ByteOrder.LITTLE_ENDIAN);
        // Samples above 100 count as loud. At volume 0.8 the 9000 peak becomes 0.8 × 9000 = 7200,
        // which the first assert expects.
        int peak = 0, loud = 0;
        while (samples.remaining() >= 2) {
            int sample = Math.abs(samples.getShort());
            peak = Math.max(peak, sample);
            if (sample > 100) loud++;
        }
        // The tones peak at 9000; jump, place and break hold about 8000 loud samples, and the
        // jump at volume 0 adds none.
        assertEquals(7200, peak, 300);
        assertTrue(loud > 7000 && loud < 8500, loud + " loud samples");
    }

    @Test void chunksFollowThePlayerAndKeepEdits() {
        stand(game, 0, 4, -90f, -45f);
        call(game, "changeTargetBlock", false);
        select(4);
        // The wood replaces the broken ground block, so the edit must outlive an unload and a
        // reload.
        call(game, "changeTargetBlock", true);
        assertEquals("wood", blockAt(game, 0, 3, 2));
        Collection<?> chunks = (Collection<?>) get(game, "loadedChunks");
        set(game, "playerX", -0.5f);
        set(game, "playerZ", -0.5f);
        call(game, "ensureChunksLoaded");
        // The loaded chunks must include (-3, -3) and (1, 1) but not (2, 2).
        assertTrue(chunks.contains(record("ChunkPos", -3, -3)) && chunks.contains(record("ChunkPos", 1, 1)));
        assertFalse(chunks.contains(record("ChunkPos", 2, 2)));
        set(game, "playerX", 300f);
        // At x = 300 the spawn chunks unload, so even generated dirt reads as missing.
        call(game, "ensureChunksLoaded");
        assertNull(blockAt(game, 0, 2, 2), "unloaded");
        stand(game, 0, 4, -90f, 0f);
        call(game, "ensureChunksLoaded");
        assertEquals("wood", blockAt(game, 0, 3, 2));
        assertEquals("dirt", blockAt(game, 0, 2, 2));
    }

    @Test void farTerrainIsJaggedAndHigh() {
        // Terrain up to x = 2047 stays low, while x from 2048 on must stay between 9 and 33 and
        // still vary.
        assertTrue(Game.terrainHeight(2047, 0) <= 5);
        int lowest = 99, highest = 0;
        for (int x = 2048; x < 2148; x++) {
            lowest = Math.min(lowest, Game.terrainHeight(x, 7));
            // Integer.MIN_VALUE checks that the height formula copes with the most extreme z.
            highest = Math.max(highest, Game.terrainHeight(-x, Integer.MIN_VALUE));
        }
        assertTrue(lowest >= 9 && highest <= 33 && highest > lowest);
    }

    @Test void stepsUpOneBlockButNotTwo() {
        Set<Object> blocks = (Set<Object>) get(game, "blocks");
        // These blocks are added straight to the set, so they form a two-high wall at x = 1 in the
        // walking path.
        blocks.add(record("Block", 1, 4, 4, "dirt"));
        blocks.add(record("Block", 1, 5, 4, "dirt"));
        stand(game, 0, 4, 0f, 0f);
        keys()[GLFW.GLFW_KEY_W] = true;
        update("updatePlayer", 20);
        // Twenty frames of walking do not get the player past a two-block wall.
        assertTrue(number(game, "playerX") < 0.3f);
        blocks.remove(record("Block", 1, 5, 4, "dirt"));
        // With the top block gone, eight frames are enough to step up onto the single block.
        update("updatePlayer", 8);
        assertTrue(number(game, "playerX") > 1f);
        assertEquals(6.2f, number(game, "playerY"), 0.01f);
    }

    @Test void starvationAndHardLandingsCostHealth() {
        stand(game, 0, 4, -90f, 0f);
        set(game, "hunger", 0f);
        // Sixty frames are three seconds of starving, which must cost exactly one health point.
        update("updatePlayer", 60);
        assertEquals(19f, number(game, "health"));
        set(game, "hunger", 20f);
        set(game, "health", 20f);
        for (int height : new int[] {4, 8}) {
            set(game, "playerY", 5.2f + height);
            set(game, "onGround", false);
            // The 200-frame cap at 0.02 s ends each fall within four simulated seconds, even if
            // the player never lands.
            for (int frame = 0; frame < 200 && !(Boolean) get(game, "onGround"); frame++) call(game, "updatePlayer", 0.02f);
        }
        // Only the 8-block fall lands faster than 14 blocks/s: about 17.4, costing about 2.
        assertEquals(18f, number(game, "health"), 0.6f);
    }

    @Test void carClimbsOneBlockButStopsAtADeeperLedge() {
        clearWorld();
        // The car starts on the y 0 floor, meets a one-block rise at z = -1 and then a drop to y
        // -2 from z = -6.
        floor(-2, 2, 0, 8, 0);
        floor(-2, 2, -5, -1, 1);
        floor(-2, 2, -12, -6, -2);
        set(game, "carX", 0f);
        set(game, "carZ", 4f);
        set(game, "carY", 0.5f);
        set(game, "inVehicle", true);
        keys()[GLFW.GLFW_KEY_W] = true;
        update("updateVehicle", 100);
        assertEquals(1.5f, number(game, "carY"));
        assertTrue(number(game, "carZ") > -5.5f && number(game, "carZ") < -4f, "at the edge of the three-block drop");
    }

    @Test void storageFileKeeps27SlotsAndReadsNullAsEmpty() throws Exception {
        StringBuilder slots = new StringBuilder("\"dirt\", null");
        // Thirty names are written (dirt, null, slot2 to slot29); loading must cut them to 27
        // while keeping their order.
        for (int i = 2; i < 30; i++) slots.append(", \"slot").append(i).append('"');
        Path file = GamePaths.path("saves", "storage.json");
        Files.createDirectories(file.getParent());
        // The second container has only x, and loading must not fail on it.
        Files.writeString(file, "{\"containers\": [{\"x\": 1, \"y\": 2, \"z\": 3, \"slots\": [" + slots + "]}, {\"x\": 4}]}");
        MainFrame next = new MainFrame();
        call(next, "loadStorageContainers");
        String[] chest = ((Map<?, String[]>) get(next, "storageContainers")).get(record("GridPos", 1, 2, 3));
        assertEquals(27, chest.length);
        assertEquals("dirt", chest[0]);
        assertNull(chest[1]);
        assertEquals("slot26", chest[26]);
    }

    @Test void settingsFileMissingOrUnreadableGivesTheDefaults() throws Exception {
        // With no file present, load gives the default render distance.
        assertEquals(32, GameSettings.load().renderDistance);
        Files.createDirectories(GamePaths.root());
        Files.writeString(GamePaths.path("settings.json"), "not json");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured so the test can check that a bad file prints exactly one
        // line; the finally block puts it back even if load throws.
        System.setErr(new PrintStream(printed, true));
        GameSettings settings;
        try {
            settings = GameSettings.load();
        } finally {
            System.setErr(err);
        }
        assertEquals(1, printed.toString().lines().count());
        assertEquals(120, settings.maxFps);
        assertTrue(settings.vsync);
        assertEquals(0.8f, settings.soundVolume);
    }
}

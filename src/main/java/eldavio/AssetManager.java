/*
 * Loads PNG images from the classpath into OpenGL textures and hands out their GL names by key.
 * loadTextures reads each image, converts it through rgbaBottomUp into a tightly packed RGBA
 * buffer, uploads it with nearest filtering and records the name in the map. texture() then looks
 * names up, and close() deletes them all. Loading must come before any lookup, and close empties
 * the map so a later lookup throws rather than returning a deleted name.
 */
package eldavio;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30;

/**
 * Block and HUD textures, read from /assets/eldavio/textures/KEY.png. Every call needs the GL
 * context current.
 */
final class AssetManager {
    /**
     * Key to GL texture name; filled only by loadTextures and emptied by close.
     */
    private final Map<String, Integer> textures = new HashMap<>();

    void loadTextures(Iterable<String> keys) {
        for (String key : keys) {
            String resource = "/assets/eldavio/textures/" + key + ".png";
            BufferedImage image;
            try (InputStream input = AssetManager.class.getResourceAsStream(resource)) {
                // getResourceAsStream gives null for an absent file and ImageIO.read gives null
                // for bytes it has no reader for, so both end in the same check below, while read
                // errors are wrapped here.
                image = input == null ? null : ImageIO.read(input);
            } catch (Exception error) {
                throw new IllegalStateException("Could not read texture " + resource, error);
            }
            if (image == null) throw new IllegalStateException("Missing texture " + resource);
            int width = image.getWidth(), height = image.getHeight();
            ByteBuffer pixels = rgbaBottomUp(image);
            int texture = GL30.glGenTextures();
            GL30.glBindTexture(GL30.GL_TEXTURE_2D, texture);
            // Nearest filtering keeps texel edges sharp; with only level 0 uploaded, a non-mipmap
            // min filter is also what keeps the texture complete, since GL's default min filter
            // samples mipmaps.
            GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
            GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
            // Each row is width * 4 bytes, always a multiple of 4, so GL's default unpack
            // alignment reads the buffer as packed.
            GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixels);
            textures.put(key, texture);
        }
    }

    /**
     * The image as RGBA bytes, rows bottom-up, since GL textures start at the bottom-left. Also
     * used for MainFrame's text and F3 overlay textures.
     */
    static ByteBuffer rgbaBottomUp(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        // Four bytes per pixel, so a 16x16 image needs 1024; BufferUtils gives the direct buffer
        // LWJGL passes to GL.
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        // The image's last row (y = height - 1) is written first and so lands at GL row 0, the
        // bottom.
        for (int y = height - 1; y >= 0; y--) for (int x = 0; x < width; x++) {
            int argb = image.getRGB(x, y);
            // getRGB packs 0xAARRGGBB; the shifts and byte casts emit red, green, blue, then
            // alpha, so 0x80FF0000 becomes FF 00 00 80.
            pixels.put((byte) (argb >>> 16)).put((byte) (argb >>> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        // flip sets the limit to the bytes written and the position to 0, so GL reads from the
        // start.
        pixels.flip();
        return pixels;
    }

    int texture(String key) {
        Integer texture = textures.get(key);
        if (texture == null) throw new IllegalArgumentException("No texture loaded for " + key);
        return texture;
    }

    void close() {
        // Needs the context that made the textures still current.
        for (int texture : textures.values()) GL30.glDeleteTextures(texture);
        textures.clear();
    }
}

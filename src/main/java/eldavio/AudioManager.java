/*
 * Plays short WAV sound effects from the classpath through Java Sound clips, cached by name.
 * initialize probes once for a working device and sets available. play opens a clip on its first
 * request, stores it, applies the current volume, then rewinds and starts it, while setVolume
 * reapplies the level to every cached clip. play does nothing until initialize has succeeded, and
 * close releases every clip and turns playback off again.
 */
package eldavio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * Plays /assets/eldavio/sounds/NAME.wav, one clip per name, opened on first use. Without an audio
 * device the game runs silent.
 */
final class AudioManager {
    private final Map<String, Clip> clips = new HashMap<>();
    /**
     * False until the probe in initialize succeeds and again after close; play checks it first, so
     * a machine without sound never opens files.
     */
    private boolean available;
    private float volume = 1f;

    /**
     * Opens and closes a short silent clip to find out whether a device can play at all.
     */
    void initialize() {
        try {
            Clip probe = AudioSystem.getClip();
            // Four bytes of 16-bit mono are two zero frames, enough to make the system open a real
            // line.
            probe.open(new AudioFormat(22050f, 16, 1, true, false), new byte[4], 0, 4);
            probe.close();
            available = true;
        } catch (Exception | LinkageError error) {
            System.err.println("No audio device, the game runs silent: " + error);
        }
    }

    /**
     * 0 is silent and 1 is the file's own level, for loaded clips and those opened later.
     */
    void setVolume(float volume) {
        this.volume = volume;
        for (Clip clip : clips.values()) applyVolume(clip);
    }

    /**
     * Plays the sound once from its start, restarting it if it is still playing.
     */
    void play(String name) {
        if (!available) return;
        try {
            Clip clip = clips.get(name);
            if (clip == null) {
                // If open throws, nothing is cached, and the next play of that name tries the file
                // again.
                clip = open(name);
                clips.put(name, clip);
                applyVolume(clip);
            }
            // Stopping and rewinding first makes a repeated sound start over from frame 0.
            clip.stop();
            clip.setFramePosition(0);
            clip.start();
        } catch (Exception error) {
            System.err.println("Could not play sound " + name + ": " + error.getMessage());
        }
    }

    private static Clip open(String name) throws Exception {
        String resource = "/assets/eldavio/sounds/" + name + ".wav";
        InputStream input = AudioManager.class.getResourceAsStream(resource);
        if (input == null) throw new IllegalStateException("Missing " + resource);
        // Clip.open reads the whole sound into memory, so the stream can close when this block
        // ends.
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new BufferedInputStream(input))) {
            Clip clip = AudioSystem.getClip();
            clip.open(stream);
            return clip;
        }
    }

    private void applyVolume(Clip clip) {
        // Mute is used where offered, because master gain has a floor and may not reach silence.
        if (clip.isControlSupported(BooleanControl.Type.MUTE)) {
            ((BooleanControl) clip.getControl(BooleanControl.Type.MUTE)).setValue(volume <= 0f);
        }
        if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // Linear level to decibels: 0.8 gives 20 * log10(0.8) ≈ -1.94 dB and 1 gives 0 dB; 0
            // or below takes the minimum, and the clamp keeps levels above 1 within the control's
            // maximum.
            float decibels = volume <= 0f ? gain.getMinimum() : (float) (20.0 * Math.log10(volume));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
        }
    }

    void close() {
        for (Clip clip : clips.values()) clip.close();
        clips.clear();
        available = false;
    }
}

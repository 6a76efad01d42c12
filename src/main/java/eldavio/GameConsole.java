/*
 * Copies the process's standard output and error into a log file under the game directory while
 * still writing them to the terminal. initialize opens the file, keeps the original streams and
 * installs PrintStreams that write first to the terminal and then, under the class lock, to the
 * shared log stream. close flushes, puts the original streams back and closes the file. If the
 * file cannot be opened nothing is redirected, and close then returns at once.
 */
package eldavio;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Copies everything printed on System.out and System.err into logs/latest.log in the game
 * directory, while the terminal still shows it.
 */
final class GameConsole {
    /**
     * Shared by both copying streams and guarded by the GameConsole class lock, which the static
     * synchronized methods also hold; null means nothing is copied.
     */
    private static OutputStream log;
    private static PrintStream terminalOut, terminalErr;

    private GameConsole() {}

    static synchronized void initialize() {
        Path file = GamePaths.path("logs", "latest.log");
        try {
            Files.createDirectories(file.getParent());
            // With no options the file is truncated, so each start replaces the previous log.
            log = Files.newOutputStream(file);
        } catch (IOException error) {
            System.err.println("Could not open " + file + ": " + error.getMessage());
            return;
        }
        terminalOut = System.out;
        terminalErr = System.err;
        System.setOut(copyToLog(terminalOut));
        System.setErr(copyToLog(terminalErr));
    }

    private static PrintStream copyToLog(PrintStream terminal) {
        // Autoflush makes each println reach the file at once rather than at close.
        return new PrintStream(new OutputStream() {
            @Override public void write(int value) throws IOException {
                // Single bytes take the array path so both targets get them the same way.
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                terminal.write(bytes, offset, length);
                // The null check lets a copying stream still held after close keep writing to the
                // terminal alone.
                synchronized (GameConsole.class) { if (log != null) log.write(bytes, offset, length); }
            }

            @Override public void flush() throws IOException {
                terminal.flush();
                synchronized (GameConsole.class) { if (log != null) log.flush(); }
            }
        }, true);
    }

    static synchronized void close() {
        if (log == null) return;
        // Flushing before the swap pushes buffered text through the copying streams while log is
        // still open.
        System.out.flush();
        System.err.flush();
        System.setOut(terminalOut);
        System.setErr(terminalErr);
        try {
            log.close();
        } catch (IOException error) {
            System.err.println("Could not close the log: " + error.getMessage());
        }
        log = null;
    }
}

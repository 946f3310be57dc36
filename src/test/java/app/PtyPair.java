package app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A serial printer's stand-in: a pseudo-terminal pair from socat. The app opens appEnd; the
 * printer's side reads what came from printerEnd.
 */
public final class PtyPair implements AutoCloseable {
    public final String appEnd;
    public final String printerEnd;
    private final Process socat;

    public PtyPair() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("pty").toFile();
        appEnd = new File(dir, "app").getPath();
        printerEnd = new File(dir, "printer").getPath();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + printerEnd)
                .inheritIO().start();
        for (int i = 0; i < 100 && !(new File(appEnd).exists() && new File(printerEnd).exists()); i++) {
            Thread.sleep(50);
        }
    }

    /** Reads count bytes that arrive at the printer's end, on a thread of its own. */
    public Thread readInto(byte[] received) {
        Thread reader = new Thread(() -> {
            try (InputStream in = new FileInputStream(printerEnd)) {
                for (int n = 0; n < received.length; ) {
                    n += in.read(received, n, received.length - n);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    @Override
    public void close() {
        socat.destroy();
    }
}

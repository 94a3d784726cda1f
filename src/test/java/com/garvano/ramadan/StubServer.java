package com.garvano.ramadan;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in audio host (stubs/AudioHost.java) on port 18080 for tests that need the
 * remote file or the live station. A server that is already listening there is used as it is.
 */
final class StubServer {
    static final int PORT = 18080;
    private static Process process;
    private static boolean hooked;
    private StubServer() {
    }

    /** Starts the stub from the project root (user.dir) unless the port answers already. */
    static synchronized void ensureRunning() {
        if (isUp()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File root = new File(System.getProperty("user.dir"));
        File log = new File(root, "target/audiohost.log");
        log.getParentFile().mkdirs();
        try {
            process = new ProcessBuilder(java, "stubs/AudioHost.java", String.valueOf(PORT), "stubs/media")
                    .directory(root).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub audio host", e);
        }
        if (!hooked) {
            hooked = true;
            Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        }
        // Counted waits rather than the clock, which Robolectric may hold still: 100 x 200 ms.
        for (int tries = 0; !isUp(); tries++) {
            if (!process.isAlive() || tries >= 100) {
                stop();
                throw new IllegalStateException("stub audio host did not start on port " + PORT + ", see " + log);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** Takes the station down, if this helper started it; ensureRunning starts it again. */
    static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

package com.briterex.main.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The servers the app talks to, for tests: prosody and the backend replacement on loopback, started
 * through stubs/servers.sh. When both already answer (a developer's own run), they are used as they
 * are and left running; otherwise they are started here and stopped by stop().
 */
public final class TestServers {

    private static boolean started;

    private TestServers() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (started || (answers(5222) && answers(80))) {
            return;
        }
        run("start");
        started = true;
    }

    public static synchronized void stop() throws IOException, InterruptedException {
        if (started) {
            run("stop");
            started = false;
        }
    }

    private static void run(String command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/servers.sh", command).inheritIO();
        builder.environment().put("QIVE_SERVERS_DIR", new File("target/servers-test").getAbsolutePath());
        if (builder.start().waitFor() != 0) {
            throw new IOException("stubs/servers.sh " + command + " failed");
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

package com.lorvoro.jservice_client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs the stand-in panel server (stubs/panel) as a child process and points the app at it: the
 * trust store it writes and jservice.panel.address are set as this JVM's system properties.
 */
public final class Panel {
    private static Panel shared;
    public final Process process;
    public final int port;

    private Panel(String seed) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/panel/PanelServer.java", "--seed", seed, "--dir", "target/panel")
                .redirectError(new File("target/panel-server.log"))
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        int found = -1;
        while (found < 0 && (line = out.readLine()) != null) {
            if (line.startsWith("PANEL_PORT=")) found = Integer.parseInt(line.substring(11).trim());
        }
        if (found < 0) throw new IllegalStateException("panel server did not start, see target/panel-server.log");
        port = found;
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        System.setProperty("javax.net.ssl.trustStore", new File("target/panel/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        use();
    }

    /** The server with the default seed, started once per JVM. */
    public static synchronized Panel shared() throws Exception {
        if (shared == null) shared = new Panel("stubs/panel/seed.json");
        shared.use();
        return shared;
    }

    /** A server of its own with another seed; stop it when done. */
    public static Panel withSeed(String seed) throws Exception {
        return new Panel(seed);
    }

    /** Points the panel host names at this server. */
    public void use() {
        System.setProperty("jservice.panel.address", "127.0.0.1:" + port);
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        if (shared != null) shared.use();
    }
}

package com.norvilio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the backend stand-in of stubs/server on this machine for a test class. The port is chosen
 * once, since the app reads the server address once; each start brings a fresh server.
 */
public final class BackendServer {
    private static final int PORT = freePort();
    private static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private static Process process;

    public static final String URL = "http://127.0.0.1:" + PORT + "/xx/";
    public static final String FILES = "http://127.0.0.1:" + PORT + "/file/";

    /** Points the app (Constants.ServerUrl) and its upload stand-in at this server. */
    public static void pointAppAtIt() {
        System.setProperty("norvilio.server", URL);
        System.setProperty("qiniu.up.host", "http://127.0.0.1:" + PORT + "/up");
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void start() throws Exception {
        stop();
        lines.clear();
        File storage = Files.createTempDirectory("backend-test").toFile();
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/BackendStandIn.java", "--port", String.valueOf(PORT), "--storage", storage.getPath());
        builder.redirectErrorStream(true);
        process = builder.start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
        long end = System.currentTimeMillis() + 60000;
        while (lines.stream().noneMatch(l -> l.startsWith("listening on"))) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("backend stand-in did not start: " + lines);
            }
            Thread.sleep(50);
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** The request data of each call the server got for the api, e.g. "appRecord/startup". */
    public static List<String> calls(String api) {
        List<String> found = new ArrayList<String>();
        String prefix = "call /xx/" + api + " ";
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    found.add(line.substring(prefix.length()));
                }
            }
        }
        return found;
    }

    public static int uploads() {
        int count = 0;
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith("call /up ")) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The code of the last SMS the server would have sent to the phone, or null. */
    public static String lastSmsCode(String phone) {
        String code = null;
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith("sms to " + phone + " ")) {
                    code = line.replaceAll(".*验证码(\\d{4}).*", "$1");
                }
            }
        }
        return code;
    }

    /** Calls the api as the app does, for setting up what a test needs; answers the JSON text. */
    public static String post(String api, String requestData) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + api).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("requestData=" + URLEncoder.encode(requestData, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

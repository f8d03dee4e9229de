package com.norvilio;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A test of screens that talk to the backend: a fresh backend stand-in runs for each test class.
 */
public abstract class ServerTestCase extends AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        BackendServer.stop();
    }

    /** The body of the last call of the api, or "" before the first. */
    protected static String lastCall(String api) {
        List<String> calls = BackendServer.calls(api);
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }
}

package com.briterex.main.host;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that talks to the servers: they run for the whole class (TestServers). */
public abstract class ServerTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }
}

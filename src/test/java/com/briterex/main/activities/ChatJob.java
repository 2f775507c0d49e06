package com.briterex.main.activities;

import com.briterex.main.host.TestServers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The servers for an attachment job's test class. MessagingService keeps its connection in a static field,
 * so each job that logs in has a class (and a JVM) of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatJob {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }
}

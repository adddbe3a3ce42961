/*
 * Base of the app's tests: each test gets the school-server stand-in, in-process on 127.0.0.1 with the
 * sample data, and the app's server setting pointed at it (AppHost).
 */
package com.dravator.softportals;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravator.softportals.stubs.server.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PARENT = "parent@example.com";
    protected static final String PASSWORD = "secret123";

    protected SchoolServer server;
    protected AppHost host;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // A new process for each test: the active terms of the last one are forgotten
        Field instance = ApplicationSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = SchoolServer.start(0, Paths.get("stubs/school-server/data/sample.json"));
        host = new AppHost(server);
        context = host.context;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the parent in through the app's ServerBridge and runs the first sync that it starts. */
    protected void logIn() {
        final boolean[] done = {false};
        new ServerBridge(context).logIn(context, PARENT, PASSWORD, true, "login",
                new ServerBridge.LoginResponseListener() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onError() {
                    }
                });
        AppHost.settle();
        assertTrue("logged in", done[0]);
        host.runServices();
    }
}

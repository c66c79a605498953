package testsupport;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

/** Each test gets the app's singletons afresh and a server on 127.0.0.1 for its pages. */
public abstract class AppTestBase {
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        Harness.resetSingletons();
        server = Harness.server();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }
}

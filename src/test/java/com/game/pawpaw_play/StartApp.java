package com.game.pawpaw_play;

import static testsupport.Harness.*;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, run by the README's start command (not part of the test run):
 * a game page served on 127.0.0.1 is the stored local domain; prints the url the WebView loads and
 * the status lines.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        resetSingletons();
        HttpServer server = server();
        try {
            MainActivity activity = startLoaded(server);
            System.out.println("WebView loads: " + loadedUrl(activity));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
                if (item.msg.startsWith("Status: ")) System.out.println(item.msg);
            }
            System.out.println("loading views showing: " + (activity.loadingIndicator.getVisibility() == View.VISIBLE));
        } finally {
            server.stop(0);
        }
    }
}

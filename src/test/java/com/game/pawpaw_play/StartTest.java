/*
 * Robolectric tests of MainActivity's start. The stored local domain loads with pid, register=1
 * and deviceid appended while the background and spinner stay visible, and a local domain that
 * does not answer gives way to the domain from the S3 json. The WebChromeClient grants capture
 * only to the game site's origin and mixed content is never allowed. When both sources fail, an
 * error view with a retry button replaces the content.
 */
package com.game.pawpaw_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Harness.*;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import com.tools.MCUtilsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startLoadsTheLocalDomainWithTheLoadingViewsShowing() {
        MainActivity activity = startLoaded(server);
        String deviceNo = MCUtilsFactory.getInstance(activity).getDeviceNo();
        // The expected url is the local domain's root with an empty pid, register=1 and the device
        // number, read from the same singleton the activity used, so it matches whichever id
        // source applies.
        assertEquals(base(server) + "/?pid=&register=1&deviceid=" + deviceNo, loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.backgroundImage.getVisibility());
        assertEquals(View.VISIBLE, activity.loadingIndicator.getVisibility());
    }

    @Test
    public void aLocalDomainThatDoesNotAnswerFallsBackToTheS3Domain() {
        // The S3 json points the domain at /s3page on the same test server, so the fallback page
        // is reachable.
        server.createContext("/s3.json", ex -> send(ex, 200, "{\"domain\":\"" + base(server) + "/s3page\"}"));
        storeDomains(base(server) + "/missing", base(server) + "/s3.json");
        MainActivity activity = start();
        // start() does not wait for the page, so this polls until the WebView reports a url; the
        // assertion below shows that the first url loaded is already the S3 one.
        waitFor(() -> loadedUrl(activity) != null, "page load");
        String deviceNo = MCUtilsFactory.getInstance(activity).getDeviceNo();
        assertEquals(base(server) + "/s3page?pid=&register=1&deviceid=" + deviceNo, loadedUrl(activity));
    }

    @Test
    public void thePageGrantsMediaOnlyToTheGameSiteAndLoadsNoMixedContent() {
        MainActivity activity = startLoaded(server);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Two origins: the server's own root, which is the game site, and an unrelated https host.
        for (String origin : new String[]{base(server) + "/", "https://other.example/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.add("grant " + origin); }
                @Override public void deny() { answers.add("deny " + origin); }
            });
        }
        // The answers follow the loop order: the game origin is granted and the other is denied,
        // each exactly once.
        assertEquals(Arrays.asList("grant " + base(server) + "/", "deny https://other.example/"), answers);
        // MIXED_CONTENT_NEVER_ALLOW stops an https page from loading http subresources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
    }

    @Test
    public void bothFailingShowsTheErrorAndItsRetryButton() {
        // S3 answers 500, so getDomain reports "S3 HTTP 500" through onError and neither source
        // yields a domain.
        server.createContext("/s3.json", ex -> send(ex, 500, ""));
        storeDomains(base(server) + "/missing", base(server) + "/s3.json");
        MainActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The error screen shows up as a LinearLayout at the content root's first child, with the
        // message as its first child and the retry button as its second.
        waitFor(() -> content.getChildAt(0) instanceof android.widget.LinearLayout, "error screen");
        ViewGroup error = (ViewGroup) content.getChildAt(0);
        assertEquals("页面地址获取失败，请稍后刷新重试", ((TextView) error.getChildAt(0)).getText().toString());
        assertTrue(error.getChildAt(1) instanceof Button);
        assertEquals("刷新重试", ((Button) error.getChildAt(1)).getText().toString());
    }
}

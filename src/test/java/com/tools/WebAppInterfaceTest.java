/*
 * Robolectric tests of WebAppInterface, the page bridge of a loaded MainActivity built in setUp.
 * They cover getData, receiveData opening a url in an ACTION_VIEW intent, and showWebView hiding
 * the loading views. They also cover login and register info stored as the shared box account and
 * reused in the next start's url, failed writes and passwords that do not decrypt reported by
 * toast, and the credential picture saved through MediaStore.
 */
package com.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Harness.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.game.pawpaw_play.MainActivity;
import com.weldatra.shared.SharedAccount;
import com.weldatra.shared.SharedAccountResult;
import com.weldatra.shared.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import testsupport.AppTestBase;
import testsupport.MediaStoreHost;

/** Jobs 2 to 4: the bridge basics, the stored box account and the credential picture. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest extends AppTestBase {
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        activity = startLoaded(server);
        bridge = bridge(activity);
    }

    @Test
    public void bridgeBasics() {
        assertEquals("Shell", bridge.getData());

        shadowOf(activity).clearNextStartedActivities();
        // A json string with a url key starts a view intent for exactly that url.
        bridge.receiveData("{\"url\":\"" + base(server) + "/x\"}");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(base(server) + "/x", view.getDataString());
        // Input that is not json starts nothing and throws nothing out of the bridge.
        bridge.receiveData("not json");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Hides the background and the spinner, the two views that stay visible while the page
        // loads.
        bridge.showWebView();
        assertEquals(View.GONE, activity.backgroundImage.getVisibility());
        assertEquals(View.GONE, activity.loadingIndicator.getVisibility());
    }

    @Test
    public void loginInfoIsStoredAndTheNextStartLogsInWithIt() throws Exception {
        bridge.setLoginInfo("first", AESUtil.encrypt("old"));
        // The second call replaces the first, so only alice is stored; setLoginInfo takes the
        // AES-encrypted password and stores it decrypted, as s3cret.
        bridge.setLoginInfo("alice", AESUtil.encrypt("s3cret"));
        SharedAccountResult stored = SharedData.getInstance().readSharedAccountResult();
        assertEquals("alice", stored.boxAccount.user);
        assertEquals("s3cret", stored.boxAccount.pass);

        // A second MainActivity plays the next start and reads the stored account through
        // SharedData.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> loadedUrl(next) != null, "page load");
        // The url carries the password encrypted again and URL-encoded, because Base64 may hold +,
        // / and = that a query string would alter; AES-ECB under a fixed key gives the same text
        // every time, so the expected value can be rebuilt here.
        String pwd = URLEncoder.encode(AESUtil.encrypt("s3cret"), "UTF-8");
        String deviceNo = MCUtilsFactory.getInstance(next).getDeviceNo();
        // With an account stored, register=0 replaces register=1, and the account and pwd
        // parameters sit between pid and deviceid.
        assertEquals(base(server) + "/?pid=&register=0&account=alice&pwd=" + pwd + "&deviceid=" + deviceNo,
                loadedUrl(next));
    }

    @Test
    public void registerInfoStoresThePlainPassword() {
        // setRegisterInfo takes the password as plain text and stores it unchanged.
        bridge.setRegisterInfo("bob", "plain");
        SharedAccountResult stored = SharedData.getInstance().readSharedAccountResult();
        assertEquals("bob", stored.boxAccount.user);
        assertEquals("plain", stored.boxAccount.pass);
    }

    @Test
    public void aPasswordThatDoesNotDecryptStoresNothing() {
        // "garbage" does not decrypt, so AESUtil.decrypt gives null; the account stays empty and
        // the failure is shown as a toast.
        bridge.setLoginInfo("mallory", "garbage");
        assertFalse(SharedData.getInstance().readSharedAccountResult().hasBoxAccount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("处理登录信息失败"));
    }

    /** Host stand-in for a shared-data provider whose writes fail. */
    public static class FailingStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "vnd.android.cursor.item/shared_data"; }
        /**
         * Every insert throws, so any write of the shared account fails; queries return null, as
         * if nothing were stored.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { throw new IllegalStateException("disk full"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aFailedAccountWriteIsReportedAsAFailure() {
        // Registers FailingStore under com.example.serviceapp.provider, the authority this test
        // expects SharedData to write through.
        Robolectric.buildContentProvider(FailingStore.class).create("com.example.serviceapp.provider");
        bridge.setRegisterInfo("bob", "plain");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("处理登录信息失败"));
        // The same failure reaches SharedData's own callers: updateGameAccount returns false
        // instead of throwing.
        assertFalse(SharedData.getInstance().updateGameAccount(new SharedAccount("game", "pw")));
    }

    @Test
    public void credentialPictureIsSavedThroughMediaStore() {
        // MediaStoreHost is registered under MediaStore.AUTHORITY and records each insert's values
        // and the file written for it.
        MediaStoreHost media = Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY).get();

        bridge.captureScreenshotWithEncodePwd("alice", AESUtil.encrypt("s3cret"));
        assertEquals(1, media.files.size());
        assertEquals("image/png", media.inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        Bitmap png = BitmapFactory.decodeFile(media.files.get(0).getPath());
        // The saved PNG must measure 600 by 500 pixels.
        assertEquals(600, png.getWidth());
        assertEquals(500, png.getHeight());
        assertEquals("账号和密码的截图已保存到相册，请注意查看", ShadowToast.getTextOfLatestToast());

        // A password that does not decrypt saves nothing, so the file count stays at one.
        bridge.captureScreenshotWithEncodePwd("alice", "garbage");
        assertEquals(1, media.files.size());
    }
}

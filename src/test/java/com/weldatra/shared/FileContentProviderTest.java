/*
 * Checks FileContentProvider, which reports through an OnResult callback whether it can start,
 * depending on the storage permissions. With permission granted, a text round-trips through
 * writeContent and readContent, and the file under external storage holds it Base64-encoded. With
 * no grant, init reports a failure and logs it.
 */
package com.weldatra.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.weldatra.shared.callback.OnResult;
import com.weldatra.shared.file.FileContentProvider;
import com.weldatra.shared.util.SDLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 14: shared data kept in a file behind the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class FileContentProviderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    /**
     * Records a marker string for a success and the exception itself for a failure, so the count
     * and message can be checked.
     */
    private final OnResult<Object> record = new OnResult<Object>() {
        @Override public void onSuccess(Object data) { results.add("success"); }
        @Override public void onFail(Exception e) { results.add(e); }
    };

    @Test
    public void storesTextAsBase64OnceStorageIsGranted() throws Exception {
        // Grants both storage permissions on the application before the provider starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileContentProvider provider = new FileContentProvider();
        provider.init(app, record);
        // init has already called back once by the time it returns.
        assertEquals(1, results.size());
        // A fresh storage location starts with no content.
        assertFalse(provider.hasContent());

        assertTrue(provider.writeContent("{\"box\":{\"user\":\"alice\"}}"));
        assertEquals("{\"box\":{\"user\":\"alice\"}}", provider.readContent());
        assertTrue(provider.hasContent());
        File stored = new File(Environment.getExternalStorageDirectory(), "SharedAppData/shared_data.txt");
        // The raw file is read separately from the provider to check its on-disk form.
        String base64 = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        assertEquals("{\"box\":{\"user\":\"alice\"}}", new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void deniedStorageReportsNoPermission() {
        // A static switch, turned on before init; the test then expects the failure to appear in
        // the log under the provider's tag.
        SDLog.isDebug = true;
        // No storage permission is granted in this test.
        new FileContentProvider().init(app, record);
        assertEquals(1, results.size());
        assertTrue(((Exception) results.get(0)).getMessage().startsWith("noPermission:"));
        assertTrue(ShadowLog.getLogsForTag("FileContentProvider").get(0).msg.startsWith("noPermission:"));
    }
}

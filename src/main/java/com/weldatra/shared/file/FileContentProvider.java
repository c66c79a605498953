/*
 * Stores one string in a shared text file through FileHelper, Base64-encoded on write and decoded
 * on read. init creates the helper and requests storage permission, reporting the outcome through
 * the callback.
 */
package com.weldatra.shared.file;

import android.content.Context;

import com.weldatra.shared.ContentProviderBase;
import com.weldatra.shared.IContentProvider;
import com.weldatra.shared.callback.OnPermission;
import com.weldatra.shared.callback.OnResult;
import com.weldatra.shared.util.FileHelper;
import com.weldatra.shared.util.PermissionsHelper;
import com.weldatra.shared.util.SDLog;

import java.util.List;

/**
 * Proveedor de contenido basado en archivos
 */
public class FileContentProvider extends ContentProviderBase implements IContentProvider {
    private static final String TAG = "FileContentProvider";
    private FileHelper mFileHelper;

    @Override
    public void init(Context context, OnResult callback) {
        // mFileHelper is only assigned here, so init must run before hasContent, readContent or
        // writeContent.
        mFileHelper = new FileHelper(context, "shared_data.txt");
        PermissionsHelper.with(context)
                .permission(PermissionsHelper.SIMPLE_STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> permissions, boolean all) {
                        // The all flag is not checked, so a partial grant still reports success
                        // with the granted list.
                        callback.onSuccess(permissions);
                    }

                    @Override
                    public void noPermission(List<String> deniedPermissions, boolean doNotAskAgain) {
                        SDLog.d(TAG, "noPermission:" + deniedPermissions);
                        // The denied list is folded into the exception message.
                        callback.onFail(new Exception("noPermission:" + deniedPermissions));
                    }
                });
    }

    @Override
    public boolean hasContent() {
        String content = readContent();
        // Whitespace-only content counts as empty, e.g. "  " gives false.
        return content != null && !content.trim().isEmpty();
    }

    @Override
    public String readContent() {
        // readSharedFile returns "" rather than null when no location holds the file.
        String content = mFileHelper.readSharedFile();

        // Descodificar información
        return decodeBase64(content);
    }

    @Override
    public boolean writeContent(String content) {
        String contentBase64 = encodeBase64(content);
        // True as soon as the first of FileHelper's three locations accepts the write.
        return mFileHelper.writeSharedFile(contentBase64);
    }
}

package com.tools;

import android.content.Context;

import com.meituan.android.walle.WalleChannelReader;

/**
 * Holds the promote id: the channel written into the APK's signing block, empty when there is none.
 */
public final class PromoteTools {
    private static PromoteTools mInstance;

    private String promoteId = "";

    public static synchronized PromoteTools getInstance() {
        if (mInstance == null) {
            mInstance = new PromoteTools();
        }
        return mInstance;
    }

    public void initPromoteInfoFromWalle(Context context) {
        String channel = WalleChannelReader.getChannel(context.getApplicationContext());
        promoteId = channel == null ? "" : channel;
    }

    public String getPromoteId() {
        return promoteId;
    }
}

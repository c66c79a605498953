/*
 * Callback reporting granted or denied permission names, each with a flag.
 */
package com.weldatra.shared.callback;

import java.util.List;

public interface OnPermission {

    void hasPermission(List<String> granted, boolean all);

    void noPermission(List<String> denied, boolean quick);
}

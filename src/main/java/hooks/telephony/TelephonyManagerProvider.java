/*
 * Hands out the TelephonyManagerStatic that BlackReflection.create builds on each call, with a
 * null target object and a false flag.
 */
package hooks.telephony;

import black.android.telephony.TelephonyManagerStatic;

import top.drararen.blackreflection.BlackReflection;

public abstract class TelephonyManagerProvider {

    public static TelephonyManagerStatic telephonyManager() {
        return BlackReflection.create(TelephonyManagerStatic.class, null, false);
    }
}

/*
 * Returns the StrictModeStatic that BlackReflection.create builds with a null target object and a
 * false flag.
 */
package hooks.os;

import black.android.os.StrictModeStatic;

import top.drararen.blackreflection.BlackReflection;

public abstract class StrictModeProvider {

    public static StrictModeStatic strictMode() {
        return BlackReflection.create(StrictModeStatic.class, null, false);
    }
}

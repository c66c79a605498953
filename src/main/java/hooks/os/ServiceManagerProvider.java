/*
 * Hands out the ServiceManagerStatic that BlackReflection.create builds with a null target object
 * and a false flag.
 */
package hooks.os;

import black.android.os.ServiceManagerStatic;

import top.drararen.blackreflection.BlackReflection;

public abstract class ServiceManagerProvider {

    public static ServiceManagerStatic serviceManager() {
        return BlackReflection.create(ServiceManagerStatic.class, null, false);
    }
}

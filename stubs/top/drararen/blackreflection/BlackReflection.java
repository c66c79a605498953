package top.drararen.blackreflection;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the reflection library: create() gives an instance of the accessor interface whose
 * own members are not bound to anything (calling one throws UnsupportedOperationException).
 */
public final class BlackReflection {
    private BlackReflection() {}

    public static <T> T create(Class<T> accessor, Object caller, boolean withException) {
        Object proxy = Proxy.newProxyInstance(accessor.getClassLoader(), new Class<?>[]{accessor},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(self);
                        case "equals": return self == args[0];
                        case "toString": return accessor.getName() + "@" + Integer.toHexString(System.identityHashCode(self));
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        return accessor.cast(proxy);
    }
}

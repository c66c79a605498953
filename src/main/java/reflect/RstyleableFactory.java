package reflect;

import black.com.android.internal.RstyleableStatic;

import top.drararen.blackreflection.BlackReflection;

/**
 * Factory for the RstyleableStatic reflection accessor
 */
public abstract class RstyleableFactory {
    /**
     * Create the RstyleableStatic accessor via BlackReflection
     * 
     * @return RstyleableStatic accessor
     */
    public static RstyleableStatic getRstyleable() {
        // Nothing here caches the accessor. Each call goes back to BlackReflection.create.
        return BlackReflection.create(RstyleableStatic.class, null, false);
    }
}

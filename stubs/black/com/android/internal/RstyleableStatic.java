package black.com.android.internal;

/**
 * Stand-in for the reflection library's accessor of com.android.internal.R.styleable's static members; the project calls none.
 */
public interface RstyleableStatic {
}

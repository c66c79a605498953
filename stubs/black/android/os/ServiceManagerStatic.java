package black.android.os;

/**
 * Stand-in for the reflection library's accessor of android.os.ServiceManager's static members; the project calls none.
 */
public interface ServiceManagerStatic {
}

package black.android.telephony;

/**
 * Stand-in for the reflection library's accessor of android.telephony.TelephonyManager's static members; the project calls none.
 */
public interface TelephonyManagerStatic {
}

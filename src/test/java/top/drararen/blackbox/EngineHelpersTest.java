/*
 * Runs under Robolectric, so android.util.Log calls land in ShadowLog, where the test reads them
 * back by tag. It checks the error and warning loggers' level and text, checks that the message
 * builder joins its parts, and checks that four reflection accessor providers return an object.
 */
package top.drararen.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import hooks.os.ServiceManagerProvider;
import hooks.os.StrictModeProvider;
import hooks.telephony.TelephonyManagerProvider;
import reflect.RstyleableFactory;

/** Job 15: the engine's log and message helpers and the reflection accessors. */
@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {

    @Test
    public void loggersWriteTheMessageAndTheExceptionAtTheirLevel() {
        ErrorLogger.logError(new IllegalStateException("disk full"), new StringBuilder("install failed: "), "Engine");
        WarnLogger.logWarning(new RuntimeException("slow"), new StringBuilder("bind: "), "Engine");
        // Index 0 and index 1 depend on the error being logged before the warning, both under the
        // tag Engine. The expected text is the builder's prefix followed by the exception's
        // message.
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("Engine").get(0);
        ShadowLog.LogItem warn = ShadowLog.getLogsForTag("Engine").get(1);
        assertEquals(Log.ERROR, error.type);
        assertEquals("install failed: disk full", error.msg);
        assertEquals(Log.WARN, warn.type);
        assertEquals("bind: slow", warn.msg);
    }

    @Test
    public void messageBuilderJoinsItsParts() {
        // The parts are expected in call order, joined with no separator.
        assertEquals("base-message-end", MessageBuilder.buildMessage("base", "-message", "-end").toString());
    }

    @Test
    public void providersReturnTheirAccessors() {
        // Only non-null is asserted; no member of any accessor is called.
        assertNotNull(RstyleableFactory.getRstyleable());
        assertNotNull(ServiceManagerProvider.serviceManager());
        assertNotNull(StrictModeProvider.strictMode());
        assertNotNull(TelephonyManagerProvider.telephonyManager());
    }
}

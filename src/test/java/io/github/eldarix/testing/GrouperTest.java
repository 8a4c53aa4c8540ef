/*
 * Tests Grouper.canIRun, which decides whether a test method runs. It reads a grouping expression
 * from the "grouping" system property, the @Grouping tags on the class and the method, and the
 * @Remotable run types. The helper sets the property and passes the annotations it reads by
 * reflection. The AfterEach method restores the property value captured when the test instance was
 * built.
 */
package io.github.eldarix.testing;

import io.github.eldarix.qray.runtime.Remotable;
import io.github.eldarix.qray.runtime.Remotype;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GrouperTest {
    @Grouping({ "Smoke", "slow" })
    @Remotable(type = Remotype.DISABLED)
    static class Cases {
        public void plain() {
        }

        @Grouping({ "-slow", "fast" })
        @Remotable(type = Remotype.LOCAL)
        public void quick() {
        }
    }

    /**
     * Read once per test instance, before canIRun changes the property.
     */
    final String old = System.getProperty("grouping");

    @AfterEach
    void restoreGrouping() {
        if (old == null) {
            System.clearProperty("grouping");
        } else {
            System.setProperty("grouping", old);
        }
    }

    static boolean canIRun(String grouping, String method, boolean remote) throws Exception {
        if (grouping == null) {
            System.clearProperty("grouping");
        } else {
            System.setProperty("grouping", grouping);
        }
        // getMethod finds only public methods, which is why the Cases methods are public.
        Method m = Cases.class.getMethod(method);
        return Grouper.canIRun(method, remote, m.getAnnotation(Grouping.class), m.getAnnotation(Remotable.class),
                Cases.class);
    }

    @Test
    void groupingExpressionOverClassAndMethodGroups() throws Exception {
        assertTrue(canIRun(null, "plain", false));
        assertTrue(canIRun("smoke & slow", "plain", false));
        assertFalse(canIRun("fast", "plain", false));
        assertTrue(canIRun("smoke & fast & !slow", "quick", false));
        assertFalse(canIRun("slow", "quick", false));
    }

    @Test
    void namesAndRunModeAreVariables() throws Exception {
        // The method's simple name is a variable, and so is the lower-cased full class name plus
        // "." and the method name.
        assertTrue(canIRun("quick", "quick", false));
        assertTrue(canIRun(Cases.class.getName().toLowerCase() + ".plain", "plain", false));
        assertFalse(canIRun("quick", "plain", false));
        // With remote false, "local" is true and "remote" is false.
        assertTrue(canIRun("local", "plain", false));
        assertFalse(canIRun("remote", "plain", false));
    }

    @Test
    void remotableDecidesInRemoteMode() throws Exception {
        // the class is DISABLED when remote; the method's LOCAL wins over it
        assertFalse(canIRun(null, "plain", true));
        // In remote mode quick's LOCAL type makes "local" true and "remote" false, and it outranks
        // the class's DISABLED.
        assertTrue(canIRun("local", "quick", true));
        assertFalse(canIRun("remote", "quick", true));
        assertTrue(Grouper.canWeRun(true, null, Cases.class));
    }
}

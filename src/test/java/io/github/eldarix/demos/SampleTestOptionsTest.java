/*
 * Checks that evaluating an expression with RbpCheckOptions collects every variable name and the
 * names involved in an on(...) call, and that any other call makes evaluation fail.
 */
package io.github.eldarix.demos;

import io.github.eldarix.utils.Evaluator;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SampleTestOptionsTest {
    @Test
    void collectsVariablesAndOnCalls() {
        SampleTest.RbpCheckOptions op = new SampleTest.RbpCheckOptions();
        new Evaluator("rbp.ac.ed.on(cxt.targetuser) or proxy.Ec", "", "", true).run(null, null, op);
        // vars is a set and holds every dotted name, including proxy.Ec, which is not part of the
        // call.
        assertEquals(new HashSet<>(Arrays.asList("rbp.ac.ed", "cxt.targetuser", "proxy.Ec")), op.vars);
        // rbpChecks keeps order: the name before .on comes first and its argument second.
        assertEquals(Arrays.asList("rbp.ac.ed", "cxt.targetuser"), op.rbpChecks);
        assertFalse(op.error);
        // A call to a function other than on makes run throw.
        assertThrows(RuntimeException.class,
                () -> new Evaluator("other(x)", "", "", true).run(null, null, new SampleTest.RbpCheckOptions()));
    }
}

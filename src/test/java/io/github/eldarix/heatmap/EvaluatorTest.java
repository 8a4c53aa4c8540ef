/*
 * Tests a string evaluator that runs over a map of variable values and returns a string in which
 * empty means false. A constructor parses the expression and throws on bad syntax. The same object
 * can then be run many times with run or runBool. Calls are passed to an overridable handleCall
 * hook.
 */
package io.github.eldarix.heatmap;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EvaluatorTest {
    /**
     * Holds one non-empty value, one empty value and one distinct value, so the result shows which
     * operand was returned.
     */
    static Map<String, String> vars() {
        Map<String, String> m = new HashMap<>();
        m.put("a", "1");
        m.put("b", "");
        m.put("c", "red");
        return m;
    }

    @Test
    void operatorsAndTernary() {
        // The | operator returns the first non-empty operand's value, not a flag: b is empty, so
        // c's "red" comes back.
        assertEquals("red", new Evaluator("b | c").run(vars()));
        assertEquals("", new Evaluator("a & b").run(vars()));
        assertEquals("", new Evaluator("!a").run(vars()));
        // !b turns the empty b into a non-empty value, so & goes on and returns a's "1".
        assertEquals("1", new Evaluator("!b & a").run(vars()));
        // The text after # is dropped, leaving a ? c : b.
        assertEquals("red", new Evaluator("a ? c : b # comment").run(vars()));
        assertEquals("1", new Evaluator("b ? c : a").run(vars()));
        assertTrue(new Evaluator("(b | a) & !(b & a)").runBool(vars()));
        // An unknown variable with a null map evaluates to false and does not throw.
        assertFalse(new Evaluator("unknown").runBool(null));
    }

    @Test
    void callsGoThroughHandleCall() {
        Evaluator ev = new Evaluator("f(a, c) | b", "id1") {
            @Override
            protected String handleCall(String name, String[] paras) {
                return name + ":" + String.join(",", paras);
            }
        };
        // Arguments are evaluated before the hook sees them, so a gives 1 and c gives red; the
        // non-empty result then wins the |.
        assertEquals("f:1,red", ev.run(vars()));
        assertEquals("id1", ev.getId());
    }

    @Test
    void snapshotAndBadExpressions() {
        assertEquals("  &\na   b\n", new Evaluator("a & b").getSapshot());
        // Each bad string must fail in the constructor, so parsing is eager; the third argument
        // labels the failing case.
        for (String bad : new String[] { "a &", "(a", "a b", "a ? b", "f(a,)", "\\q" }) {
            assertThrows(RuntimeException.class, () -> new Evaluator(bad), bad);
        }
    }
}

/*
 * Tests Expression, which adds arithmetic, numeric comparisons, ==, nested ternaries and backslash
 * escapes to the truthy-string logic. An optional APIs object resolves calls and unknown names.
 * Parse errors throw in the constructor. Run-time errors throw from run, for example when the APIs
 * object returns null for a call. A null text gives an invalid expression instead of an exception.
 */
package io.github.eldarix.utils;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static io.github.eldarix.utils.EvaluatorTest.vars;

class ExpressionTest {
    @Test
    void arithmeticAndEqualityInsideLargerExpressions() {
        // 6*7 is 42, 20/4 is 5 and 10%4 is 2, so 42 + 5 - 2 gives 45. * / % bind tighter than +
        // and -.
        Map<String, String> v = vars("a", "6", "b", "7", "c", "20", "d", "4", "e", "10", "f", "4");
        assertEquals("45", new Expression("a * b + c / d - e % f", null, null).run(v));
        // Names that are not variables evaluate to their own text, so same and other act as
        // literals.
        Expression eq = new Expression("x == 3 ? same : other", null, null);
        assertEquals("same", eq.run(vars("x", "3")));
        assertEquals("other", eq.run(vars("x", "4")));
        assertEquals("1", new Expression("x != 3 & x * 2 = 8", null, null).run(vars("x", "4")));
        assertEquals("", new Expression("x != 3", null, null).run(vars("x", "3")));
        // (4 + 1) * 2 is 10, so >= 10 holds and the | is true.
        assertTrue(new Expression("(x + 1) * 2 >= 10 | !y", null, null).runBool(vars("x", "4", "y", "1")));
        // Unary minus applies to x: 2 * -3 gives -6.
        assertEquals("-6", new Expression("2 * -x", null, null).run(vars("x", "3")));
        // The backslash makes - plain text, so no subtraction happens.
        assertEquals("a-b", new Expression("a\\-b", null, null).run(null));
        // a ? (b ? p : q) : r
        Expression nested = new Expression("a ? b ? p : q : r", null, null);
        assertEquals("q", nested.run(vars("a", "1", "b", "")));
        assertEquals("r", nested.run(vars("a", "", "b", "1")));
    }

    @Test
    void callsAndErrors() {
        Expression.APIs apis = new Expression.APIs() {
            public String handleCall(String name, String[] paras, Object uo) {
                return name.equals("max") ? "" + Math.max(Long.parseLong(paras[0]), Long.parseLong(paras[1])) : null;
            }

            public String resolve(String arg, Object uo) {
                return arg.equals("ten") ? "10" : null;
            }
        };
        // resolve turns ten into 10, max(10, 3) gives 10, and adding 2 gives 12.
        assertEquals("12", new Expression("max(ten, 3) + 2", apis, null).run(null));
        assertThrows(RuntimeException.class, () -> new Expression("min(1, 2)", apis, null).run(null));
        assertThrows(RuntimeException.class, () -> new Expression("a * ", null, null));
        assertThrows(RuntimeException.class, () -> new Expression("(a", null, null));
        assertFalse(new Expression(null, null, null).isValid());
    }
}

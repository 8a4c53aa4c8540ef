/*
 * Tests the utils Evaluator, which works on string values. It supports |, &, ! and their word
 * forms, = and != comparisons, @ literals, ternaries and # comments. run2 returns the value string
 * and run returns a boolean. The constructor's second argument is the value of a missing variable.
 * A parse error is recorded instead of thrown.
 */
package io.github.eldarix.utils;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EvaluatorTest {
    /**
     * Reads key, value pairs; an odd count throws ArrayIndexOutOfBoundsException. ExpressionTest
     * reuses this helper.
     */
    static Map<String, String> vars(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void operatorsLiteralsAndTernary() {
        // = and != bind looser than and/or, so comparisons go in brackets
        Map<String, String> v = vars("a", "1", "b", "", "c", "red");
        assertEquals("red", new Evaluator("b | c", null, null).run2(v, null, null));
        assertEquals("", new Evaluator("a & b", null, null).run2(v, null, null));
        assertEquals("1", new Evaluator("!b & a", null, null).run2(v, null, null));
        // a & !b is non-empty, so the branch takes @yes, whose value is the text "yes".
        assertEquals("yes", new Evaluator("a & !b ? @yes : @no # comment", null, null).run2(v, null, null));
        assertEquals("no", new Evaluator("b ? @yes : @no", null, null).run2(v, null, null));
        assertTrue(new Evaluator("(c = @red) and not (c != @red)", null, null).run(v, null, null));
        // a != after a tighter operator: (a & b) != c
        assertTrue(new Evaluator("a & b != c", null, null).run(v, null, null));
        assertTrue(new Evaluator("c = @Red", null, null).run(v, null, null));
        assertFalse(new Evaluator("c = @Red", null, null, true).run(v, null, null));
    }

    @Test
    void defaultVariableValueAndParseErrors() {
        assertNull(new Evaluator("missing | a", null, null).run2(vars("a", "1"), null, null));
        assertEquals("1", new Evaluator("missing | a", "", null).run2(vars("a", "1"), null, null));
        // A null map is accepted, and each variable then takes the default.
        assertTrue(new Evaluator("!missing", "", null).run(null, null, null));
        Evaluator bad = new Evaluator("a & (b", "", null);
        // The error is kept as a message, and run on such an evaluator returns false instead of
        // throwing.
        assertEquals("not enclosed bracket", bad.getParseError());
        assertFalse(bad.run(vars("a", "1", "b", "1"), null, null));
    }
}

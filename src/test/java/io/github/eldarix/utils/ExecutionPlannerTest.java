/*
 * Tests ExecutionPlanner, which parses a filter over a list of objects with an optional "-
 * action(args)" tail. Actions come from the context's resolveAction. The tests cover splitting a
 * plan into a prefilter and an action (precutable, sorcutable), and running a whole plan. They
 * also cover precute, which streams leaves and operators to a FilterAccessor in postfix order, the
 * this and value variables, and serialize. Errors such as an unresolved variable are stored in the
 * context and not thrown.
 */
package io.github.eldarix.utils;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionPlannerTest {
    /** Resolves sort(by: ...) to a sort of the input maps by that field. */
    static class Context extends ExecutionPlanner.ExecContext {
        @Override
        public ExecutionPlanner.FilterAction resolveAction(String name) {
            if (!name.equals("sort")) {
                return null;
            }
            return (input, cxt) -> {
                String by = cxt.get("by");
                // Sorting a copy leaves the caller's list in its order.
                List<Object> ret = new ArrayList<>(input);
                ret.sort(Comparator.comparing(o -> (String) ((Map) o).get(by)));
                return ret;
            };
        }
    }

    static Map<String, Object> row(String name, String a, String b) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("a", a);
        m.put("b", b);
        return m;
    }

    static String names(List<Object> rows) {
        StringBuilder sb = new StringBuilder();
        for (Object r : rows) {
            sb.append(((Map) r).get("name"));
        }
        return sb.toString();
    }

    /**
     * The rows are z(a1,b3), y(a2,b9), x(a1,b5) and w(a1,b1). Arrays.asList gives a fixed-size
     * list.
     */
    final List<Object> rows = Arrays.asList(row("z", "1", "3"), row("y", "2", "9"), row("x", "1", "5"),
            row("w", "1", "1"));

    @Test
    void prefilterThenSortOverAListOfMaps() {
        // a = 1 and b > 2 keeps z (b3) and x (b5). w fails on b1 and y on a2. Sorting by name
        // gives "xz".
        ExecutionPlanner plan = new ExecutionPlanner("a = 1 and b > 2 - sort(by: @name)", false, true);
        assertTrue(plan.precutable());
        assertTrue(plan.sorcutable());
        Context cxt = new Context();
        List<Object> ret = plan.execute(cxt, rows, true);
        // getErr serves as the assertion message, so a failure shows the stored error.
        assertFalse(cxt.hasErr(), cxt.getErr());
        assertEquals("xz", names(ret));
    }

    @Test
    void wholePlanWithoutSplitting() {
        Context cxt = new Context();
        // a != 1 or b < 2 keeps y (a2) and w (b1). z and x have a1 and b above 2. Sorting gives
        // "wy".
        List<Object> ret = new ExecutionPlanner("this * (a != 1 or b < 2) - sort(by: @name)", false, false)
                .execute(cxt, rows);
        assertFalse(cxt.hasErr(), cxt.getErr());
        assertEquals("wy", names(ret));
        // The unknown name does not throw; the message is left in the reused context.
        new ExecutionPlanner("nothing", false, false).execute(cxt, rows);
        assertEquals("can not resolve variable@nothing", cxt.getErr());
    }

    @Test
    void precutePassesLeavesAndOperators() {
        // not binds tighter than >=: (not b) >= x
        List<String> seen = new ArrayList<>();
        ExecutionPlanner.FilterAccessor accessor = new ExecutionPlanner.FilterAccessor() {
            public void operate(String op) {
                seen.add(op);
            }

            public String resolve(String str) {
                return "col_" + str;
            }

            public void leaf(String leaf, boolean isConst) {
                seen.add(leaf + (isConst ? "!" : ""));
            }
        };
        // Variables pass through resolve and gain "col_". Constants arrive through leaf and gain
        // "!". Operators follow their operands, and the sort tail is never passed.
        new ExecutionPlanner("a = 1 and not b >= @x - sort(by: @name)", false, true).precute(new Context(), accessor);
        assertEquals(Arrays.asList("col_a", "1!", "eq", "!", "col_b", "not", "x!", "gte", "and"), seen);
        seen.clear();
        ExecutionPlanner.ExecContext cxt = new Context();
        ExecutionPlanner inList = new ExecutionPlanner("b in (3, 5) - sort(by: @name)", false, true);
        inList.precute(cxt, accessor);
        assertFalse(cxt.hasErr(), cxt.getErr());
        assertEquals(Arrays.asList("col_b", "3!", "5!", "paral", "in"), seen);
        assertEquals("xz", names(inList.execute(cxt, rows, true)));
    }

    @Test
    void thisIsReadNotChanged() {
        Context cxt = new Context();
        List<Object> input = new ArrayList<>(rows);
        assertTrue(new ExecutionPlanner("not this", false, false).execute(cxt, input).isEmpty());
        assertEquals(5, new ExecutionPlanner("(this, 1)", false, false).execute(cxt, input).size());
        // Neither run changed the input list.
        assertEquals(rows, input);
        assertFalse(cxt.hasErr(), cxt.getErr());
        // With plain integers, value > 1 keeps 2 and 3.
        assertEquals(Arrays.asList(2, 3), new ExecutionPlanner("this * value > 1", false, false)
                .execute(cxt, Arrays.asList(1, 2, 3)));
    }

    @Test
    void serializeWritesEveryToken() {
        // The expected string fixes the encoded form of each token, in order.
        assertEquals("01:a-21:1701:b-21:285", new ExecutionPlanner("a = 1 and b > 2", false, false).serialize());
    }
}

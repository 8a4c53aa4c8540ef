/*
 * Tests Evaluaton, which builds several "id: expression" lines into one evaluator, drops malformed
 * lines, evaluates every expression for given item values, and calls registered functions.
 */
package io.github.eldarix.heatmap;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EvaluatonTest {
    /**
     * Maps a, b and c to the given numbers in the evaluator's own item order; any other item gets
     * 0.
     */
    static int[] values(Evaluaton ev, int a, int b, int c) {
        String[] items = ev.getItems();
        int[] vals = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            vals[i] = "a".equals(items[i]) ? a : "b".equals(items[i]) ? b : "c".equals(items[i]) ? c : 0;
        }
        return vals;
    }

    @Test
    void evaluatesSeveralExpressionsWithACall() {
        Evaluaton ev = Evaluaton.buildEvaluation("x: a & b", "y: a | f(c, b)", "z: !a", "no id here", "1-x: q",
                "w: (a");
        // Only x, y and z remain; the line without an id, the one with id 1-x and the one with an
        // unclosed bracket are dropped.
        assertArrayEquals(new String[] { "x", "y", "z" }, ev.getIds());
        List<String> calls = new ArrayList<>();
        // The callback reads its arguments from paras starting at index base, and also gets their
        // count, their names and the user object passed to evaluate.
        ev.setAPI("f", (name, base, count, paras, names, uo) -> {
            calls.add(name + Arrays.toString(names) + uo);
            return paras[base] + paras[base + 1];
        });
        // With a=1, b=1 and c=0, x and y are 1 and z is 0.
        assertArrayEquals(new int[] { 1, 1, 0 }, ev.evaluate(values(ev, 1, 1, 0), "u"));
        // the call's value is y's result once a is 0, whatever the previous run left behind
        assertArrayEquals(new int[] { 0, 6, 1 }, ev.evaluate(values(ev, 0, 1, 5), "u"));
        // The recorded call lists its argument names in source order, c before b, followed by the
        // user object u.
        assertEquals("f[c, b]u", calls.get(0));
    }

    @Test
    void callsInSeveralExpressionsAndNestedCalls() {
        Evaluaton ev = Evaluaton.buildEvaluation("x: f(a)", "y: f(b)", "z: g(f(a, b))");
        // count gives the number of arguments, so f adds the second only when present; e.g. f(a,
        // b) with a=1, b=2 gives 13, and g with one argument gives 100+13.
        ev.setAPI("f", (name, base, count, paras, names, uo) -> 10 + paras[base] + (count > 1 ? paras[base + 1] : 0));
        ev.setAPI("g", (name, base, count, paras, names, uo) -> count * 100 + paras[base]);
        assertArrayEquals(new int[] { 11, 12, 113 }, ev.evaluate(values(ev, 1, 2, 0), null));
    }

    @Test
    void expressionsDoNotShareIntermediateNodes() {
        Evaluaton ev = Evaluaton.buildEvaluation("x: a | b", "y: c | b");
        // With a=1 and b=c=0, y must be 0; setting c to 1 then makes y 1.
        assertArrayEquals(new int[] { 1, 0 }, ev.evaluate(values(ev, 1, 0, 0), null));
        assertArrayEquals(new int[] { 1, 1 }, ev.evaluate(values(ev, 1, 0, 1), null));
        // A build whose lines are all malformed returns null.
        assertNull(Evaluaton.buildEvaluation("bad", ": a"));
    }

    @Test
    void treeDescListsNodesLinksAndMarkers() {
        String[] lines = Evaluaton.buildEvaluation("x: a & !b").getTreeDesc().split("\n");
        // The description starts with the node count, then one label per node, then two more
        // lines.
        int count = Integer.parseInt(lines[0]);
        assertEquals(count + 3, lines.length);
        List<String> labels = Arrays.asList(lines).subList(1, count + 1);
        // For a & !b the labels include a, b and a nop node.
        assertTrue(labels.containsAll(Arrays.asList("a", "b", "nop")));
        // The last line carries the ! marker.
        assertTrue(lines[count + 2].contains("!"));
    }
}

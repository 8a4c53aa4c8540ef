/*
 * Tests a static registry of boolean filters written over bracketed labels, where each label maps
 * to a bit index and evaluation reads a BitSet. add parses a filter, stores it and returns its
 * index. get only looks an index up. The string form of evaluate works without a prior add.
 * rejectsBadInput expects zero stored filters after its failures, so a rejected add stores
 * nothing.
 */
package io.github.eldarix.misc;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyFilterTest {
    @BeforeEach
    void init() {
        Map<String, Integer> labels = new HashMap<>();
        labels.put("[a]", 0);
        labels.put("[B]", 1);
        labels.put("[c]", 2);
        labels.put("[skipped]", -1);
        ProxyFilter.initialize(labels, true);
    }

    static BitSet bits(int... set) {
        BitSet b = new BitSet();
        for (int i : set) {
            b.set(i);
        }
        return b;
    }

    @Test
    void addAndEvaluateOverBits() {
        // Adding identical text again returns the same index instead of storing a duplicate.
        int idx = ProxyFilter.add("([a] or [b]) and not [c]");
        assertEquals(idx, ProxyFilter.add("([A] OR [B]) AND NOT [C]".toLowerCase()));
        assertEquals(idx, ProxyFilter.get("([a] or [b]) and not [c]"));
        assertTrue(ProxyFilter.evaluate(idx, bits(1), null));
        assertFalse(ProxyFilter.evaluate(idx, bits(1, 2), null));
        assertFalse(ProxyFilter.evaluate(idx, bits(), new int[1]));
        // [true] and [false] are constants: with bit 0 set, true and true or false gives true.
        assertTrue(ProxyFilter.evaluate("[a] and [true] or [false]", bits(0), null));
        ProxyFilter.add("[a] and [true] or [false]");
        assertFalse(ProxyFilter.evaluate("[a] and [true] or [false]", bits(2), null));
        assertTrue(ProxyFilter.evaluate(ProxyFilter.add("not not [a] or [c] and [b]"), bits(0), null));
        assertFalse(ProxyFilter.evaluate(ProxyFilter.get("not not [a] or [c] and [b]"), bits(2), null));
        // Three distinct filters are stored; the repeated adds of the first filter did not count
        // again.
        assertEquals(3, ProxyFilter.getExprsCount());
    }

    @Test
    void rejectsBadInput() {
        assertEquals(-1, ProxyFilter.add("  "));
        assertEquals(-1, ProxyFilter.add(null));
        assertEquals(-1, ProxyFilter.get("[a] or [zz]"));
        assertThrows(RuntimeException.class, () -> ProxyFilter.add("[a] or [zz]"));
        assertThrows(RuntimeException.class, () -> ProxyFilter.add("[skipped]"));
        assertThrows(RuntimeException.class, () -> ProxyFilter.add("[a] xor [b]"));
        assertThrows(RuntimeException.class, () -> ProxyFilter.add("([a] or [b]"));
        assertThrows(RuntimeException.class, () -> ProxyFilter.add("[a"));
        assertEquals(0, ProxyFilter.getExprsCount());
    }
}

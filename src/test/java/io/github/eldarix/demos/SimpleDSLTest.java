/*
 * Tests the process DSL: parsing the shipped sample file, expanding a sub_process in place,
 * treating a bracketed parameter list as several sources, and reporting errors. getDesc is read as
 * a node count, one line per node name, then comma-separated edges between node indexes.
 */
package io.github.eldarix.demos;

import io.github.eldarix.utils.FileUtils;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleDSLTest {
    @Test
    void shippedSampleDescribesItsProcess() throws Exception {
        // sample.txt is read relative to the working directory the tests run in.
        SimpleDSL dsl = SimpleDSL.parse(FileUtils.readAllText("sample.txt", "utf-8"));
        SimpleDSL[] processes = dsl.findChildren("process");
        assertEquals(1, processes.length);
        assertEquals("order_flow", processes[0].getName());
        // The lines are the node count, three node names, the edges 0-1,1-2 between their indexes,
        // and a last line of indexes.
        assertEquals("3\norders\nvalid_orders\norder_cache\n0-1,1-2\n0,1,2", dsl.getDesc("order_flow"));
    }

    @Test
    void subProcessIsExpandedAndErrorsAreReported() {
        SimpleDSL dsl = SimpleDSL.parse("src : kafka\nsink : redis\n"
                + "inner : sub_process {\n execute = filter(src) -> sink\n}\n"
                + "main : process {\n execute = src -> inner\n}\n");
        // main runs src, then inner expanded in place: filter(src) -> sink
        String[] desc = dsl.getDesc("main").split("\n");
        assertEquals("3 src filter sink", String.join(" ", desc[0], desc[1], desc[2], desc[3]));
        // Edge order is not asserted, only that both links exist.
        assertTrue(Arrays.asList(desc[4].split(",")).containsAll(Arrays.asList("0-1", "1-2")));
        // a step of parameters alone: both sources feed sink
        desc = SimpleDSL.parse("a : kafka\nb : kafka\nsink : redis\nflow : process {\n execute = (a, b) -> sink\n}\n")
                .getDesc("flow").split("\n");
        // Both parameters link to sink at index 2, giving 0-2 and 1-2.
        assertTrue(Arrays.asList(desc[4].split(",")).containsAll(Arrays.asList("0-2", "1-2")));
        // An execute step naming an undefined node throws when the description is built; the next
        // two inputs fail at parse time.
        assertThrows(RuntimeException.class, () -> SimpleDSL.parse("a : process {\n execute = nowhere\n}").getDesc("a"));
        assertThrows(RuntimeException.class, () -> SimpleDSL.parse("a : kafka {\n"));
        assertThrows(RuntimeException.class, () -> SimpleDSL.parse("a : unknown_base\n"));
    }
}

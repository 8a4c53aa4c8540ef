/*
 * Tests ClassMatcher glob patterns over names split by a separator. * covers part of one segment,
 * and ** spans one or more segments. A line starting with '-' excludes names. matchClasses filters
 * an array of names with newline-separated patterns.
 */
package io.github.eldarix.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClassMatcherTest {
    /**
     * Returns one '1' or '0' per name, so a single assertion covers several names.
     */
    static String matches(String patterns, char sp, String... names) {
        ClassMatcher cm = new ClassMatcher(patterns.split("\n"), sp);
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(cm.matchSingle(n) ? '1' : '0');
        }
        return sb.toString();
    }

    @Test
    void doubleStarBetweenConstants() {
        assertEquals("1100", matches("com.**.Foo", '.', "com.a.Foo", "com.a.b.Foo", "com.Foo", "org.a.Foo"));
        // A trailing * stays inside the last segment, so FooBar matches.
        assertEquals("1110", matches("com.**.Foo*", '.', "com.a.Foo", "com.a.b.Foo", "com.a.FooBar", "com.Foo"));
    }

    @Test
    void singleAndTrailingWildcardsAndSeparators() {
        assertEquals("110", matches("com.**", '.', "com.a", "com.a.b", "com"));
        assertEquals("100", matches("com.*", '.', "com.a", "com.a.b", "com"));
        assertEquals("110", matches("**.test.remote.**", '.', "io.x.test.remote.T", "a.test.remote.b.C", "io.test.T"));
        assertEquals("101", matches("/*", '/', "/index.html", "/css/a.css", "/"));
        assertEquals("111", matches("/**", '/', "/index.html", "/css/a.css", "/"));
    }

    @Test
    void negativePatterns() {
        // A later negative line removes names that an earlier line included.
        assertEquals("101", matches("com.**\n-com.internal.**", '.', "com.a", "com.internal.x", "com.b.c"));
        // Negative lines alone match nothing.
        assertEquals("10", matches("-org.**", '.', "com.a", "org.a"));
        // Matches keep the input order, and no match gives null, not an empty array.
        assertArrayEquals(new String[] { "com.a", "com.b" },
                ClassMatcher.matchClasses("com.*\n-com.c", new String[] { "com.a", "org.a", "com.b", "com.c" }));
        assertNull(ClassMatcher.matchClasses("x.*", new String[] { "y.a" }));
    }
}

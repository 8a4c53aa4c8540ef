/*
 * Tests Profiles.loadProfile. It reads top-level key=value lines and @name{...} blocks, where
 * @child=parent{ takes in the parent's keys. key==value marks a value whose $name$ placeholders
 * are filled in. Properties given to setOverwrittenProps beat the profile's own values. The last
 * two arguments control system-property lookup and strictness. The overwritten props are static
 * state, so AfterEach resets them.
 */
package io.github.eldarix.utils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfilesTest {
    /**
     * SAMPLE never sets domain, so the test supplies it as an overwritten property.
     */
    static final String SAMPLE = "\ntestFrmk=restassured\n\n@base_server{\n"
            + "    consulAPI==$root$/pingConsul\n"
            + "    root==https://$host$.$domain$\n"
            + "    plumberAlgo=asymmetric\n"
            + "    plumberAPI==https://tokenservice.$domain$/public/mockJwtToken/$plumberAlgo$?userId=$userId$\n"
            + "}\n\n@dev=base_server {\n    host=sample-svc\n    d2omain=abc\n}";

    @AfterEach
    void clearOverwritten() {
        Profiles.setOverwrittenProps(null);
    }

    @Test
    void sampleDevProfileWithOverwrittenDomain() {
        Properties ov = new Properties();
        ov.setProperty("domain", "abc");
        Profiles.setOverwrittenProps(ov);
        Properties pp = Profiles.loadProfile("dev", SAMPLE, false, false);
        assertEquals("restassured", pp.getProperty("testFrmk"));
        assertEquals("https://sample-svc.abc", pp.getProperty("root"));
        assertEquals("https://sample-svc.abc/pingConsul", pp.getProperty("consulAPI"));
        assertEquals("abc", pp.getProperty("domain"));
        assertEquals("https://tokenservice.abc/public/mockJwtToken/asymmetric?userId=$userId$",
                pp.getProperty("plumberAPI"));
    }

    @Test
    void inheritanceOverridesAndOverwrittenWins() {
        String text = "a=common\n@base{\nb=base\nc=base\n}\n@child=base{\nc==$b$-child\n}";
        // The base profile also gets top-level keys such as a.
        Properties base = Profiles.loadProfile("base", text, false, false);
        assertEquals("base", base.getProperty("c"));
        assertEquals("common", base.getProperty("a"));
        Properties child = Profiles.loadProfile("child", text, false, false);
        // $b$ comes from the base profile, giving base-child.
        assertEquals("base-child", child.getProperty("c"));
        assertEquals("base", child.getProperty("b"));
        Properties ov = new Properties();
        ov.setProperty("c", "over");
        Profiles.setOverwrittenProps(ov);
        // The overwritten c beats the child's own definition.
        assertEquals("over", Profiles.loadProfile("child", text, false, false).getProperty("c"));
    }

    @Test
    void systemPropsStrictAndUnknownProfile() {
        String text = "@p{\nv==x-$profilesTestSys$\n}";
        System.setProperty("profilesTestSys", "sys");
        try {
            // With (true, true) the system property fills the placeholder. With (false, false) it
            // stays literal. With (false, true) the unfilled placeholder throws.
            assertEquals("x-sys", Profiles.loadProfile("p", text, true, true).getProperty("v"));
            assertEquals("x-$profilesTestSys$", Profiles.loadProfile("p", text, false, false).getProperty("v"));
            assertThrows(IllegalArgumentException.class, () -> Profiles.loadProfile("p", text, false, true));
        } finally {
            // Clearing in finally keeps the property from leaking into other tests.
            System.clearProperty("profilesTestSys");
        }
        // An unknown profile name throws, and the message names it.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Profiles.loadProfile("qa", text, false, false));
        assertTrue(e.getMessage().contains("qa"));
        assertNull(Profiles.loadProfile("p", "@p{\n}", false, false).getProperty("v"));
    }
}

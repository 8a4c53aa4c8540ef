/*
 * Tests QRayTestBase helpers in local mode. They cover config lookup that prefers keys with the
 * provider prefix, the whole config as properties text, an in-memory log emptied on read, and the
 * zip, pack and file helpers. Config comes from extraProps, set through
 * QRayRemoteTest.useExtraProps. BeforeAll installs it and AfterAll puts the earlier value back, so
 * other test classes keep their own config.
 */
package io.github.eldarix.testing;

import io.github.eldarix.test.remote.QRayRemoteTest;
import io.github.eldarix.utils.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Local mode: the class is not in a remote package. */
class RemoteTestBaseTest extends QRayTestBase {
    /**
     * The earlier extraProps; null means it was unset, and restoring then clears it.
     */
    static String old;

    @BeforeAll
    static void configure() {
        // Entries are separated by ';'. Both url and prov.url are given, so the test can show
        // which one the provider chooses.
        old = QRayRemoteTest.useExtraProps(";prov.url=http://prov;url=http://plain;only=base");
    }

    @AfterAll
    static void restore() {
        QRayRemoteTest.useExtraProps(old);
    }

    /**
     * This provider makes getConfig try "prov." + key before the bare key.
     */
    @Override
    public String getProvider() {
        return "prov";
    }

    @Test
    void configWithProviderPrefixFallbackAndAsText() throws Exception {
        assertFalse(isRemoteMode());
        // prov.url beats url. "only" has no prefixed form, so it falls back to the bare key.
        // qrayServer is unset here and yields a default.
        assertEquals("http://prov", getConfig("url"));
        assertEquals("base", getConfig("only"));
        assertEquals("http://localhost:8080", getConfig("qrayServer"));
        assertNull(getConfig(":class:x"));
        Properties all = new Properties();
        // getConfig(null) returns all config as properties text: the raw prefixed key, the
        // resolved url, and _provider.
        all.load(new StringReader(getConfig(null)));
        assertEquals("http://prov", all.getProperty("url"));
        assertEquals("http://prov", all.getProperty("prov.url"));
        assertEquals("base", all.getProperty("only"));
        assertEquals("prov", all.getProperty("_provider"));
    }

    @Test
    void logCollectsUntilCleared() {
        assertNull(clearLog());
        log("first");
        log((Object) null);
        log(new IllegalStateException("logged"));
        String text = clearLog();
        // Entries end with \r\n. A null entry is accepted, and an exception is written with its
        // class name and message.
        assertTrue(text.startsWith("first\r\n"));
        assertTrue(text.contains("IllegalStateException: logged"));
        assertEquals("", clearLog());
    }

    @Test
    void zipPackAndFileRoundTrips() throws Exception {
        // Text that was never zipped passes through unzip unchanged, even a short string such as
        // "abcd".
        assertEquals("héllo\nwörld", unzip(zip("héllo\nwörld")));
        assertEquals("plain text", unzip("plain text"));
        assertEquals("abcd", unzip("abcd"));
        List<String> data = Arrays.asList("a", null, "ü");
        // pack and unpack keep order and null elements, and a null input gives null.
        assertEquals(data, unpack(pack(data), List.class));
        assertNull(pack(null));
        assertNull(unpack(null, Object.class));
        // readFileSafe returns null for a missing file instead of throwing.
        assertEquals(FileUtils.readAllText("sample.txt", "utf-8"), readFileString("sample.txt"));
        assertNull(readFileSafe("no/such/file"));
    }
}

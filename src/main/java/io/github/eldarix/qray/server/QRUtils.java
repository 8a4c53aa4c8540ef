/*
 * Transport helpers shared by the qray client and server. A length-prefixed format packs a string
 * array into one string for requests and replies. Base64 and deflate carry binary payloads:
 * serialized results are deflated, then Base64 encoded, and decoding runs the same steps in
 * reverse.
 */
package io.github.eldarix.qray.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * qray传输编码：字符串数组打包，Base64，deflate压缩。
 */
public class QRUtils {
    /**
     * 打包字符串数组：每项为 长度:内容，null 为 -。
     */
    public static String _pack(String[] items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (s == null) {
                sb.append('-');
            } else {
                // The length counts UTF-16 chars, as substring does in _unpack; e.g. {"ab", null,
                // ""} packs to 2:ab-0: with no separators needed.
                sb.append(s.length()).append(':').append(s);
            }
        }
        return sb.toString();
    }

    public static String[] _unpack(String data) {
        List<String> ret = new ArrayList<>();
        int p = 0;
        while (p < data.length()) {
            // A '-' where an item starts is always the null marker, because a real item begins
            // with the digits of its length.
            if (data.charAt(p) == '-') {
                ret.add(null);
                p++;
                continue;
            }
            int c = data.indexOf(':', p);
            if (c < 0) {
                throw new IllegalArgumentException("invalid packed data at " + p);
            }
            // The length, not a delimiter, ends the content, so items may hold ':' or '-'; a
            // non-numeric prefix makes parseInt throw and a length past the end makes substring
            // throw.
            int end = c + 1 + Integer.parseInt(data.substring(p, c));
            ret.add(data.substring(c + 1, end));
            p = end;
        }
        // An empty string unpacks to an empty array.
        return ret.toArray(new String[0]);
    }

    public static String encodeBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decodeBase64(String data) {
        return Base64.getDecoder().decode(data);
    }

    public static byte[] deflateDataBlock(byte[] data) {
        Deflater def = new Deflater();
        def.setInput(data);
        // finish() marks the input as complete, so the loop runs until every compressed byte,
        // trailer included, has been emitted.
        def.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) {
            out.write(buf, 0, def.deflate(buf));
        }
        // end() releases the native zlib memory held by the Deflater.
        def.end();
        return out.toByteArray();
    }

    /** 解压；数据不是完整的deflate数据时抛出异常。 */
    public static byte[] inflateDataBlock(byte[] data) throws DataFormatException {
        Inflater inf = new Inflater();
        inf.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // Zero output while more input or a dictionary is needed means the data ended
                // early; the loop would otherwise never reach finished().
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    throw new DataFormatException("data is not deflated or is incomplete");
                }
                out.write(buf, 0, n);
            }
        } finally {
            // The finally releases native memory even when the data is rejected.
            inf.end();
        }
        return out.toByteArray();
    }
}

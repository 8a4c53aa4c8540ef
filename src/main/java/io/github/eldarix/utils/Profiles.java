/*
 * Builds one Properties set from a profile text. Parsing sorts lines into common lines and named
 * blocks, each block with an optional base name. Common lines are applied first, then the chosen
 * profile's base chain from the root down, so the last assignment of a key wins. Override
 * properties then replace plain values and templates alike, and templates are resolved last
 * through recursive $name$ lookup. The values, templates and resolving fields hold the state of a
 * single load, and each loadProfile call makes a new object.
 */
package io.github.eldarix.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 多环境配置（profile）。文本格式：
 * key=value 为普通值；key==template 为模板，其中 $name$ 替换为该属性的最终值（可递归）；
 * 块外的行为所有profile共有；@name{ ... } 定义一个profile，@name=base { ... } 从base继承并覆盖。
 * 覆盖属性（setOverwrittenProps）优先于文本中的值。
 */
public class Profiles {
    /**
     * Names may hold word characters, dots and hyphens, e.g. $db.host-1$; a $...$ span holding
     * spaces or other characters is left as it is.
     */
    private static final Pattern VAR = Pattern.compile("\\$([\\w.\\-]+)\\$");

    /**
     * Static, so overrides set once apply to every later load until replaced; null turns them off.
     */
    private static Properties overwrittenProps = null;

    public static void setOverwrittenProps(Properties props) {
        overwrittenProps = props;
    }

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> templates = new LinkedHashMap<>();
    /**
     * Names being resolved on the current lookup path, used to detect cycles such as a==$b$ with
     * b==$a$.
     */
    private final Set<String> resolving = new HashSet<>();
    private boolean withSystemProps;
    private boolean strict;

    /**
     * @param withSystemProps 系统属性也用于解析 $name$
     * @param strict          无法解析的 $name$ 抛出异常，否则原样保留
     */
    public static Properties loadProfile(String name, String text, boolean withSystemProps, boolean strict) {
        List<String> common = new ArrayList<>();
        Map<String, List<String>> blocks = new HashMap<>();
        Map<String, String> bases = new HashMap<>();
        List<String> curr = common;
        // Lines are split on \n only and then trimmed, so \r\n endings also work.
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("@")) {
                // @name{ 或 @name=base {
                String head = line.substring(1, line.endsWith("{") ? line.length() - 1 : line.length());
                // The base follows the first '=', e.g. "@prod=base {" gives profile prod with base
                // "base", while "@dev{" has no base.
                int p = head.indexOf('=');
                String pname = (p < 0 ? head : head.substring(0, p)).trim();
                if (p >= 0) {
                    bases.put(pname, head.substring(p + 1).trim());
                }
                // A repeated profile name replaces the earlier block; a nested header just starts
                // a new block, and any "}" returns to common lines.
                blocks.put(pname, curr = new ArrayList<>());
            } else if (line.equals("}")) {
                curr = common;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                curr.add(line);
            }
        }
        Profiles pf = new Profiles();
        pf.withSystemProps = withSystemProps;
        pf.strict = strict;
        pf.apply(common);
        // Only the requested profile and its bases are applied; an unknown name throws even if the
        // text has no blocks.
        pf.applyProfile(name, blocks, bases, new HashSet<>());
        if (overwrittenProps != null) {
            for (String k : overwrittenProps.stringPropertyNames()) {
                // Removing the template lets an override beat a templated key; overrides are
                // stored as plain values, so $name$ inside them is not expanded.
                pf.templates.remove(k);
                pf.values.put(k, overwrittenProps.getProperty(k));
            }
        }
        Properties ret = new Properties();
        for (String k : pf.values.keySet()) {
            ret.setProperty(k, pf.values.get(k));
        }
        for (String k : pf.templates.keySet()) {
            ret.setProperty(k, pf.lookup(k));
        }
        return ret;
    }

    private void applyProfile(String name, Map<String, List<String>> blocks, Map<String, String> bases,
            Set<String> chain) {
        if (!blocks.containsKey(name)) {
            throw new IllegalArgumentException("unknown profile: " + name);
        }
        // chain holds the profiles on the current inheritance path, so @a=b with @b=a fails here
        // instead of recursing without end.
        if (!chain.add(name)) {
            throw new IllegalArgumentException("circular profile inheritance: " + name);
        }
        if (bases.containsKey(name)) {
            // The base is applied before this block, so the block's own lines overwrite inherited
            // keys.
            applyProfile(bases.get(name), blocks, bases, chain);
        }
        apply(blocks.get(name));
    }

    private void apply(List<String> lines) {
        for (String line : lines) {
            int p = line.indexOf('=');
            // A line without '=' or starting with it has no key and is skipped.
            if (p < 1) {
                continue;
            }
            String key = line.substring(0, p).trim();
            String val = line.substring(p + 1);
            // A second '=' marks a template; e.g. "url==x$h$" stores template "x$h$" and drops any
            // plain url, so a key is always in exactly one of the two maps.
            if (val.startsWith("=")) {
                values.remove(key);
                templates.put(key, val.substring(1).trim());
            } else {
                templates.remove(key);
                values.put(key, val.trim());
            }
        }
    }

    /** 属性的最终值，找不到为null。 */
    private String lookup(String name) {
        String tmpl = templates.get(name);
        if (tmpl == null) {
            String v = values.get(name);
            // A plain value beats a system property, which is looked up only when the key is in
            // neither map.
            return v == null && withSystemProps ? System.getProperty(name) : v;
        }
        // add returns false when the name is already on the path, meaning the template reaches
        // back to itself; the same name used twice in a row is fine, since it is removed after
        // resolving.
        if (!resolving.add(name)) {
            throw new IllegalArgumentException("circular reference of $" + name + "$");
        }
        Matcher m = VAR.matcher(tmpl);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = lookup(m.group(1));
            // In non-strict mode the unresolved token is kept verbatim, e.g. $missing$ stays in
            // the result.
            if (v == null) {
                if (strict) {
                    throw new IllegalArgumentException("can not resolve $" + m.group(1) + "$ in " + name);
                }
                v = m.group();
            }
            // quoteReplacement stops a '$' or '\' in the value from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        resolving.remove(name);
        return sb.toString();
    }
}

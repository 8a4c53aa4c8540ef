/*
 * Decides whether a test case may run, and sets up remote testing once. initRemote skips setup
 * only when testServerOnly is "true". Otherwise it fills in a default remote class pattern if none
 * is given, then calls QInit.init before CLAdapter.initRemoting. canIRun collects lowercased group
 * names as flags with the value "1" into one map: the class annotation first, then the method
 * annotation, then class and method names, then exactly one run-mode flag. It then evaluates
 * "!disabled", joined with any expression from the "grouping" system property, against that map.
 */
package io.github.eldarix.testing;

import io.github.eldarix.qray.instr.CLAdapter;
import io.github.eldarix.qray.runtime.Remotable;
import io.github.eldarix.qray.runtime.Remotype;
import io.github.eldarix.utils.Evaluator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 测试分组
 *
 */
public class Grouper {
    /**
     * 初始化qray测试。
     *
     * @param testClass 带有静态字段baseProps的测试基类，读到的配置会写入该字段。
     */
    public static void initRemote(Class testClass) {
        // Boolean.getBoolean is true only when the property equals "true" ignoring case, so any
        // other value, or no value, runs the setup.
        if (System.getProperty("testServerOnly") == null || !Boolean.getBoolean("testServerOnly")) {
            if (System.getProperty("__qrayDefaultClassPattern") == null) {
                System.out.println("set default pattern for qray classs...");
                System.setProperty("__qrayDefaultClassPattern", ".*\\.test\\.remote\\..*");
            }
            // QInit.init registers the remote handler and runner class before initRemoting is
            // called; initRemoting failures are only printed.
            QInit.init(testClass);
            try {
                CLAdapter.initRemoting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理大类或者case的grouping。
     */
    private static void handleGrouping(Map<String, String> vars, Grouping gp) {
        if (gp == null || gp.value() == null) {
            return;
        }
        // Each entry is trimmed and lowercased; "-x" removes x if an earlier annotation added it,
        // a plain entry adds it, and empty names are ignored. Example: class {"Smoke","Slow"} then
        // method {"-slow"} leaves only smoke.
        for (String s : gp.value()) {
            String g = s.trim().toLowerCase();
            if (g.startsWith("-")) {
                // 使用-表示取消。
                g = g.substring(1).trim();
                if (g.length() > 0 && vars.containsKey(g)) {
                    vars.remove(g);
                }
            } else {
                if (g.length() > 0) {
                    vars.put(g, "1");
                }
            }
        }
    }

    /**
     * 检查类，目前总是允许运行。
     */
    public static boolean canWeRun(boolean remote, Grouping clsGp, Class<?> testCls) {
        return true;
    }

    /**
     * 检查是不是能跑，分组变量来源如下：
     * 1 类注解grouping
     * 2 case注解grouping
     * 3 测试类名称，测试类.case方法，case方法名称。
     * 4 local，remote或disabled：Remotable注解，如果remotable不是UNDEFINED，则使用Remotable，如果是UNDEFINED，则使用类注解。
     * 最后用System.getProperty("grouping")的表达式（并且!disabled）来计算结果。
     */
    public static boolean canIRun(String mtdName, boolean remote, Grouping mtdGp, Remotable remotable,
            Class<?> testCls) {
        // 分组总和，这里先把类的分组都加进来，后面直接overwite即可。
        Map<String, String> vars = new LinkedHashMap<>();
        Grouping clsGp = testCls.getAnnotation(Grouping.class);
        // 先看类的分组。
        handleGrouping(vars, clsGp);
        // 然后看case的分组。
        handleGrouping(vars, mtdGp);
        // 这里添加测试类名称。
        vars.put(testCls.getName().toLowerCase(), "1");
        if (mtdName != null) {
            vars.put(testCls.getName().toLowerCase() + "." + mtdName.toLowerCase(), "1");
            vars.put(mtdName.toLowerCase(), "1");
        }
        // 运行方式变量由下面决定，先去掉注解里的。
        vars.remove("local");
        vars.remove("remote");
        // Not remote gives local; when remote, the method's Remotable is used unless it is null or
        // UNDEFINED, in which case the class annotation is used. LOCAL maps to local, DISABLED or
        // SKIP to disabled, and anything else stays remote.
        String k = "local";
        if (remote) {
            k = "remote";
            if (remotable == null || remotable.type() == Remotype.UNDEFINED) {
                remotable = testCls.getAnnotation(Remotable.class);
            }
            if (remotable != null) {
                if (remotable.type() == Remotype.LOCAL) {
                    k = "local";
                } else if (remotable.type() == Remotype.DISABLED || remotable.type() == Remotype.SKIP) {
                    k = "disabled";
                }
            }
        }
        vars.put(k, "1");
        // 有这里到配置设置的优先级最高。
        String exprStr = System.getProperty("grouping");
        if (exprStr == null) {
            exprStr = "";
        } else {
            exprStr = exprStr.trim();
        }
        // Example: grouping=" smoke | fast " becomes "!disabled & (smoke | fast)", while an unset
        // or blank property gives just "!disabled".
        if (exprStr.length() < 1) {
            exprStr = "!disabled";
        } else {
            exprStr = "!disabled & (" + exprStr + ")";
        }
        Evaluator eval = new Evaluator(exprStr, "", null);
        return eval.run(vars, null, null);
    }
}

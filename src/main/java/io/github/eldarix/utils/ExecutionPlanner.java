/*
 * Parses a small expression language and evaluates it against lists: each value is a list, and
 * truth is judged from its first element. parse scans characters into tokens through parseToken,
 * parseExpr orders them into a postfix chain linked by Token.operate, and getExecution rebuilds
 * that chain as an ExecNode binary tree. With enablePre the tree is split into a boolean-only
 * prefilter, a sort call and the remaining postFilter. execute walks the trees through
 * executeNode, and an ExecContext supplies variables and named actions and records the first error
 * instead of throwing. precute and sorcute instead hand the prefilter and sort trees, in
 * post-order, to a FilterAccessor so they can be carried out elsewhere.
 */
package io.github.eldarix.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 用于执行字串表达式的逻辑计算类，支持判定、比较、过滤、函数调用等
 */
public class ExecutionPlanner
{
    /**
     * Token kinds, ordered by binding strength for binary operators: TRI binds loosest, then STEP,
     * FLTR, OR, AND, IN, EQ and CMP, with NOT tightest. Values of OPER and below mark operands:
     * CONST is a literal, NA is punctuation or an empty operand, and OPER is a name. PARA through
     * CALL are structural nodes built by parseExpr, never read from characters. The OR..NOT range
     * is what the prefilter split and getOperator treat as boolean operators.
     */
    private static final int CONST = -2;
    private static final int NA = -1;
    private static final int OPER = 0;
    private static final int TRI = 1;
    private static final int STEP = 2;
    private static final int FLTR = 3;
    private static final int OR = 4;
    private static final int AND = 5;
    private static final int IN = 6;
    private static final int EQ = 7;
    private static final int CMP = 8;
    private static final int NOT = 9;
    private static final int PARA = 10;
    private static final int PARAL = 11;
    private static final int PARAMAP = 12;
    private static final int MAP = 13;
    private static final int TRE = 14;
    private static final int CALL = 15;
    /**
     * Scanner modes for parse. TOKEN also equals OPER, so it is compared against token kinds in
     * the sort detection.
     */
    private static final int TOKEN = 0;
    private static final int COMMENT = 1;
    private static final int ESCAPE = 2;
    /**
     * A character's index here is looked up in OP_PRIORITIES. '#' sits at index 0 (OPER) and
     * starts a comment that runs to the end of the line.
     */
    private static final String OP_CHARS = "#&|!()?:,-{}=*<>";
    private static final int OP_CMT = 0;

    public interface FilterAction
    {
        /**
         * Receives the current input list, with the call's parameters visible through cxt (names
         * in getParas, values by get), and returns the list that becomes the call's result.
         */
        List<Object> doFilter(List<Object> input, ExecContext cxt);
    }

    /**
     * used when precute and sorcute
     */
    public interface FilterAccessor
    {
        /**
         * apply an operator to the operands collected so far <br>
         * the op is one of the names returned by getOperator in this class
         *
         * @param op operator
         */
        void operate(String op);

        /**
         * resolve a name into a variable, and the var is used in next op
         *
         * @param str a string to be resolved
         */
        String resolve(String str);
        
        /**
         * precuteInternal calls this for each leaf: with the result of resolve and isConst false
         * for a name, with an empty string for an empty operand such as the left side of a not,
         * and with the literal text otherwise.
         */
        void leaf(String leaf, boolean isConst);
    }

    /**
     * Carries variables, the parameter names of the current call and the first error across one
     * evaluation; subclasses supply the named actions that names without a variable resolve to.
     */
    public static abstract class ExecContext
    {
        private String err = null;
        private boolean fatal = false;
        private List initData;
        /**
         * executeNode swaps this map out during CALL and FLTR evaluation and puts the previous map
         * back afterwards, so an action or filter predicate sees call parameters or element
         * attributes layered over the outer variables.
         */
        Map<String, Object> vars;
        /**
         * Names of the parameters of the current call, in argument order; cleared by each CALL
         * before its parameters are added.
         */
        List<String> paras;

        public void clearParas()
        {
            if (paras != null) {
                paras.clear();
            }
        }

        public void setPara(String name)
        {
            if (paras == null) {
                paras = new ArrayList<String>();
            }
            paras.add(name);
        }

        public List<String> getParas()
        {
            return paras;
        }

        /**
         * Returns the unwrapped value: evaluation stores call parameters as lists, so get("0")
         * yields the first element of the first argument.
         */
        public <T> T get(String name)
        {
            return get(name, false);
        }

        public void set(final String name, final Object v)
        {
            if (vars == null) {
                vars = new HashMap<String, Object>();
            }
            vars.put(name, v);
        }

        /**
         * raw returns the stored object as is; otherwise getObj unwraps lists and copies maps, so
         * the caller gets scalars.
         */
        public <T> T get(String name, boolean raw)
        {
            if (vars == null) {
                return null;
            }
            if (raw) {
                return (T) vars.get(name);
            }
            return (T) getObj(vars.get(name), null);
        }

        void setVars(Map<String, Object> vars)
        {
            this.vars = vars;
        }

        /**
         * Unwraps nested lists to their first element, recursively, and copies maps with each
         * value unwrapped. For example ["a","b"] gives "a", [["x"]] gives "x", an empty list gives
         * null, and a map {k: ["v"]} gives a new map {k: "v"}. check holds the objects already on
         * the current path, and meeting one again raises a fatal error and gives null.
         */
        private Object getObj(Object v, IdentityHashMap<Object, Object> check) {
            if (v == null) {
                return null;
            }
            if (check == null) {
                check = new IdentityHashMap<Object, Object>();
            }
            if (check.containsKey(v)) {
                raiseErr("object in the var has circular reference", v.getClass().getCanonicalName(), true);
                return null;
            } else {
                check.put(v, v);
            }
            if (v instanceof List) {
                List items = (List) v;
                if (items.size() > 0) {
                    return getObj(items.get(0), check);
                }
                return null;
            } else if (v instanceof Map) {
                Map<String, Object> items = (Map) v;
                Map<String, Object> newItems = new HashMap<String, Object>();
                for (Map.Entry<String, Object> entry: items.entrySet()) {
                    // each entry only sees its own ancestors, so shared values are not taken as cycles
                    newItems.put(entry.getKey(), getObj(entry.getValue(), new IdentityHashMap<Object, Object>(check)));
                }
                return newItems;
            }
            return v;
        }
        /**
         * @param fatal true: set it immediately, false: set it only when err is null
         */
        public void raiseErr(String err, String original,
                boolean fatal)
        {
            // The message is stored as err@original. A fatal error replaces any earlier message,
            // while a non-fatal one is kept only if no message was recorded yet, so the first
            // non-fatal cause survives.
            if (fatal) {
                this.fatal = fatal;
                this.err = err + "@" + original;
            } else if (this.err == null) {
                this.err = err + "@" + original;
            }
        }

        public abstract FilterAction resolveAction(String name);

        /**
         * executeNode and precuteInternal test this before each step, so once set, the remaining
         * nodes yield empty lists or emit nothing.
         */
        public boolean hasErr()
        {
            return err != null;
        }

        public String getErr()
        {
            return err;
        }

        /**
         * Clears only the message; hasErr looks at the message alone, so evaluation can proceed
         * again afterwards.
         */
        public void resetErr()
        {
            this.err = null;
        }

        /**
         * Hook applied to execute's result, including the null left by a runtime exception; a
         * parse error returns before the hooks run.
         */
        protected List postEvaluate(List ret)
        {
            return ret;
        }

        protected void beforeEvaluate()
        {
        }
    }

    /**
     * One element of the postfix chain built by parseExpr. The head of a chain of more than one
     * token keeps its tail in _last, so appending does not need a walk.
     */
    private static class Token
    {
        String val;
        int pri;
        Token _next;
        Token _last;

        /**
         * Appends the chain headed by Oper2 and then Op to this chain, so operands come before
         * their operator. For example, a.operate(=, b) turns "a" into "a b =". A null Oper2 gives
         * null, which carries a failed sub-parse upward. If Op is already linked to something, the
         * chain is returned unchanged.
         */
        Token operate(Token Op, Token Oper2)
        {
            if (Oper2 == null) {
                return null;
            }
            if (Op._next != null) {
                return this;
            } else {
                Op._next = null;
                Op._last = this;
                (_next != null ? _last : this)._next = Oper2;
                _last = Oper2._next != null ? Oper2._last : Oper2;
                _last._next = Op;
                _last = Op;
                return this;
            }
        }

        Token(String val, int pri)
        {
            this.val = val;
            this.pri = pri;
        }

        /**
         * A null val matches any token of the given kind.
         */
        boolean is(String val, int pri)
        {
            return pri == this.pri && (val == null || val.equals(this.val));
        }

        /**
         * Tokens that end an operand or list; parseExpr returns at them and leaves them for the
         * caller to consume.
         */
        boolean isStopper()
        {
            return is(",", NA) || is(":", NA) || is(")", NA) || is("}", NA);
        }
    }

    /**
     * Binary tree node rebuilt from the postfix chain. Leaves have no children, while operator
     * nodes get both children from getExecution, which includes NOT with its empty NA left
     * operand.
     */
    private static class ExecNode
    {
        Token tk;
        ExecNode left;
        ExecNode right;

        public ExecNode(Token e)
        {
            tk = e;
        }

        /**
         * The right child comes before the left one because getExecution pops the right operand
         * off its stack first.
         */
        public ExecNode(Token e, ExecNode right, ExecNode left)
        {
            tk = e;
            this.left = left;
            this.right = right;
        }
    }
    /**
     * Kind of each OP_CHARS character by index: '&' AND, '|' OR, '?' TRI, '-' STEP, '=' EQ, '*'
     * FLTR, '<' and '>' CMP. The rest are NA punctuation, and '#' is never used as an operator.
     */
    private static final int[] OP_PRIORITIES = new int[]{NA, AND, OR, NA, NA, NA, TRI, NA, NA, STEP, NA, NA, EQ, FLTR, CMP, CMP};
    /**
     * Index of '=' in OP_CHARS; parse uses it to turn "!=" into an EQ token whose text "!" marks
     * it as not-equal.
     */
    private static final int OP_INXOF_EQ = 12;
    private static final int NONE_PRI = -1;
    /**
     * Words recognised in operand text. true, null, false and this become CONST literals, and, or
     * and in become operators, and not becomes NA punctuation, which parseExpr treats as a prefix.
     */
    private static final HashMap<String, Integer> keywords = new HashMap<String, Integer>();
    static
    {
        keywords.put("true", CONST);
        keywords.put("null", CONST);
        keywords.put("false", CONST);
        keywords.put("and", AND);
        keywords.put("or", OR);
        keywords.put("not", NA);
        keywords.put("in", IN);
        keywords.put("this", CONST);
    }
    /**
     * Called at each operator character, at whitespace and to flush. tk holds the whole pending
     * operand, spaces included, and tkSeg the current word since the last break. A keyword word
     * splits off the text before it, and an operator character (v >= 0) emits tk as one operand
     * and then the operator itself. Returns the kind to use for the next operand.
     */
    private int parseToken(StringBuilder tk, StringBuilder tkSeg,
            int v, int op, char c, LinkedList<Token> ret, boolean caseSensitive)
    {
        Integer pr = null;

        // The keyword check runs per word, so in "a and b" the spaces inside tk do not hide the
        // keyword: at the space after "and", the text "a " before it becomes the name "a" and an
        // AND token follows.
        if (tkSeg.length() > 0) {
            pr = keywords.get(caseSensitive ? tkSeg.toString() : tkSeg.toString().toLowerCase());
            if (pr != null && pr != CONST) {
                String str = tk.substring(0, tk.length() - tkSeg.length());
                
                if (str.length() > 0) {
                    // A leading space in tk only comes from '@', so "@x y" becomes the literal
                    // CONST "x y", with no keyword lookup or lowercasing.
                    if (str.startsWith(" ")) {
                        ret.add(new Token(str.substring(1).trim(), CONST));
                    } else {
                        str = str.trim();
                        if (str.length() > 0) {
                            // Text that starts with a digit and parses as a double, such as "3.5",
                            // becomes a CONST, while "3a" stays a name.
                            if (op == OPER && Character.isDigit(str.charAt(0))) {
                                try {
                                    Double.parseDouble(str);
                                    op = CONST;
                                } catch (NumberFormatException e) {
                                }
                            }
                            ret.add(new Token(str, op));
                        }
                    }
                }
                ret.add(new Token(pr == CONST
                        && tkSeg.charAt(0) == 'n' ? "" : tkSeg.toString(), pr));
                tk.setLength(0);
                op = OPER;
            }
        }
        // An operator character ends the operand: tk is emitted whole, after lowercasing when
        // case-insensitive, so "TRUE" becomes the CONST "true".
        if (v >= 0) {
            if (tk.length() > 0) {
                String str = tk.toString();

                if (str.startsWith(" ")) {
                    ret.add(new Token(str.substring(1).trim(), CONST));
                } else {
                    str = str.trim();
                    if (str.length() > 0) {
                        if (!caseSensitive) {
                            str = str.toLowerCase();
                        }
                        if ((pr = keywords.get(str)) != null) {
                            ret.add(new Token(str, pr));
                        } else {
                            if (op == OPER && Character.isDigit(str.charAt(0))) {
                                try {
                                    Double.parseDouble(str);
                                    op = CONST;
                                } catch (NumberFormatException e) {
                                }
                            }
                            ret.add(new Token(str, op));
                        }
                    }
                }
                tk.setLength(0);
            }
            // v == OPER marks a flush-only call (end of input, '@' or a '#' comment), which emits
            // no operator token. For "<=" and ">=" the character was already replaced by 'l' or
            // 'g'.
            if (v != OPER) {
                ret.add(new Token("" + c, OP_PRIORITIES[v]));
            }
            op = OPER;
        } else if (tk.length() > 0) {
            tk.append(c);
        }
        tkSeg.setLength(0);
        return op;
    }

    private String exprStr;
    private String parseErr;
    /**
     * Head of the postfix chain built by parseExpr; null after a parse error.
     */
    private Token itms;
    /**
     * Split parts of the tree: the boolean-only prefilter, the sort call and what remains to run
     * on their output. Without enablePre, postFilter holds the whole tree.
     */
    private ExecNode preFilter;
    private ExecNode sortFilter;
    private ExecNode postFilter;
    /**
     * Scans the text, parses it, then, when enablePre is true, splits the tree. A failure leaves a
     * message in parseErr and itms null.
     */
    private void parse(String execPlan, boolean caseSensitive, boolean enablePre)
    {
        parseErr = null;
        itms = null;
        if (execPlan == null || execPlan.length() < 1) {
            parseErr = "empty expression";
            return;
        }
        LinkedList<Token> ret = new LinkedList<Token>();
        StringBuilder tk = new StringBuilder();
        StringBuilder tkSeg = new StringBuilder();
        int mode = TOKEN;
        char c;
        int v = NA;
        int op = OPER;
        for (int pos = 0, len = execPlan.length(); pos < len; pos++) {
            c = execPlan.charAt(pos);
            if (mode == COMMENT) {
                if (c == '\n') {
                    mode = TOKEN;
                }
            } else if (mode == ESCAPE) {
                if (c == 'n') {
                    tk.append('\n');
                } else if (c == 't') {
                    tk.append('\t');
                } else {
                    tk.append(c);
                }
                mode = TOKEN;
                tkSeg.append(' ');
            } else if (c == '\\') {
                mode = ESCAPE;
            } else {
                if (!Character.isWhitespace(c)) {
                    if ((v = OP_CHARS.indexOf(c)) < 0) {
                        // '@' flushes the pending operand and starts a new one with a leading
                        // space, which parseToken later reads as a literal.
                        if (c == '@') {
                            parseToken(tk, tkSeg, OPER, op, '#', ret, caseSensitive);
                            c = ' ';
                            op = OPER;
                        }
                        tk.append(c);
                        tkSeg.append(c);
                        continue;
                    }
                } else {
                    v = NA;
                }
                if (v == OPER) {
                    mode = COMMENT;
                } else if (v > 0 && OP_PRIORITIES[v] == NONE_PRI && c == '!' && pos < len - 1 && execPlan.charAt(pos + 1) == '=') {
                    pos++;
                    v = OP_INXOF_EQ;
                } else if (v > 0 && OP_PRIORITIES[v] == CMP && pos < len - 1 && execPlan.charAt(pos + 1) == '=') {
                    pos++;
                    c = c == '>' ? 'g' : 'l';
                }
                op = parseToken(tk, tkSeg, v, op, c, ret, caseSensitive);                
            }
        }
        // Flushes the last operand without adding an operator.
        parseToken(tk, tkSeg, OPER, op, '#', ret, caseSensitive);
        itms = parseExpr(ret, NONE_PRI);
        // parseExpr stops at a stray stopper such as an unmatched ")", so tokens left over mean
        // the text was not one expression.
        if (itms != null && !ret.isEmpty()) {
            parseErr = "unexpected more tokens";
            itms = null;
        } else if (!caseSensitive) {
            Token t = itms;
            while (t != null) {
                if (t.pri == OPER) {
                    t.val = t.val.toLowerCase();
                }
                t = t._next;
            }
        }
        if (itms != null && enablePre) {
            // split the tree into prefilter, sort call and postfilter parts
            ExecNode node = getExecution();
            if (node != null) {
                ExecNode temp = node;
                ExecNode par = null;
                while (temp != null) {
                    while (temp != null && temp.tk.pri > OPER && (temp.tk.pri < OR || temp.tk.pri > NOT)) {
                        par = temp;
                        temp = temp.left;
                    }
                    if (temp == null) {
                        continue;
                    }
                    while (temp != null && (temp.tk.pri <= OPER || (temp.tk.pri >= OR && temp.tk.pri <= NOT))) {
                        temp = temp.left;
                    }
                    if (temp == null) {
                        temp = par != null ? par.left : node;
                        break;
                    }
                }
                // The candidate becomes the prefilter only if it is an operator and its whole
                // subtree passes checkPreCondition; a bare leaf is not split off.
                if (temp != null && temp.left != null && checkPreCondition(temp)) {
                    preFilter = temp;
                    if (par != null) {
                        postFilter = node;
                        // For a pipeline "filter - sort(...)", the sort call becomes sortFilter.
                        // The STEP node is then replaced by "this", or, if it is the root, nothing
                        // is left to run afterwards.
                        if (par.tk.pri == STEP && par.right.tk.pri == CALL
                                && par.right.left.left == null && par.right.left.tk.pri == TOKEN && par.right.left.tk.val.equals("sort")) {
                            sortFilter = par.right;
                            if (par == node) {
                                postFilter = null;
                            } else {
                                par.tk = new Token("this", CONST);
                                par.left = null;
                                par.right = null;
                            }
                        } else {
                            // The remaining tree reads the already prefiltered list through "this"
                            // in place of the prefilter.
                            par.left = new ExecNode(new Token("this", CONST));
                        }
                    } else {
                        postFilter = null;
                    }
                } else {
                    preFilter = null;
                    postFilter = node;
                }
                // With no prefilter, a sort call at the bottom of the left spine whose name is the
                // single leaf "sort" can still be split off, and "this" takes its place.
                if (preFilter == null) {
                    temp = postFilter;
                    par = null;
                    while (temp != null && temp.left != null && temp.left.left != null) {
                        par = temp;
                        temp = temp.left;
                    }
                    if (temp != null && temp.tk.pri == CALL && temp.left != null
                            && temp.left.left == null && temp.left.tk.pri == TOKEN && temp.left.tk.val.equals("sort")) {
                        sortFilter = temp;
                        if (par == null) {
                            postFilter = null;
                        } else {
                            par.left = new ExecNode(new Token("this", CONST));
                        }
                    }
                }
            } else {
                parseErr = "invalid expression, cant form the execution tree";
                itms = null;
            }
        } else {
            // Without enablePre, or after a parse error, nothing is split and getExecution gives
            // null for a failed parse.
            postFilter = getExecution();
            preFilter = null;
            sortFilter = null;
        }
    }

    /**
     * True when the subtree holds only leaves, PARAL lists and OR..NOT operators, which are the
     * nodes a prefilter accessor can be given by name; an absent child counts as allowed.
     */
    private boolean checkPreCondition(ExecNode execNode)
    {
        if (execNode == null) {
            return true;
        }
        if (!checkPreCondition(execNode.right) || !checkPreCondition(execNode.left)) {
            return false;
        }
        return execNode.tk.pri <= OPER
                || execNode.tk.pri == PARAL
                || (execNode.tk.pri >= OR && execNode.tk.pri <= NOT);
    }

    /**
     * Writes each postfix token's kind, followed for CONST, OPER, CALL and TRI tokens by the
     * text's length, a colon and the text. For example the name "ab" gives "02:ab" and the
     * constant "5" gives "-21:5".
     */
    public String serialize()
    {
        final StringBuilder sb = new StringBuilder();
        Token t = itms;
        while (t != null) {
            sb.append(t.pri);
            if (t.pri == CONST || t.pri == OPER || t.pri == CALL || t.pri == TRI) {
                sb.append(t.val.length());
                sb.append(':');
                sb.append(t.val);
            }
            t = t._next;
        }
        return sb.toString();
    }

    public boolean precutable()
    {
        return preFilter != null;
    }

    public boolean sorcutable()
    {
        return sortFilter != null;
    }

    public static Token deserialize(String src)
    {
        return null;
    }

    /**
     * Precedence climbing. Reads one operand (a name, literal, bracket group, map literal or
     * not-prefix), then keeps taking calls and binary operators until a stopper or an operator
     * that binds no tighter than fromPri, combining them with Token.operate. Tokens are consumed
     * from tks, and errors set parseErr and return null.
     */
    private Token parseExpr(LinkedList<Token> tks, int fromPri)
    {
        Token t = tks.peek();

        if (t == null) {
            parseErr = "expect more tokens";
            return null;
        } 
        tks.pop();
        Token next = null;
        Token para = null;
        int paraC = 0;

        // Names and literals are the operand as they stand.
        if (t.pri == OPER || t.pri == CONST) {
        } else if (t.is("(", NA)) {
            t = null;
            while (true) {
                t = t == null ? parseExpr(tks, NONE_PRI) : t.operate(
                        new Token(",", PARAL), parseExpr(tks, NONE_PRI));
                if (t == null) {
                    return null;
                }
                para = tks.peek();
                if (para == null) {
                    parseErr = "expect more tokens";
                    return null;
                }
                if (para.is(")", NA)) {
                    tks.pop();
                    break;
                } else if (!para.is(",", NA)) {
                    parseErr = "not enclosed bracket";
                    return null;
                } else {
                    tks.pop();
                }
            }
        } else if (t.is("{", NA)) {
            while (true) {
                if (tks.isEmpty()) {
                    parseErr = "expect token as parameter";
                    return null;
                }
                if (tks.peek().is("}", NA) && next == null) {
                    break;
                }
                paraC++;
                para = parseExpr(tks, NONE_PRI);
                if (para == null) {
                    return null;
                }
                if (para._next != null || (para.pri != OPER && para.pri != CONST)) {
                    parseErr = "expect a const as map name";
                    return null;
                }
                // A bare entry {a} maps the key "a" to the name a itself, so its value is looked
                // up at run time.
                if (tks.isEmpty() || !tks.peek().is(":", NA)) {
                    para = new Token(para.val, CONST).operate(
                            new Token(":", PARAMAP), para);
                } else {
                    tks.pop();
                    para.pri = CONST;
                    if (para.operate(new Token(":", PARAMAP), parseExpr(tks, NONE_PRI)) == null) {
                        return null;
                    }
                }
                if (next != null) {
                    next.operate(new Token(",", PARA), para);
                } else {
                    next = para;
                }
                if (tks.isEmpty() || !tks.peek().is(",", NA)) {
                    break;
                } else {
                    tks.pop();
                }
            }
            if (tks.isEmpty() || !tks.peek().is("}", NA)) {
                parseErr = "expect closing } at end of map";
                return null;
            } else {
                tks.pop();
                // An empty map still needs an entries operand, so an empty NA leaf is used.
                if (next == null) {
                    next = new Token("", NA);
                }
            }
            // The "{" token is reused as MAP's empty right operand.
            t.pri = NA;
            t.val = "";
            t = next.operate(new Token("" + paraC, MAP), t);
        } else if (t.is("!", NA) || t.is("not", NA)) {
            t.pri = NOT;
            tks.push(t);
            t = new Token("", NA);
        } else {
            parseErr = "invalid token, expect operand but " + t.val;
            return null;
        }
        while (!tks.isEmpty()) {
            next = tks.peek();
            if (next.isStopper()) {
                return t;
            }
            // An operand-like token where an operator is expected is only allowed as a call: a map
            // literal or a bracketed argument list.
            if (next.pri <= 0) {
                if (next.is("{", NA)) {
                    // f{...} calls f with a single parameter "0" holding the map. CALL as fromPri
                    // makes the inner parse stop after the map literal.
                    para = new Token("0", CONST).operate(new Token(":", PARAMAP), parseExpr(tks, CALL));
                    if (para == null) {
                        return null;
                    }
                    t.operate(new Token("$", CALL), para);
                } else if (next.is("(", NA)) {
                    tks.pop();
                    next = null;
                    paraC = 0;
                    while (true) {
                        if (tks.isEmpty()) {
                            parseErr = "expect token as parameter";
                            return null;
                        }
                        if (tks.peek().is(")", NA) && next == null) {
                            break;
                        }
                        paraC++;
                        para = parseExpr(tks, NONE_PRI);
                        if (para == null) {
                            return null;
                        }
                        if (tks.isEmpty() || !tks.peek().is(":", NA)) {
                            para = new Token("" + (paraC - 1), CONST).operate(
                                    new Token(":", PARAMAP), para);
                        } else {
                            if (para._next != null || (para.pri != OPER && para.pri != CONST)) {
                                parseErr = "expect a const as para name";
                                return null;
                            }
                            tks.pop();
                            para.pri = CONST;
                            if (para.operate(new Token(":", PARAMAP), parseExpr(tks, NONE_PRI)) == null) {
                                return null;
                            }
                        }
                        if (next != null) {
                            next.operate(new Token(",", PARA), para);
                        } else {
                            next = para;
                        }
                        if (tks.isEmpty() || !tks.peek().is(",", NA)) {
                            break;
                        } else {
                            tks.pop();
                        }
                    }
                    if (tks.isEmpty() || !tks.peek().is(")", NA)) {
                        parseErr = "expect ) at end of func call";
                        return null;
                    } else {
                        tks.pop();
                        if (next == null) {
                            next = new Token("", NA);
                        }
                    }
                    t.operate(new Token("$" + paraC, CALL), next);
                } else {
                    parseErr = "invalid expr, expect op but " + next.val;
                    return null;
                }
            } else if (fromPri > next.pri || (fromPri == next.pri
                    && next.pri != NOT && next.pri != TRI)) {
                break;
            } else {
                tks.pop();
                // "c ? x : y" becomes "c x ? y :", with the colon given TRE, so the tree is
                // TRE(TRI(c, x), y).
                if (next.pri == TRI) {
                    if (t.operate(next, parseExpr(tks, next.pri)) == null) {
                        return null;
                    } else if (tks.isEmpty() || !(next = tks.pop()).is(":", NA)) {
                        parseErr = "invalid ?: expr!";
                        return null;
                    } else {
                        next.pri = TRE;
                        t.operate(next, parseExpr(tks, TRI));
                    }
                } else {
                    t.operate(next, parseExpr(tks, next.pri));
                }
                if (t == null) {
                    return null;
                }
            }
        }

        return t;
    }

    /**
     * Parses once; an invalid expression is reported through getParseError and by each later call
     * on a context.
     */
    public ExecutionPlanner(String expr, boolean caseSensitive,
                            boolean enablePre)
    {
        this.exprStr = expr;
        parse(exprStr, caseSensitive, enablePre);
    }

    public String getExpr()
    {
        return exprStr;
    }

    /**
     * walks the prefilter tree, passing its leaves and operators to the accessor
     */
    public void precute(ExecContext cxt, FilterAccessor accessor)
    {
        if (parseErr != null) {
            cxt.raiseErr("plan expr is invalid", parseErr, true);
            return;
        }
        // With no prefilter split off, the accessor receives nothing.
        if (preFilter == null) {
            return;
        }
        precuteInternal(preFilter, accessor, cxt);
    }

    /**
     * Emits the sort call in post-order. For "sort(name)" the accessor gets leaf(resolve("sort")),
     * leaf("0", true), leaf(resolve("name")), then operate("paramap") and operate("call").
     */
    public void sorcute(ExecContext cxt, FilterAccessor accessor)
    {
        if (parseErr != null) {
            cxt.raiseErr("plan expr is invalid", parseErr, true);
            return;
        }
        if (sortFilter == null) {
            return;
        }
        precuteInternal(sortFilter, accessor, cxt);
    }

    /**
     * Post-order walk: the left subtree, then the right, then the operator's name, stopping once
     * the context holds an error. "this" is refused because the accessor has no input list to
     * stand for.
     */
    private void precuteInternal(ExecNode root, FilterAccessor accessor,
            ExecContext cxt)
    {
        if (cxt.hasErr()) {
            return;
        }
        if (root.left == null) {
            if (root.tk.pri == OPER) {
                accessor.leaf(accessor.resolve(root.tk.val), false);
            } else if (root.tk.pri == NA) {
                accessor.leaf("", true);
            } else if (root.tk.val.equals("this")) {
                cxt.raiseErr("this is not allowed in prefilter",
                        root.tk.val, true);
            } else {
                accessor.leaf(root.tk.val, true);
            }
        } else {
            precuteInternal(root.left, accessor, cxt);
            if (!cxt.hasErr()) {
                precuteInternal(root.right, accessor, cxt);
            }
            String op = cxt.hasErr() ? null : getOperator(root.tk, cxt);
            if (op == null) {
                return;
            }
            accessor.operate(op);
        }
    }

    /**
     * Maps a node kind to the name passed to FilterAccessor.operate: EQ with text "!" gives neq,
     * CMP text 'g' or 'l' gives gte or lte, and a leading '>' gives gt. Kinds without a name raise
     * a fatal error and give null.
     */
    private static String getOperator(Token t, ExecContext cxt)
    {
        if (t.pri == OR) {
            return "or";
        } else if (t.pri == AND) {
            return "and";
        } else if (t.pri == IN) {
            return "in";
        } else if (t.pri == EQ) {
            return t.val.startsWith("!") ? "neq" : "eq";
        } else if (t.pri == CMP) {
            if (t.val.equals("g")) {
                return "gte";
            } else if (t.val.equals("l")) {
                return "lte";
            } else if (t.val.startsWith(">")) {
                return "gt";
            } else {
                return "lt";
            }
        } else if (t.pri == NOT) {
            return "not";
        } else if (t.pri == CALL) {
            return "call";
        } else if (t.pri == PARAMAP) {
            return "paramap";
        } else if (t.pri == PARA) {
            return "para";
        } else if (t.pri == PARAL) {
            return "paral";
        } else {
            cxt.raiseErr("not supported operator in prefilter: " + t.val, "", true);
            return null;
        }
    }

    /**
     * Runs only postFilter; when enablePre split off a prefilter or sort call, the caller is
     * expected to have applied them to init already.
     */
    public <T> List<T> execute(ExecContext cxt, List init)
    {
        return execute(cxt, init, false);
    }

    /**
     * execute the expression against the init list
     *
     * @param precute 为true时先执行prefilter和sort过滤，再执行其余部分
     */
    public <T> List<T> execute(ExecContext cxt, List init, boolean precute)
    {
        if (parseErr != null) {
            cxt.raiseErr("plan expr is invalid", parseErr, true);
            return null;
        }
        // A null init becomes an empty list, so "this" yields a list.
        cxt.beforeEvaluate();
        if (init == null) {
            init = new ArrayList();
        }
        try {
            init = executeInternal(cxt, init, precute);
        } catch (Exception e) {
            cxt.raiseErr("unexpected runtime error", e.getMessage(), true);
            e.printStackTrace();
            init = null;
        }
        return cxt.postEvaluate(init);
    }

    /**
     * Rebuilds the tree from the postfix chain with a stack: operands are pushed, and each
     * operator (kind above OPER) pops its right and then its left operand. For example "a b ="
     * gives EQ(a, b). Gives null unless exactly one tree remains.
     */
    private ExecNode getExecution()
    {
        if (itms == null) {
            return null;
        }
        Token expr = itms;

        LinkedList<ExecNode> st = new LinkedList<ExecNode>();

        while (expr != null) {
            if (expr.pri > 0) {
                st.push(new ExecNode(expr, st.pop(), st.pop()));
            } else {
                st.push(new ExecNode(expr));
            }
            expr = expr._next;
        }
        if (!st.isEmpty()) {
            ExecNode ret = st.pop();
            return (st.isEmpty()) ? ret : null;
        } else {
            return null;
        }
    }

    public String getParseError()
    {
        return parseErr;
    }

    /**
     * Strings other than null, empty, "false", "0" and "null" (ignoring case) are true.
     */
    public static boolean evaluateBoolean(String v)
    {
        if (v == null || v.length() < 1) {
            return false;
        }
        v = v.toLowerCase();
        return !v.equals("false") && !v.equals("0") && !v.equals("null");
    }

    /**
     * Evaluates a leaf. A name with a variable gives a one-element list of its raw value;
     * otherwise the name is resolved as an action that receives the input. An empty operand gives
     * an empty list, "this" gives the input list itself, and any other literal gives a one-element
     * list of its text, so "null" gives ["null"].
     */
    private List executeSingle(Token name, ExecContext cxt, List input)
    {
        if (name.pri == OPER) {
            Object val = cxt.get(name.val, true);

            if (val == null) {
                FilterAction act = cxt.resolveAction(name.val);

                if (act == null) {
                    cxt.raiseErr("can not resolve variable", name.val, true);
                    return new ArrayList();
                }
                return act.doFilter(input, cxt);
            } else {
                List ret = new ArrayList();
                ret.add(val);
                return ret;
            }
        } else if (name.pri == NA) {
            return new ArrayList();
        } else if (name.val.equals("this")) {
            return input;
        } else {
            List ret = new ArrayList();
            ret.add(name.val);
            return ret;
        }
    }

    /**
     * A list is true only when its first element is non-null and its text is true.
     */
    private static boolean evaluateBoolean(List ret)
    {
        if (ret == null || ret.size() < 1 || ret.get(0) == null) {
            return false;
        }
        return evaluateBoolean(ret.get(0).toString());
    }

    /**
     * The vars visible inside a filter predicate are the outer vars, overlaid with the element's
     * attributes. A String, number or boolean is exposed as "value", a Map gives its entries, and
     * any other object gives its non-static fields declared in its own class. Fields that fail to
     * read are left out.
     */
    private Map<String, Object> getAttrsFilter(ExecContext cxt, Object target)
    {
        Map<String, Object> ret = new HashMap<String, Object>();
        if (cxt.vars != null) {
            ret.putAll(cxt.vars);
        }
        // Strings, numbers and booleans are exposed as the string "value", so the predicate "value
        // = 3" compares the strings "3" and "3".
        if (target instanceof String) {
            ret.put("value", target);
        } else if (target instanceof Number || target instanceof Boolean) {
            ret.put("value", target.toString());
        } else if (target instanceof Map) {
            ret.putAll((Map)target);
        } else {
            for (Field f: target.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    ret.put(f.getName(), f.get(target));
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }
    /**
     * Evaluates a node against data, the current input list. Names and literals yield lists, and
     * operators combine their children's lists. Once the context holds an error, it gives an empty
     * list without evaluating.
     */
    private List executeNode(ExecNode node, ExecContext cxt, List data)
    {
        if (cxt.hasErr()) {
            return new ArrayList();
        }
        if (node.left == null) {
            return executeSingle(node.tk, cxt, data);
        }
        Map<String, Object> restore = null;
        List ret = null;
        List inp = null;
        int val = 0;
        switch (node.tk.pri) {
            case EQ:
                // Equality uses equals on the first elements with no type conversion, and two
                // empty results count as equal. val becomes NA when equal and OPER otherwise, and
                // the "!" form adds one, so the result is "true" exactly when val != OPER.
                ret = executeNode(node.left, cxt, data);
                data = executeNode(node.right, cxt, data);
                val = ret.size() == 0 && data.size() == 0 || (ret.size() > 0 
                        && data.size() > 0 && ret.get(0).equals(data.get(0))) ? NA : OPER;
                if (node.tk.val.startsWith("!")) {
                	val++;
                }
                ret = new ArrayList();
                ret.add(Boolean.toString(val != OPER));
                break;
            // Short-circuits and gives the deciding operand's list rather than a boolean, like a
            // falsy left result or the right result.
            case AND:
                if (evaluateBoolean(ret = executeNode(node.left, cxt, data))) {
                    ret = executeNode(node.right, cxt, data);
                }
                break;
            case OR:
                if (!evaluateBoolean(ret = executeNode(node.left, cxt, data))) {
                    ret = executeNode(node.right, cxt, data);
                }
                break;
            case IN:
                // Gives ["true"] when the left's first element is in the right list, otherwise an
                // empty list. The left result is copied, as this gives the caller's input list.
                ret = new ArrayList(executeNode(node.left, cxt, data));
                if (ret.size() > 0) {
                    if (executeNode(node.right, cxt, data).contains(ret.get(0))) {
                        ret.clear();
                        ret.add("true");
                        break;
                    }
                    ret.clear();
                }
                break;
            // Pipeline: the right side runs with the left side's result as its input, so "this" on
            // the right refers to that result.
            case STEP:
                ret = executeNode(node.left, cxt, data);
                ret = executeNode(node.right, cxt, ret);
                break;
            // When the condition is false the result stays null, which the enclosing TRE node
            // takes as the signal to evaluate its else branch.
            case TRI:
                if (evaluateBoolean(executeNode(node.left, cxt, data))) {
                    ret = executeNode(node.right, cxt, data);
                }
                break;
            // Both parameter and bracket lists concatenate their sides' elements in order.
            case PARA:
                ret = new ArrayList(executeNode(node.left, cxt, data));
                ret.addAll(executeNode(node.right, cxt, data));
                break;
            case PARAL:
                ret = new ArrayList(executeNode(node.left, cxt, data));
                ret.addAll(executeNode(node.right, cxt, data));
                break;
            // Gives [name, value list]; concatenated by PARA these form the alternating name/value
            // list read by MAP and CALL.
            case PARAMAP:
            	ret = new ArrayList();
				ret.add(node.left.tk.val);
				ret.add(executeNode(node.right, cxt, data));
                break;
            // Pairs the alternating names and value lists into a map, whose values stay lists, and
            // wraps it in a one-element list.
            case MAP:
                ret = executeNode(node.left, cxt, data);
                Map<String, Object> tParas = new HashMap<String, Object>();
                for (int i = 0; i < ret.size() - 1; i += 2) {
                    tParas.put((String)ret.get(i), ret.get(i + 1));
                }
                ret = new ArrayList();
                ret.add(tParas);
                break;
            // Comparison is lexicographic on toString of the first elements, so "10" < "9" is
            // true. An empty side sorts below a non-empty one.
            case CMP:
            	ret = executeNode(node.left, cxt, data);
                data = executeNode(node.right, cxt, data);
                if (ret.size() > 0 && data.size() == 0) {
                    val = 1;
                } else if (ret.size() == 0 && data.size() > 0) {
                    val = -1;
                } else if (ret.size() == 0 && data.size() == 0) {
                	val = 0;
                } else {
                    val = ret.get(0).toString().compareTo(data.get(0).toString());
                }
                ret = new ArrayList();
                if (node.tk.val.startsWith(">")) {
                    ret.add(Boolean.toString(val > 0));
                } else if (node.tk.val.startsWith("<")) {
                    ret.add(Boolean.toString(val < 0));
                } else if (node.tk.val.equals("g")) {
                	ret.add(Boolean.toString(val >= 0));
                } else {
                	ret.add(Boolean.toString(val <= 0));
                }
                break;
            // Takes the else branch only when the TRI on the left gave null, that is, when its
            // condition was false.
            case TRE:
                if ((ret = executeNode(node.left, cxt, data)) == null) {
                    ret = executeNode(node.right, cxt, data);
                }
                break;
            case NOT:
                // Tests emptiness only: a non-empty right result gives an empty list, and an empty
                // one gives ["true"]. The right result is copied, as this gives the caller's input.
                ret = new ArrayList(executeNode(node.right, cxt, data));
                if (ret.size() > 0) {
                    ret.clear();
                } else {
                    ret.add("true");
                }
                break;
            // Parameters are evaluated first, in the caller's variables. The callee name is then
            // evaluated with the parameters overlaid on the variables and their names in paras, so
            // an action reads its arguments through the context. The previous map is put back
            // afterwards.
            case CALL:
                ret = executeNode(node.right, cxt, data);
                tParas = new HashMap<String, Object>();
                if (cxt.vars != null) {
                    tParas.putAll(cxt.vars);
                }
                restore = cxt.vars;
                cxt.clearParas();
                for (int i = 0; i < ret.size() - 1; i += 2) {
                    tParas.put((String)ret.get(i), ret.get(i + 1));
                    cxt.setPara((String)ret.get(i));
                }
                cxt.vars = tParas;
                ret = executeNode(node.left, cxt, data);
                cxt.vars = restore;
                break;
            // Keeps each element of the left result for which the right predicate is true. The
            // predicate runs with the element's attributes overlaid on the variables and with
            // [element] as its input, so "users * role = admin" keeps the elements whose role
            // equals the string "admin".
            case FLTR:
                ret = new ArrayList();
                for (Object r : executeNode(node.left, cxt, data)) {
                    restore = cxt.vars;
                    cxt.vars = getAttrsFilter(cxt, r);
                    inp = new ArrayList();
                    inp.add(r);
                    if (evaluateBoolean(executeNode(node.right, cxt, inp))) {
                        ret.add(r);
                    }
                    cxt.vars = restore;
                }
                break;
            // Reached only for kinds that never form an operator node here.
            default:
                cxt.raiseErr("invalid op:" + node.tk.pri, node.tk.val, true);
                ret = new ArrayList();
                break;
        }

        return ret;
    }

    /**
     * With precute, the prefilter runs first as FLTR(this, preFilter) over init, then the sort
     * call runs on the survivors, and any error stops the run before postFilter.
     */
    private List executeInternal(ExecContext cxt, List init, boolean precute)
    {
        if (precute && preFilter != null) {
            ExecNode node = new ExecNode(new Token("*", FLTR), preFilter, new ExecNode(new Token("this", CONST)));
            init = executeNode(node, cxt, init);
            if (cxt.hasErr()) {
                return init;
            }
        }
        if (precute && sortFilter != null) {
            init = executeNode(sortFilter, cxt, init);
            if (cxt.hasErr()) {
                return init;
            }
        }
        if (postFilter == null) {
            return init;
        }
        return executeNode(postFilter, cxt, init);
    }

}

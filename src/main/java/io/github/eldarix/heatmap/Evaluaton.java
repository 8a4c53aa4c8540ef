/*
 * Compiles expressions, each tagged with an id, into one table of integer value slots plus, per
 * expression, a chain of typed links, then runs those chains over integer inputs to get one result
 * per expression. buildEvaluation parses "id: expr" strings into Evaluator token lists.
 * buildEvaluaton walks each list with NodeTracker's operand stack, and the n-th use of a text in
 * any expression maps to the same slot. evaluate loads inputs by item index and then follows every
 * leaf's chain: the link type decides how a value moves into the next slot, whether the walk
 * stops, and when a registered EvalAPI is called with the gathered parameters. setAPI must
 * register every called name before evaluate reaches that call, and getTreeDesc prints the
 * compiled graph as text.
 */
package io.github.eldarix.heatmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class Evaluaton {
    /**
     * Link types, valued 0 to 10 in this order; getTreeDesc groups every type below FLIP together
     * with FIN, so the order matters.
     */
    static final int NOP = 0;
    static final int IF = NOP + 1;
    static final int IFNOTCONTINUE = IF + 1;
    static final int IFNOTSET = IFNOTCONTINUE + 1;
    static final int IFCONTINUE = IFNOTSET + 1;
    static final int PASS = IFCONTINUE + 1;
    static final int PUSH = PASS + 1;
    static final int FLIP = PUSH + 1;
    static final int CALL = FLIP + 1;
    static final int TAND = CALL + 1;
    static final int FIN = TAND + 1;
    /**
     * Text of each item index; index 0 is the empty text shared by intermediate slots.
     */
    private String[] items;
    private String[] ids;
    /**
     * For each value slot, its item index, or -1 - index for a function name.
     */
    private int[] nodes;
    /**
     * Per expression, flat entries of four ints: slot, offset of the next entry or -1, link type,
     * and an extra value that CALL uses as its parameter count.
     */
    private int[][] links;
    /**
     * Per expression, offsets into its links where walks start.
     */
    private int[][] leafs;
    private String[] srcs;
    /**
     * Fallback slot buffer, created by the first evaluate that gets no large enough caller buffer.
     */
    private int[] nodeVals;
    private Map<String, EvalAPI> apis;
    /**
     * Peak number of pending parameters in any expression; it sizes the parameter arrays in
     * evaluate.
     */
    private int maxParas;
    private Evaluaton(String[] items, int[] nodes, String[] ids, String[] srcs, int[][] links, int[][] leafs, int maxParas) {
        this.nodes = nodes;
        this.items = items;
        this.links = links;
        this.leafs = leafs;
        this.maxParas = maxParas;
        this.apis = new HashMap<>();
        this.ids = ids;
        this.srcs = srcs;
    }
    /**
     * A null name or api is ignored, and a repeated name replaces the earlier api.
     */
    public void setAPI(final String name, final EvalAPI api) {
        if (name != null && api != null) {
            apis.put(name, api);
        }
    }
    public String[] getIds() {
        return ids;
    }
    public String[] getSources() {
        return srcs;
    }
    /**
     * Only item indexes used as values are filled and the rest stay null, so a caller sees which
     * itemVals positions evaluate reads; names and index 0 are never filled.
     */
    public String[] getItems() {
        String[] ret = new String[items.length];
        for (int i = 0;i < nodes.length;i++) {
            if (nodes[i] > 0) {
                ret[nodes[i]] = items[nodes[i]];
            }
        }
        return ret;
    }
    /**
     * A call finds its paraCount parameters at paras[base] onward, each paraNames entry being the
     * parameter's text or null for a computed value; the returned int becomes the call's value.
     */
    public interface EvalAPI {
        public int invoke(final String name, final int base, final int paraCount, final int[] paras, final String[] paraNames, final Object uo);
    }
    /**
     * Compile-time state: expIdx and exprs give each distinct text an item index, nodes and
     * globalIdx give slots shared by all expressions, and the local fields hold one expression's
     * link entries and operand stack.
     */
    private static class NodeTracker {
        HashMap<String, Integer> expIdx;
        ArrayList<String> exprs;
        ArrayList<Integer> nodes;
        HashSet<Integer> leafs;
        HashMap<String, Integer> globalIdx;
        HashMap<Integer, Integer> localIdx;
        HashMap<Integer, Integer> localNodeIdx;
        ArrayList<Integer> localLeafs;
        ArrayList<Integer> localLinks;
        LinkedList<Integer> ops;
        NodeTracker() {
            this.expIdx = new HashMap<>();
            this.exprs = new ArrayList<>();
            this.nodes = new ArrayList<>();
            this.leafs = new HashSet<>();
            this.globalIdx = new HashMap<>();
            this.localIdx = new HashMap<>();
            this.localNodeIdx = new HashMap<>();
            this.localLeafs = new ArrayList<>();
            this.localLinks = new ArrayList<>();
            this.ops = new LinkedList<>();
        }
        /**
         * Reserves item index 0 for the empty text that marks intermediate slots; it runs once,
         * before any createNode.
         */
        void prepare() {
            exprs.add("");
            expIdx.put("", 0);
        }
        /**
         * Only per-expression state is cleared, so item indexes and slots stay shared across
         * expressions.
         */
        void prepareExpr() {
            localIdx.clear();
            ops.clear();
            localLinks.clear();
            localLeafs.clear();
            localNodeIdx.clear();
        }
        String[] getItems() {
            String[] ret = new String[exprs.size()];
            exprs.toArray(ret);
            return ret;
        }
        int getNode(int localId) {
            return nodes.get(localId);
        }
        int[] getNodes() {
            int[] arr = new int[nodes.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = nodes.get(i);
            }
            return arr;
        }
        int[] getLeafs() {
            int[] arr = new int[localLeafs.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = localLeafs.get(i);
            }
            return arr;
        }
        int[] getLinks() {
            int[] arr = new int[localLinks.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = localLinks.get(i);
            }
            return arr;
        }
        /**
         * Returns the type stored in the node's entry for this expression, or -1 when the node has
         * no entry.
         */
        int getNodeType(final int localNodeId) {
            final Integer idx = localNodeIdx.get(localNodeId);
            if (idx == null) {
                return -1;
            }
            return localLinks.get(idx.intValue() + 2);
        }
        Integer createNode(final String expr, final int pri) {
            return createNode(expr, pri, NOP);
        }
        /**
         * Returns the slot for expr and appends a four-int entry for it with no next link yet and
         * the given type.
         */
        Integer createNode(final String expr, final int pri, final int type) {
            Integer id = expIdx.get(expr), v;
            if (id == null) {
                expIdx.put(expr, id = exprs.size());
                exprs.add(expr);
            }
            // Names (pri NA) get the id -1 - index, so the same text used as a name and as a value
            // never share a node. For example, index 3 becomes -4, and CALL recovers 3 with -node
            // - 1.
            if (pri == Evaluator.NA) {
                id = -1 - id.intValue();
            }
            if ((v = localIdx.get(id)) == null) {
                v = 0;
            }
            // The key counts occurrences within the current expression, so the n-th use of a text
            // maps to the same global node in every expression. A second "a" in one expression
            // gets "a-1", a separate slot from "a-0". The empty text (id 0) holds an operator's
            // intermediate value, so each of its occurrences gets a node of its own.
            String k = id + "-" + v;
            localIdx.put(id, v + 1);
            if (id == 0 || (v = globalIdx.get(k)) == null) {
                globalIdx.put(k, v = nodes.size());
                nodes.add(id);
            }
            // Occurrence counting keeps each slot to one entry per expression, which addLink
            // relies on when it refuses a second outgoing link.
            localNodeIdx.put(v, localLinks.size());
            localLinks.add(v);
            localLinks.add(-1);
            localLinks.add(type);
            localLinks.add(0);
            return v;
        }
        /**
         * Leaf lists hold entry offsets rather than slots, so evaluate reads the leaf's entry
         * directly.
         */
        void addLeaf(int leaf) {
            leafs.add(leaf);
            localLeafs.add(localNodeIdx.get(leaf));
        }
        /**
         * Counts entries of other slots whose next link targets node's entry; for a PUSH holder
         * this is the number of parameters gathered into it.
         */
        int getInLinks(final int node) {
            int ret = 0, idx = 0;
            for (int i = 0; i < localLinks.size() - 3; i += 4) {
                if (localLinks.get(i) == node) {
                    continue;
                }
                idx = localLinks.get(i + 1);
                if (idx >= 0 && localLinks.get(idx) == node) {
                    ret += 1;
                }
            }
            return ret;
        }
        void addLink(int head, int tail, int type) {
            addLink(head, tail, type, 0);
        }
        /**
         * Points head's single outgoing link at tail's entry and stores ex as the fourth int; a
         * head that already links somewhere throws.
         */
        void addLink(int head, int tail, int type, int ex) {
            int idx = localNodeIdx.get(head).intValue();
            if (localLinks.get(idx + 1) < 0) {
                localLinks.set(idx + 1, localNodeIdx.get(tail));
                localLinks.set(idx + 2, type);
                localLinks.set(idx + 3, ex);
            } else {
                throw new RuntimeException("assert error, something is not right!");
            }
        }
        void push(Integer value) {
            ops.push(value);
        }
        Integer pop() {
            return ops.pop();
        }
    }
    /**
     * Splits each string at its first colon into id and expression, so "ok: a||b" gets id ok. A
     * null string, a colon at position 0 or none, an invalid id or a parse failure (whose stack
     * trace is printed) leaves a null slot that buildEvaluaton skips, so later ids move down in
     * the result.
     */
    public static Evaluaton buildEvaluation(String... exprs) {
        if (exprs.length < 1) {
            return null;
        }
        Evaluator[] evs = new Evaluator[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            if (exprs[i] != null) {
                int p = exprs[i].indexOf(':');
                if (p >= 1) {
                    String id = exprs[i].substring(0, p).trim();
                    if (isValidId(id)) {
                        try {
                            evs[i] = new Evaluator(exprs[i].substring(p + 1), id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return buildEvaluaton(evs);
    }
    /**
     * Accepts only non-empty strings of ASCII letters, digits and underscores; a leading digit is
     * allowed.
     */
    private static boolean isValidId(final String id) {
        for (char c : id.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || (c >= '0' && c <= '9')) {} else {
                return false;
            }
        }
        return id.length() > 0;
    }
    /**
     * Returns null when no usable Evaluator is given. Tokens arrive with operands before their
     * operator: operands are pushed, and each operator pops two entries and pushes the slot that
     * carries its result.
     */
    public static Evaluaton buildEvaluaton(Evaluator... subs) {
        if (subs.length < 1) {
            return null;
        }
        NodeTracker nt = new NodeTracker();
        nt.prepare();
        ArrayList<int[]> lnks = new ArrayList<>();
        ArrayList<int[]> leafs = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> exprs = new ArrayList<>();
        int maxPs = 0;
        for (int i = 0; i < subs.length; i++) {
            if (subs[i] == null || subs[i].expression == null || subs[i].getId() == null) {
                continue;
            }
            Evaluator.Token t = subs[i].expression;
            nt.prepareExpr();
            // Counts parameters pushed but not yet consumed by a call in this expression; its peak
            // becomes maxParas.
            int ps = 0;
            for (; t != null; t = t._next) {
                if (t.pri <= 0) { //float, id or var value
                    // Pushed as -1 - slot so a negative entry marks an operand no operator has
                    // used yet; slot 0 becomes -1, slot 5 becomes -6.
                    nt.push(-1 - nt.createNode(t.val, t.pri));
                } else {
                    int op1, op2;
                    op2 = nt.pop();
                    op1 = nt.pop();
                    if (op1 < 0) { // add leaf
                        op1 = -op1 - 1;
                        // An operand with empty text carries no input value, so no walk starts
                        // from it.
                        if (nt.getNode(op1) != 0) {
                            nt.addLeaf(op1);
                        }
                    }
                    if (op2 < 0) { // add leaf
                        op2 = -op2 - 1;
                        if (nt.getNode(op2) != 0) {
                            nt.addLeaf(op2);
                        }
                    }
                    switch (t.pri) {
                        case Evaluator.TRI: //?: if
                            // For a ? b, the condition passes into a fresh slot that b overwrites
                            // only while it is nonzero; ':' then links its value into that same
                            // slot, filling it only when the condition left -1.
                            if (t.val.equals("?")) {
                                // add nop node
                                nt.addLink(op1, op1 = nt.createNode("", Evaluator.OPER), PASS);
                                nt.addLink(op2, op1, IF);
                            } else {
                                nt.addLink(op2, op1, IFNOTSET);
                            }
                            break;
                        case Evaluator.OR: // ||
                            // For a || b, a sets the slot to 1 and continues when nonzero;
                            // otherwise b fills the slot only while it still holds 0.
                            nt.addLink(op1, op1 = nt.createNode("", Evaluator.OPER), IFCONTINUE);
                            nt.addLink(op2, op1, IFNOTCONTINUE);
                            break;
                        case Evaluator.AND: // &&
                            // For a && b, a is copied into a fresh slot and b's link leaves 1 only
                            // when both are nonzero.
                            nt.addLink(op1, op1 = nt.createNode("", Evaluator.OPER), PASS);
                            nt.addLink(op2, op1, TAND);
                            break;
                        case Evaluator.NOT: // !
                            // The operand feeds op1 inverted: 0 becomes 1 and any other value
                            // becomes 0.
                            nt.addLink(op2, op1, FLIP);
                            break;
                        case Evaluator.CALL: // ()
                            // op2 is the function name and op1 its arguments. A single argument
                            // not already gathered by a ',' is wrapped in a PUSH holder; the empty
                            // placeholder of f(), which nothing feeds, adds no parameter.
                            if (nt.getNodeType(op1) != PUSH) { // name with no param
                                if (nt.getNode(op1) != 0 || nt.getInLinks(op1) > 0) {
                                    nt.addLink(op1, op1 = nt.createNode("", Evaluator.OPER), PUSH);
                                    ps += 1;
                                }
                            }
                            // The count stored in the name's entry is the holder's incoming links.
                            // For f(a,b) the ',' built a holder with two inputs, so ps reaches 2,
                            // maxPs becomes 2 and ps drops back to 0.
                            nt.addLink(op2, op1, CALL, op2 = nt.getInLinks(op1));
                            if (ps > maxPs) {
                                maxPs = ps;
                            }
                            ps -= op2;
                            // The holder now carries the call's result, a single value that an outer
                            // call gathers again.
                            nt.localLinks.set(nt.localNodeIdx.get(op1) + 2, NOP);
                            break;
                        case Evaluator.PARA: // para
                            // The first ',' wraps its left operand in a holder created with type
                            // PUSH; in a,b,c the second ',' finds that holder already typed PUSH
                            // and only links c into it.
                            if (nt.getNodeType(op1) != PUSH) { // not pushed yet
                                nt.addLink(op1, op1 = nt.createNode("", Evaluator.OPER, PUSH), PUSH);
                                ps += 1;
                            }
                            nt.addLink(op2, op1, PUSH);
                            ps += 1;
                            break;
                        default:
                            throw new RuntimeException("invalid op:" + t.val);
                    }
                    nt.push(op1);
                }
            }
            // The last entry on the stack is the expression's result; for an expression of a
            // single operand, that operand is itself the leaf.
            int op1 = nt.pop();
            if (op1 < 0) { // add leaf
                nt.addLeaf(op1 = -op1 - 1);
            }
            // add end flow
            nt.addLink(op1, nt.createNode("", Evaluator.OPER), FIN);
            lnks.add(nt.getLinks());
            leafs.add(nt.getLeafs());
            ids.add(subs[i].getId());
            exprs.add(subs[i].getExpr());
        }
        if (lnks.size() < 1) {
            return null;
        }
        final int[][] eleafs = new int[leafs.size()][];
        leafs.toArray(eleafs);
        final int[][] elinks = new int[lnks.size()][];
        lnks.toArray(elinks);
        final String[] idss = new String[ids.size()];
        ids.toArray(idss);
        final String[] srcs = new String[exprs.size()];
        exprs.toArray(srcs);
        return new Evaluaton(nt.getItems(), nt.getNodes(), idss, srcs, elinks, eleafs, maxPs);
    }
    /**
     * Output is the slot count, one line per slot with its text (empty text as nop, newlines as
     * spaces), a comma-separated line of slot links merged from all expressions, and a line of
     * slot marks.
     */
    public String getTreeDesc() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.nodes.length);
        sb.append('\n');
        for (int node : this.nodes) {
            String v = this.items[node < 0 ? -node - 1 : node];
            if (v.length() < 1) {
                v = "nop";
            }
            v = v.replace('\n', ' ');
            sb.append(v);
            sb.append('\n');
        }
        // Marks: 0 for a leaf, 1 for a slot fed by a type below FLIP, 2 for a slot with no
        // outgoing link; 1 replaces only 0, and 2 always overwrites.
        HashMap<Integer, Integer> afins = new HashMap<>();
        HashMap<String, Integer> linkmap = new HashMap<>();
        int exprs = this.links.length;
        for (int i = 0; i < exprs; i++) {
            // build graph
            int[] lnks = this.links[i];
            int[] lfs = this.leafs[i];
            for (int d : lfs) {
                if (!afins.containsKey(lnks[d])) {
                    afins.put(lnks[d], 0);
                }
            }
            for (int d = 0; d < lnks.length - 3; d += 4) {
                int tp = lnks[d + 2];
                int head = lnks[d];
                int next = lnks[d + 1];
                if (next >= 0) {
                    next = lnks[next];
                    String k = head + "-" + next;
                    // Types below FLIP, and FIN, overwrite an earlier type for the same slot pair,
                    // while FLIP, CALL and TAND keep whichever came first.
                    if (tp < FLIP || tp == FIN || !linkmap.containsKey(k)) {
                        linkmap.put(k, tp);
                    }
                    if (tp < FLIP && (!afins.containsKey(next) || afins.get(next).intValue() == 0)) {
                        afins.put(next, 1);
                    }
                } else {
                    afins.put(head, 2);
                }
            }
        }
        // Links and marks print in HashMap iteration order, not slot order; FLIP, CALL and TAND
        // links print as head-next and all others as head~next.
        for (Map.Entry<String, Integer> entry : linkmap.entrySet()) {
            if (entry.getValue() >= FLIP && entry.getValue() != FIN) {
                sb.append(entry.getKey());
            } else {
                sb.append(entry.getKey().replace('-', '~'));
            }
            sb.append(',');
        }
        // With no links nothing is written on that line, and the marks follow the slot lines
        // directly.
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setCharAt(sb.length() - 1, '\n');
        }
        Integer v;
        // A mark prints as the slot number, prefixed with '*' for 1 or '!' for 2.
        for (Map.Entry<Integer, Integer> entry : afins.entrySet()) {
            v = entry.getValue();
            if (v == 1) {
                sb.append("*");
            } else if (v == 2) {
                sb.append("!");
            }
            sb.append(entry.getKey());
            sb.append(",");
        }
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }
    public int[] evaluate(final int[] itemVals, Object uo) {
        return evaluate(itemVals, null, uo);
    }
    /**
     * Returns one value per compiled expression in getIds order: the value that reached FIN, or 0
     * when no walk reached it. itemVals is indexed by item index as in getItems, and uo goes
     * unchanged to every api call.
     */
    public int[] evaluate(final int[] itemVals, int[] nvs, Object uo) {
        int len = this.nodes.length;
        // Without a large enough caller buffer, the per-instance nodeVals array is used. It is
        // shared by every call on this instance; item slots not loaded below keep earlier values.
        if (nvs == null || nvs.length < len) {
            if (this.nodeVals == null) {
                this.nodeVals = new int[len];
            }
            nvs = this.nodeVals;
        }
        for (int i = 0; i < len; i++) {
            int idx = nodes[i];
            // Only slots with a positive item index are loaded. Index 0 is the empty expression,
            // whose intermediate values start from 0, and negative indexes are function names.
            if (itemVals != null && itemVals.length > idx && idx > 0) {
                nvs[i] = itemVals[idx];
            } else if (idx == 0) {
                nvs[i] = 0;
            }
        }
        // len is reused as the depth of the parameter stack in paras.
        len = 0;
        EvalAPI api = null;
        int op1;
        // The parameter arrays are reused by every call in this evaluation and are null when no
        // expression has parameters.
        int[] paras = maxParas > 0 ? (new int[maxParas]) : null;
        String[] paraNames = maxParas > 0 ? (new String[maxParas]) : null;
        String apiName = null;
        int[] ret = new int[leafs.length];
        // evaluate subs
        for (int i = 0; i < leafs.length; i++) {
            int[] lfs = leafs[i];
            int[] lnks = links[i];
            // Leaves are stored in the order their operators were compiled, so a call's parameters
            // are pushed before the walk from its name runs it.
            for (int k = 0; k < lfs.length; k++) {
                // run leaf flow
                boolean stop = false;
                // A walk starts at entry l: c is its slot, t the type of the link leaving it, op1
                // the link's extra value; each step applies t from c to the next slot n.
                int l = lfs[k];
                int c = lnks[l], t = lnks[l + 2], n = 0;
                op1 = lnks[l + 3];
                l = lnks[l + 1];
                while (l >= 0 && !stop) {
                    n = lnks[l];
                    switch (t) {
                        case PUSH:
                            // The parameter is pushed and the walk ends, so nothing flows on from
                            // the holder along this walk.
                            paras[len] = nvs[c];
                            op1 = nodes[c];
                            paraNames[len] = op1 == 0 ? null : items[op1];
                            len += 1;
                            stop = true;
                            break;
                        case TAND:
                            // Ends as 1 only when both the slot's earlier value and c are nonzero;
                            // the walk continues.
                            nvs[n] = (nvs[n] != 0 ? (nvs[c] != 0 ? 1 : 0) : 0);
                            break;
                        case FIN:
                            ret[i] = nvs[c];
                            stop = true;
                            break;
                        case PASS:
                            nvs[n] = nvs[c];
                            stop = true;
                            break;
                        case CALL:
                            // The call takes the last op1 pushed parameters, starting at len -
                            // op1: with 3 pushed and a two-parameter call, base is 1. An
                            // unregistered name throws.
                            apiName = items[-nodes[c] - 1];
                            api = apis.get(apiName);
                            if (api == null) {
                                throw new RuntimeException("api " + apiName + " is not defined!");
                            } else {
                                nvs[n] = api.invoke(apiName, len - op1, op1, paras, paraNames, uo);
                                // The consumed parameters are released.
                                len -= op1;
                            }
                            break;
                        case IF:
                            // -1 marks a false condition so the ':' branch, through IFNOTSET,
                            // knows to fill the slot.
                            if (nvs[n] != 0) {
                                nvs[n] = nvs[c];
                            } else {
                                nvs[n] = -1;
                                stop = true;
                            }
                            break;
                        case IFNOTSET:
                            if (nvs[n] == -1) {
                                nvs[n] = nvs[c];
                            } else {
                                stop = true;
                            }
                            break;
                        case IFNOTCONTINUE:
                            if (nvs[n] == 0) {
                                nvs[n] = nvs[c];
                            } else {
                                stop = true;
                            }
                            break;
                        case IFCONTINUE:
                            // A nonzero left side of || sets 1 and walks on toward FIN, where a
                            // nonzero result ends the expression.
                            if (nvs[c] != 0) {
                                nvs[n] = 1;
                            } else {
                                stop = true;
                            }
                            break;
                        case FLIP:
                            nvs[n] = (nvs[c] == 0 ? 1 : 0);
                            break;
                    }
                    // The type leaving slot n is read from entry l before l moves to the next
                    // entry.
                    t = lnks[l + 2];
                    l = lnks[l + 1];
                    c = n;
                }
                // A nonzero result skips the remaining leaves; this keeps a true || or a nonzero
                // ?: branch from running the other side.
                if (ret[i] != 0) {
                    break;
                }
            }
        }
        return ret;
    }
}

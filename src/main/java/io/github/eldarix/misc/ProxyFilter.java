/*
 * Keeps a static registry of boolean label expressions compiled to small integer programs and
 * evaluates them against a BitSet. initialize must run first, fixing which bracketed labels exist
 * and which bit each reads. add tokenizes and parses the text into a postfix Token chain and
 * stores it as an int array, reusing the index of identical text. evaluate runs a stored program
 * on an int stack whose needed size add tracks in maxStack.
 */
package io.github.eldarix.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * store expressions in memory and evaluate
 */
public class ProxyFilter {
    /**
     * A postfix chain node: _next links tokens in evaluation order and _last on a chain's head
     * points at its end; the three-argument constructor appends the new token to the list whose
     * sentinel head is addList.
     */
    static class Token {
	String val;
	int pri;

	Token _next, _last;

	Token operate(Token Op, Token Oper2) {
	    if (Oper2 == null) return null;
	    if (Op._next != null) return this;//already operated
	    
	    Op._next = null;
	    Op._last = this;
	    
	    (_next != null ? _last : this)._next = Oper2;
	    _last = (Oper2._next != null ? Oper2._last : Oper2);
	    _last._next = Op;
	    _last = Op;
	    return this;
	}

	Token(String val, int pri) {
	    this.val = val;
	    this.pri = pri;
	}
	Token(String val, int pri, Token addList) {
	    this.val = val;
	    this.pri = pri;
	    addList._last._next = this;
	    addList._last = this;
	}
    }
    /**
     * AND, OR and NOT serve both as parse priorities and as opcodes in compiled programs, and
     * label opcodes start at MAX_OP so they never clash with them. NA and NA2 are the opcodes for
     * a constant one and zero, and LPR doubles as the marker for [false] in allowedLabels.
     */
    private final static int
	AND = 3, OR = 2, NOT = 4,
	OPER = 0,
	NA = -1, LPR = -2, RPR = -3, NOOP = 0, MAX_OP = 5, NA2 = -4;
    
    private static Map<String, Integer> allowedLabels = null;
    private static Map<String, Integer> exprIdxs = null;
    private static ArrayList<int[]> exprs = null;
    /**
     * Shared scratch space for compiling, grown by doubling; each program is copied out at its
     * exact length.
     */
    private static int[] buff = new int[2048];

    private static void assureCap(int index) {
	if (index >= buff.length)
	    buff = Arrays.copyOf(buff, buff.length * 2);
    }
    /**add an proxy expression source into validate mapping
     *@return -1 is failed, or the expr index
     */
    public static int add(String src) {
	// Returns -1 before initialize and for null or blank text.
	if (allowedLabels == null || src == null || (src = src.trim()).length() < 1)
	    return -1;

	// Text is lowercased before the duplicate lookup, so expressions differing only in case share
	// one index.
	src = src.toLowerCase();
	Integer ifx = exprIdxs.get(src);
	if (ifx != null) return ifx;
	Token t = parse(src);
	int stack = 0, instrs = 0, bufLen = buff.length;
	Integer i;
	for (;t != null; t = t._next) {
	    if (bufLen <= instrs)
		assureCap(instrs);
	    buff[instrs] = t.pri;
	    // Operands push one value and operators pop two and push one, so stack tracks the depth a
	    // program needs. With [a] at bit 0 and [b] at bit 1, [a] and not [b] compiles to 5, -1, 6,
	    // 4, 3 and needs depth 3.
	    if (t.pri <= 0) {
		if (t.pri == 0) {//label operand
		    i = allowedLabels.get(t.val);
		    if (i == null) throw new
				       RuntimeException("variable " + t.val + " is not defined!");
		    else if (i < 0) {
			buff[instrs] = (i == LPR ? NA2 : NA);//[false] or [true]
		    } else
			buff[instrs] = i + MAX_OP;
		}
		stack ++;
		if (maxStack < stack) maxStack = stack;
	    }
	    else stack--;
	    instrs++;
	}

	exprIdxs.put(src, ifx=exprs.size());
	exprs.add(Arrays.copyOf(buff, instrs));
	return ifx;
    }
    
    /**initialize labels*/
    public static void initialize(Map<String, Integer> mapping, boolean force) {
	// The first call builds the maps; later calls change nothing unless force is set, in which
	// case every stored program is dropped and indexes from earlier add calls no longer apply.
	// maxStack keeps its old value.
	if (allowedLabels == null)  {
	    exprIdxs = new HashMap<String, Integer>();
	    allowedLabels = new HashMap<String, Integer>();
	    exprs = new ArrayList<int[]>();
	} else if (!force) return;
	else {
	    exprIdxs.clear();
	    allowedLabels.clear();
	    exprs.clear();
	}

	for (Map.Entry<String, Integer> entry : mapping.entrySet()) {
	    // Labels with negative bit indexes are left out; keys must include the square brackets,
	    // because tokens do.
	    if (entry.getValue() >= 0)
		allowedLabels.put(entry.getKey().toLowerCase().trim(), entry.getValue());
	}
	// The constant labels are added after the mapping, so they replace any entry of the same name.
	allowedLabels.put("[true]", NA);
	allowedLabels.put("[false]", LPR);
    }
    
    /**return index, -1 is invalid*/
    public static int get(String src) {
	if (exprIdxs == null || src == null) return -1;
	Integer i =  exprIdxs.get(src.toLowerCase().trim());
	return (i != null ? i : -1);
    }
    private static int maxStack = 0;
    public static int getMaxStack() { return maxStack; }
    public static int getExprsCount() { return exprs.size(); }
    
    /**
     * Text that was never added, and any text before initialize, counts as true.
     */
    public static boolean evaluate(String src, BitSet bits, int[] stacks) {
	int exi = get(src);
	if (exi < 0) return true;
	return evaluate(exi, bits, stacks);
    }
    
    public static boolean evaluate(int idx, BitSet bits, int[] stacks) {
	int[] instrs = exprs.get(idx);
	// The caller's array is reused when it is large enough, which saves an allocation per call.
	if (stacks == null || stacks.length < maxStack)
	    stacks = new int[maxStack];
	int stack = 0;
	for (int instr : instrs) {
	    if (instr >= MAX_OP) {
		stacks[stack++] = (bits.get(instr - MAX_OP) ? 1 : NOOP);
		continue;
	    } else if (instr == NA) {
		stacks[stack++] = NOOP + 1;
		continue;
	    } else if (instr == NA2) {
		stacks[stack++] = NOOP;
		continue;
	    }
	    
	    if (instr == AND) {
		stacks[stack - 2] = (stacks[stack - 2] & stacks[stack - 1]);
	    } else if (instr == OR) {
		stacks[stack - 2] = (stacks[stack - 2] | stacks[stack - 1]);
	    } else if (instr == NOT) {
		// The left value of NOT is the parser's placeholder, which compiles to the constant one,
		// so the XOR flips the 0 or 1 on top.
		stacks[stack - 2] = (stacks[stack - 2] ^ stacks[stack - 1]);
	    } else throw new RuntimeException("unexpected op: " + instr);
	    stack--;
	}
	// Any non-zero result is true.
	return stacks[0] != NOOP;
    }

    public static Token parse(String src) {
	Token head = tokenize(src), ret = parseExpr(head, NOOP);
	// A token left over, such as a stray ), is not part of the expression.
	if (head._next != null) throw new RuntimeException("unexpected token: " + head._next.val);
	return ret;
    }
    /**
     * Builds a list under a sentinel head whose _last is the tail. Outside brackets only (, ),
     * whitespace and the words or, and, not are allowed; everything from [ to the next ] is one
     * label token, brackets and inner spaces included.
     */
    private static Token tokenize(String src) {
	Token head = new Token(null, NOOP), tk = null;
	head._last = head;
	int len, p = 0, lastPos = 0, sl;
	char[] arr = src.toCharArray();
	len = arr.length;
	
	String t = null;
	char c;
	boolean normalM = true;
	while(p < len) {
	    c = arr[p];
	    if (normalM) {
		tk = null;
		if (c == '(') tk = new Token("(", LPR);
		else if (c == ')') tk = new Token(")", RPR);
		else if (c == '[') {
		    normalM = false;
		} else if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
		    // Whitespace right after a delimiter is skipped; otherwise it ends the pending word
		    // the way a bracket does.
		    if (lastPos == p) {
			p++;
			lastPos = p;
			continue;
		    }
		}
		else {
		    p++;
		    continue;
		}

		if (lastPos < p) {
		    t = new String(arr, lastPos, sl=p-lastPos);
		    if (sl == 2 && arr[lastPos] == 'o' && arr[lastPos+1] == 'r') {
			new Token(t, OR, head);
		    } else if (sl == 3 && arr[lastPos] == 'a' && arr[lastPos+1] == 'n' && arr[lastPos+2] == 'd') {
			new Token(t, AND, head);
		    } else if (sl == 3 && arr[lastPos] == 'n' && arr[lastPos+1] == 'o' && arr[lastPos+2] == 't') {
			new Token(t, NOT, head);
		    } else throw new RuntimeException("unexpected token: " + t);
		}

		if(tk != null) {
		    head._last._next = tk;
		    head._last = tk;
		}

		// Starting a label leaves lastPos on the [ so the bracket becomes part of the label text;
		// other delimiters are skipped.
		lastPos = (normalM ? ++p : p++);
		continue;
	    }

	    p++;
	    if (c == ']') {
	    	normalM = true;
	    	new Token(new String(arr, lastPos, p - lastPos), OPER, head);
	    	lastPos = p;
	    }
	}
	
	if (!normalM) throw new RuntimeException("expect ending token ]");
	if (lastPos < p)
	    throw new RuntimeException("unexpected token: "+new String(arr, lastPos, len - lastPos));
	if (head._next == null) throw new RuntimeException("empty expression!");
	
	return head;
    }
    /**
     * Priority climbing over the sentinel list: an operand is taken from head._next, then
     * operators of higher priority than pri are consumed. Equal priority stops the loop except for
     * NOT, so not not [a] nests. A not becomes an NA placeholder operand followed by the
     * pushed-back not.
     */
    private static Token parseExpr(Token head, int pri) {
	Token t = head._next, next;
	if (t == null) throw new RuntimeException("expect more token");
	head._next = t._next;
	if (t.pri == LPR) {
	    //(
	    next = parseExpr(head, NOOP);
	    if ((t = head._next) == null || t.pri != RPR)
		throw new RuntimeException("not enclosed bracket");
	    head._next = t._next;
	    t = next;
	} else if (t.pri == NOT) {
	    t._next = head._next;
	    head._next = t;
	    t = new Token("", NA);
	} else if (t.pri == OPER) {
	    t._next = null;
	} else {
	    throw new RuntimeException("invalid token, expect operand but " + t.val);
	}

	while(head._next != null) {
	    next=head._next;
	    if (next.pri == RPR) return t;
	    // Two operands in a row, or a stray (, are rejected here.
	    if (next.pri <= 0) throw new RuntimeException("unexpected token: "+next.val);
	    if (pri > next.pri || (pri == next.pri && next.pri != NOT)) break;
	    
	    head._next = next._next;
	    next._next = null;

	    t.operate(next, parseExpr(head, next.pri));
	}
	return t;
    }    
}

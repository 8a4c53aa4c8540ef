/*
 * Compiles a boolean-style expression over string variables once into a postfix chain of Token
 * objects, then evaluates that chain against a variable map as often as needed. parse lowercases
 * and splits the text into tokens. parseExpr applies priority climbing and links operands and
 * operators in postfix order through Token.operate. evaluateExpr walks the chain with a local
 * string stack, so running never changes the parsed tokens. Function calls are passed to
 * handleCall, and getSapshot draws the parsed tree as rows of text.
 */
package io.github.eldarix.heatmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
  expression evaluator over string variables.

  Feature: 
  support or operator: |
  support and operator: &
  support not operator: !
  support ternary operator: ?:
  support () parentheses
  support function calls: name(arg, ...)

  comments starting with # are dropped

  example:
  true ? var1 ? true : !var2 : ( var3 | !var4 ) #dropped comments

  the expression instance can be shared, so stackless
 */
public class Evaluator {
    /**
     * Operator priorities, where higher binds tighter: NOT above AND above OR above the ternary
     * parts. OPER marks a variable looked up at run time and NA a literal or punctuation token;
     * CALL and PARA are created only by the parser for function calls and their argument lists.
     */
    static final int AND = 3, OR = 2, NOT = 4, CALL = 5, PARA = 6,
	OPER = 0, NA = -1, TRI = 1;

    /**
     * States of the character loop in parse: reading tokens, skipping a # comment up to the end of
     * the line, or reading the character after a backslash.
     */
    static final int TOKEN = 0, COMMENT = 1, ESCAPE = 2;
    
    /**
     * Each of these characters splits tokens, and its index selects its starting priority in
     * OP_PRIORITIES, so the two must stay in the same order; ! starts as NA and becomes NOT only
     * in parseExpr.
     */
    final static String OP_CHARS = "#&|!()?:,";
    /**
     * A node that is also a postfix chain: _next links tokens in evaluation order, and on the head
     * of a chain _last points at its final token, so chains join without being walked.
     */
    static class Token {
	String val;
	int pri;

	Token _next, _last;

	/**
	 * Joins this chain, the right operand chain Oper2 and the operator Op as this, Oper2, Op,
	 * which is postfix order. A lone operand has a null _next, so the join starts at the token
	 * itself rather than at _last; a.operate(&, b) gives a b &, with a._last at &.
	 */
	public Token operate(Token Op, Token Oper2) {
	    if (Op._next != null) return this;//already operated
	    Op._next = null;
	    Op._last = this;
	    (_next != null ? _last : this)._next = Oper2;
	    _last = (Oper2._next != null ? Oper2._last : Oper2);
	    _last._next = Op;
	    _last = Op;
	    return this;
	}
	public Token(String val, int pri) {
	    this.val = val;
	    this.pri = pri;
	}
	/**
	 * A null val matches any text, so only the priority is compared.
	 */
	public boolean is(String val, int pri) {
	    if (val != null && !val.equals(this.val)) return false;
	    return pri == this.pri;
	}
	/**
	 * Comma, colon and closing bracket end the current subexpression, and the caller that opened
	 * it consumes them.
	 */
	public boolean isStopper() {
	    return is(",", NA) || is(":", TRI) || is(")", NA);
	}
    }
    //priorities, NA for chars that are not binary operators
    final static int[] OP_PRIORITIES = new int[]{NA, AND, OR, NA, NA, NA, TRI, TRI, NA};

    /**
     * Used as the starting operator of a subexpression; since its priority is NA, every operator
     * is higher and none stops the loop early.
     */
    final static Token NULL_TOKEN = new Token("", NA);
    Token expression;
    private String exprStr; 
    private String id;
    /**
     * parse expression into tokens
     */
    private static Token parse(String expr) {
	//prepare string
	LinkedList<Token> ret = new LinkedList<Token>();
	StringBuilder tk = new StringBuilder();
	int mode=TOKEN, v=NA;
	// The whole text is lowercased, variable names included, so map keys must be lowercase to be
	// found.
	for (char c : expr.toLowerCase().toCharArray()) {
	    if (mode == COMMENT) {//comment mode
		if (c == '\n') {
		    mode=TOKEN;
		}
		continue;
	    }
	    // A backslash lets an operator character or a space into a token as plain text; \n and \t
	    // become newline and tab, and any other letter is rejected.
	    if (mode == ESCAPE) {
		if (c == 'n') {
		    tk.append('\n');
		} else if (c == 't') {
		    tk.append('\t');
		} else if (Character.isLetter(c)) {
		    throw new RuntimeException("invalid escape char: \\" + c);
		} else {
		    tk.append(c);
		}
		mode = TOKEN;
		continue;
	    }
	    if (c == '\\') {
		mode = ESCAPE;
		continue;
	    }
	    if (Character.isWhitespace(c)) {
		if (tk.length() > 0) {//save a token
		    ret.add(new Token(tk.toString(), OPER));
		    tk.setLength(0);
		}
		continue;
	    }
	    if ((v = OP_CHARS.indexOf(c)) >= 0) {
		if (tk.length() > 0) {//save a token
		    ret.add(new Token(tk.toString(), OPER));
		    tk.setLength(0);
		}
		if (c == '#') mode = COMMENT;//wrap comment as simple process
		else ret.add(new Token(""+c, OP_PRIORITIES[v]));
		continue;
	    }
	    tk.append(c);//normal char
	}    
	if (tk.length() > 0) ret.add(new Token(tk.toString(), OPER));//last token wrap

	//parse abstract syntax tree
	Token exprTk = parseExpr(ret, NULL_TOKEN);
	// Tokens left after the top expression, such as a stray ) or :, make the whole text invalid.
	if (!ret.isEmpty()) throw new RuntimeException("unexpected more tokens");
	return exprTk;
    }

    /**
     * A function name must start with a letter or underscore and continue with letters, digits,
     * underscores or dots.
     */
    private static boolean isVariableName(String t) {
	if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_')
	    return false;
	for (char c : t.toCharArray()) {
	    if (!Character.isLetter(c) && !Character.isDigit(c) && c != '_' && c != '.') 
		return false;
	}
	return true;
    }
    
    /**
     * Parses one operand, then every following operator whose priority is above that of fromOp,
     * and returns the head of the resulting postfix chain. Equal priorities stop the loop, so a |
     * b | c groups from the left; stopper tokens stay in the list for the caller.
     */
    private static Token parseExpr(LinkedList<Token> tks, Token fromOp) {
	Token t = tks.peek(), next = null;
	if (t == null) throw new RuntimeException("expect more tokens");
	tks.pop();//pop operand
	int pp = 0;
	if (t.pri == OPER) {
	} else if (t.is("(", NA)) {//encountered new expression
	    next = parseExpr(tks, NULL_TOKEN);
	    if ((t = tks.peek()) == null || !t.is(")", NA))
		throw new RuntimeException("not enclosed bracket");
	    tks.pop();//pop ) bracket
	    t = next;
	} else if (t.is("!", NA)) {
	    t.pri = NOT;
	    tks.push(t);
	    t = new Token("", OPER);
	} else {
	    throw new RuntimeException("invalid token, expect operand but " + t.val);
	}

	while(!tks.isEmpty()) {
	    next = tks.peek();
	    if (next.isStopper()) return t;
	    // An operand followed by another operand can only be a call: a single, not yet combined
	    // name token followed by (.
	    if (next.pri <= 0) {
		if (!next.is("(", NA) || t._last != null || !isVariableName(t.val))
		    throw new RuntimeException("invalid function format, expect op but " + next.val);

		tks.pop();
		pp = 0;
		next = null;
		for (;;) {
		    if (tks.isEmpty())
			throw new RuntimeException("expect token as parameter");
		    // A ) before any argument has been parsed gives a call with zero arguments.
		    if (tks.peek().is(")", NA) && next == null) {
			break;
		    }
		    pp ++;
		    // Arguments are joined by PARA comma tokens, so the list forms one chain whose values
		    // all stay on the run stack.
		    if (next != null) next.operate(new Token(",", PARA), parseExpr(tks, NULL_TOKEN));
		    else next = parseExpr(tks, NULL_TOKEN);
		    if (tks.isEmpty() || !tks.peek().is(",", NA)) break;
		    tks.pop();
		}
		if (tks.isEmpty() || !tks.peek().is(")", NA)) 
		    throw new RuntimeException("exepct ) at end of func call");
		tks.pop();
		// With no arguments, an empty operand fills the left side of the CALL so the chain keeps
		// its binary shape.
		if (next == null) next = new Token("", OPER);
		//make call
		t.pri = NA;
		t = next.operate(new Token(""+pp, CALL), t);
		continue;
	    }
	    if (fromOp != null && fromOp.pri >= next.pri)//priority comparison
		break;

	    tks.pop();
	    // For c ? x : y the middle is parsed up to the colon and joined as c x ?, then the colon
	    // is applied as an operator with y, giving c x ? y :.
	    if (next.pri == TRI) {
		if (!next.is("?", TRI))
		    throw new RuntimeException("invalid : expr");
		t.operate(next, parseExpr(tks, NULL_TOKEN));
		if (tks.isEmpty() || !(next = tks.pop()).is(":", TRI))
		    throw new RuntimeException("invalid ?: expr!");
	    }

	    //different operation logics
	    if (t.pri == NOT) {
		t = parseExpr(tks, next).operate(next, t);
	    } else {
		t.operate(next, parseExpr(tks, next));
	    }
	}
	return t;
    }

    public Evaluator(String expr) {
	this(expr, null);
    }
    public Evaluator(String expr, String id) {
	exprStr = expr;
	this.id = id;
	// A null text leaves expression null, which isValid reports and evaluateExpr rejects.
	if (exprStr != null) expression = parse(expr);
    }
    
    public String getExpr() {
	return exprStr;
    }
    public String getId() { return id; }
    public String run(Map<String, String> vars) {
	return evaluateExpr(expression, vars);
    }
    public boolean runBool(Map<String, String> vars) {
	return evaluateBoolean(evaluateExpr(expression, vars));
    }
    public boolean isValid() {
	return expression != null;
    }

    /**
     * Reversing the postfix chain puts each operator before its right operand's tokens and then
     * its left operand's, which is the order traverse expects. For a & b the rows are two spaces
     * and &, then a, three spaces and b.
     */
    public String getSapshot() {
	if (expression == null) return "no expression";
	LinkedList<Token> tks = new LinkedList<Token>();
	for (Token t=expression; t!=null; t=t._next) tks.addFirst(t);
	Token[] tkns = new Token[tks.size()];
	tks.toArray(tkns);
	int[] poses = new int[tkns.length], depths = new int[tkns.length];
	traverse(tkns, 0, 0, 0, 0, poses, depths);
	List<StringBuilder> opts = new ArrayList<StringBuilder>(); 
	// start only goes down from zero, so columns shift right just far enough for the leftmost
	// token to reach column zero.
	int st = 0, start = 0;
	for (int i = 0; i < tkns.length; i++) {
	    if (poses[i] < start) start = poses[i];
	}
	// Walking backwards visits left operands before right ones, so each row is filled left to
	// right by padding with spaces up to the token's column.
	for (int i = tkns.length - 1; i >= 0; i--) {
	    while(opts.size() <= depths[i]) {
		opts.add(new StringBuilder());
	    }
	    StringBuilder itm = opts.get(depths[i]);
	    st = poses[i] - start;
	    while(itm.length() < st) {
		itm.append(' ');
	    }
	    itm.append(tkns[i].val);
	}
	StringBuilder ret = new StringBuilder();
	for (StringBuilder sb : opts) {
	    ret.append(sb.toString()).append("\n");
	}
	return ret.toString();
    }
    /**return the index just after the traversed subtree*/
    private int traverse(Token[] tks, int idx, int par, int lfrg, int depth, int[] poses, int[] depths) {
	Token t = tks[idx];
	int len = t.val.length(), gap = 0;
	depths[idx] = depth;
	if (lfrg == 0) poses[idx] = par - len/2;
	else if (lfrg > 0) {
	    poses[idx] = par + 2;
	    par += len/2 + 2;
	} else {
	    poses[idx] = par - len - 1;
	    par -= len/2 + 2;
	}
		
	if (t.pri <= 0) return idx+1;

	// gap is how far the right subtree must move so that its leftmost token starts at par + 2 or
	// later.
	len = traverse(tks, idx + 1, par, 1, depth + 1, poses, depths);
	for (int i = idx + 1; i < len; i++) {
	    if (par + 2 - poses[i] > gap)
		gap = par + 2 - poses[i];
	}
	if (gap > 0) {
	    for (int i = idx + 1; i < len; i++)
		poses[i] += gap;
	}

	idx = len;
	// For the left subtree, gap moves every token so that it ends at column par - 2 at the latest.
	len = traverse(tks, idx, par, -1, depth + 1, poses, depths);
	gap = 0;
	for (int i = idx; i < len; i++) {
	    if (poses[i] + tks[i].val.length() - par + 1 > gap)
		gap = poses[i] + tks[i].val.length() - par + 1;
	}

	if (gap > 0) {
	    for (int i = idx; i < len; i++)
		poses[i] -= gap;
	}
	return len;
    }
    /**
     * Text counts as false when it is null, empty, false, 0 or null; anything else, a single space
     * included, is true.
     */
    private boolean evaluateBoolean(String v) {
	return v != null && v.length() >= 1 && !v.equals("false") && !v.equals("0") && !v.equals("null");
    }
    private String evaluateExpr(Token expr, Map<String, String> vars) {
	if (expr == null) throw new RuntimeException("no expression to run!");
	if (vars == null) vars = new HashMap<String, String>();
	// These entries are written into the given map, so variables named true and false read as 1
	// and as empty text.
	vars.put("true", "1");
	vars.put("false", "");
	//run
	LinkedList<String> runStack = new LinkedList<String>();
	String oper1, oper2, opVal;
	String[] paras = null;
	for (; expr != null; expr = expr._next) {
	    // Operands push a value: NA tokens such as a function name push their own text, and OPER
	    // tokens push the variable's value, with a missing variable read as empty text.
	    if (expr.pri <= 0) {
		if (expr.pri < 0) opVal = expr.val;
		else {
		    opVal = vars.get(expr.val);
		    if (opVal == null) opVal = "";
		}
		runStack.push(opVal);
		continue;
	    }
	    // Every operator pops two values; oper2, the value pushed last, is the right operand.
	    oper2 = runStack.pop();
	    oper1 = runStack.pop();
	    switch (expr.pri) {
	    case(NOT):
		// oper1 is the empty placeholder of unary !, oper2 its operand.
		oper2 = (evaluateBoolean(oper2) ? "" : "1");
		break;
	    case(AND):
		// AND gives empty text when the left side is false and otherwise the right value itself,
		// and OR gives the first true value, so results are strings rather than just 1 or empty.
		oper2 = (!evaluateBoolean(oper1) ? "" : oper2);
		break;
	    case(OR):
		oper2 = (evaluateBoolean(oper1) ? oper1 : oper2);
		break;
	    case(CALL):
		// The CALL value holds the argument count; oper2 is the function name and oper1 the last
		// argument, and the rest are popped in reverse. For f(a,b), paras[1] is b from oper1 and
		// paras[0] is a from the stack.
		paras = new String[Integer.parseInt(expr.val)];
		if (paras.length > 0) {
		    paras[paras.length - 1] = oper1;
		    for (int i=1; i<paras.length; i++) paras[paras.length - 1 - i] = runStack.pop();
		}
		oper2 = handleCall(oper2, paras);
		break;
	    case (TRI):
		// The ? keeps the middle value tagged with a leading ? when the condition holds, otherwise
		// empty text; the : then takes the tagged value without its tag, or else keeps its right
		// operand. For 1 ? x : y this gives ?x and then x.
		if (expr.val.equals("?")) {
		    oper2 = (evaluateBoolean(oper1) ? "?"+oper2 : "");
		} else if (oper1.startsWith("?")) {
		    oper2 = oper1.substring(1);
		}
		break;
	    case(PARA):
		// A comma puts its left argument back and the push below adds the right one, so both
		// remain for CALL.
		runStack.push(oper1);
		break;
	    default:
		throw new RuntimeException("invalid op:" + expr.val);
	    }
	    runStack.push(oper2);
	}
	// A well-formed chain leaves exactly one value.
	if (runStack.size() != 1) throw new RuntimeException("invalid runstack size:" + runStack.size());
	return  runStack.pop();
    }
    /**
     * Receives the lowercased function name and its evaluated arguments in order, and its result
     * becomes the call's value; here every call yields empty text.
     */
    protected String handleCall(String name, String[] paras) {
	return "";
    }
}

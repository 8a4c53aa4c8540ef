package io.github.eldarix.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * An expression evaluator supporting C-like operations. The expression is parsed once
 * and can then be evaluated many times.
 */
public class Evaluator {
	/**
	 * Priorities: a higher value binds tighter, so TRI 1 < EQ 2 < OR 3 < AND 4 < NOT 5. Values of
	 * 0 or less (OPER, NA, CONST, MATCH) mark operands, and TOKEN shares the value 0 with OPER.
	 */
	final static int EQ = 2;
	final static int AND = 4;
	final static int OR = 3;
	final static int NOT = 5;
	final static int CALL = 6; // call functions
	final static int PARA = 7; // parameters of function
	final static int OPER = 0;
	final static int NA = -1;
	final static int CONST = -2;
	final static int MATCH = -3;

	final static int TRI = 1;

	final static int TOKEN = 0;
	final static int COMMENT = 1;
	final static int ESCAPE = 2;

	final static String OP_CHARS = "#&|!()?:,="; // operation chars, other chars are seen as literal chars
	final static int OP_CMT = 0;

	/**
	 * Token node present an operation and it's relationship to it's operands
	 */
	static class Token {
		String val;
		/**
		 * priority of the token
		 */
		int pri;
		/**
		 * in a bottom-up first method, _next means operator token should calculate
		 * later, while _last node does for operator!
		 */
		Token _next, _last;

		// link the operation with left and right node of variable or result of an
		// operation
		Token operate(Token Op, Token Oper2) {
			if (Oper2 == null) {
				return null;
			}
			if (Op._next != null) { // error has occured
				return this;
			}
			// Chains are kept in postfix order via _next: left chain, right chain, then Op. Only
			// the head's _last is kept current and points at the tail; a lone token has _next null
			// and is its own tail. For example, a & b becomes a -> b -> & with a._last = &.
			Op._next = null;
			Op._last = this;
			(this._next != null ? this._last : this)._next = Oper2;
			this._last = Oper2._next != null ? Oper2._last : Oper2;
			this._last._next = Op;
			this._last = Op;
			return this;
		}

		Token(String val, int pri) {
			this.val = val;
			this.pri = pri;
		}

		boolean is(String val, int pri) {
			return pri == this.pri && (val == null || val.equals(this.val));
		}

		boolean isStopper() {
			return is(",", NA) || is(":", TRI) || is(")", NA);
		}
	}

	/**
	 * Indexed by each char's position in OP_CHARS, so both must change together. '#' is never
	 * emitted as a token, and '!', '(', ')', ',' get NA.
	 */
	final static int[] OP_PRIORITIES = { NA, // reserved
			AND, OR, NA, NA, NA, TRI, TRI, NA, EQ };

	final static Token NULL_TOKEN = new Token("", NA);

	final static HashMap<String, Integer> keywords = new HashMap<String, Integer>();

	static {
		keywords.put("true", CONST);
		keywords.put("null", CONST);
		keywords.put("false", CONST);
		keywords.put("and", AND);
		keywords.put("or", OR);
		keywords.put("not", NA);
	}

	private Token expression;
	private String exprStr, parseErr;
	private String defVarVal; // default variable value
	/**
	 * default return value of call, null indicate raise error of the evaluation if
	 * call's return is null
	 */
	private String defCallRet;

	/**
	 * Emits the pending token (and keyword) to the token list.
	 *
	 * @param tk    text of the token being collected
	 * @param tkSeg current segment, checked against the keywords
	 * @param v     index of the op char in OP_CHARS, negative if none
	 * @param op    priority for the pending token
	 * @param c     current char
	 * @param ret   token list
	 * @return priority for the next token
	 */
	private int parseToken(StringBuilder tk, StringBuilder tkSeg, int v, int op, char c, LinkedList<Token> ret) {
		{
			if (tkSeg.length() > 0) {
				Integer pr = keywords.get(tkSeg.toString());
				if (pr != null) {
					// Text collected before the keyword is emitted first as its own token.
					String str = tk.substring(0, tk.length() - tkSeg.length());
					if (str.length() > 0) {
						// A leading space marks a string literal: it is stripped and the token
						// becomes CONST rather than a variable.
						if (str.startsWith(" ")) {
							ret.add(new Token(str.substring(1).trim(), CONST));
						} else {
							ret.add(new Token(str.trim(), op));
						}
					}
					// The keyword null becomes an empty constant, which evaluateBoolean treats as
					// false. true and false keep their text.
					ret.add(new Token(pr == CONST && tkSeg.charAt(0) == 'n' ? "" : tkSeg.toString(), pr));
					tk.setLength(0);
					op = OPER;
				}
			}
		}
		if (v >= 0) { // when op char reached, parse ahead all possible tokens
			if (tk.length() > 0) {
				String str = tk.toString();
				if (str.startsWith(" ")) {
					ret.add(new Token(str.substring(1).trim(), CONST));
				} else {
					ret.add(new Token(str.trim(), op));
				}
				tk.setLength(0);
			}
			if (v != OP_CMT) { // '#' starts a comment and is not a token
				ret.add(new Token("" + c, OP_PRIORITIES[v]));
			}
			op = OPER;
		} else if (tk.length() > 0) {
			// Inner whitespace is kept in the pending token, and only the outer whitespace is
			// trimmed on emission.
			tk.append(c);
		}
		// Reset at every whitespace or op char, so only a whole word can match a keyword.
		tkSeg.setLength(0);
		return op;
	}

	private void parse(String expr, boolean caseSensitive) {
		parseErr = null;
		expression = null;
		if (expr == null || expr.length() < 1) {
			parseErr = "empty expression";
			return;
		}
		{
			LinkedList<Token> ret = new LinkedList<Token>();
			// used to parse normal token, such as variable names
			StringBuilder tk = new StringBuilder();
			// used to parse sepcial token segments, such as keywords
			StringBuilder tkSeg = new StringBuilder();
			// TOKEN, COMMENT or ESCAPE
			int mode = TOKEN;
			int v = NA; // op char idx
			int op = OPER;
			// Lowercasing also applies to literals and variable names.
			for (char c : (caseSensitive ? expr : expr.toLowerCase()).toCharArray()) {
				if (mode == COMMENT) { // comment mode
					if (c == '\n') {
						mode = TOKEN;
					}
					continue;
				} else if (mode == ESCAPE) {
					if (c == 'n') {
						tk.append('\n'); // newline char
					} else if (c == 't') {
						tk.append('\t'); // tab char
					} else if (c == '\\') {
						parseToken(tk, tkSeg, OP_CMT, op, '#', ret); // append latest token
						op = OPER;
						tk.append(' '); // a leading space marks a string literal
					} else if (Character.isLetter(c)) {
						// escaped letter will be added to current token
						tk.append(c);
					} else {
						tk.append(c);
						if (c == '*') { // wildcard match
							op = MATCH;
						}
					}
					mode = TOKEN;
					// The space keeps a word containing an escape from matching a keyword; for
					// example, \and stays a name.
					tkSeg.append(' ');
					continue;
				} else if (c == '\\') { // escape char
					mode = ESCAPE;
					continue;
				}
				v = NA;
				// Whitespace leaves v at NA, so parseToken gets no op char for it.
				if (!Character.isWhitespace(c) && (v = OP_CHARS.indexOf(c)) < 0) {
					if (c == '@') { // without escape, @ starts a string literal
						parseToken(tk, tkSeg, OP_CMT, op, '#', ret); // append latest token
						op = OPER;
						c = ' ';
					} else if (c == '*') {
						op = MATCH;
					}
					tk.append(c);
					tkSeg.append(c);
					continue;
				}
				if (v == OP_CMT) {
					mode = COMMENT;
				}
				op = parseToken(tk, tkSeg, v, op, c, ret);
			}
			parseToken(tk, tkSeg, OP_CMT, op, '#', ret); // append latest token
			expression = parseExpr(ret, NULL_TOKEN);
			// Leftover tokens, such as a top-level ')' or ',', stop parseExpr early.
			if (expression != null && !ret.isEmpty()) {
				parseErr = "unexpected more tokens";
				expression = null;
			}
		}
	}

	private static boolean isVariableName(String t) {
		if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
			for (char c : t.toCharArray()) {
				if (!Character.isLetter(c) && !Character.isDigit(c) && c != '_' && c != '.') {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * @param tks    remaining tokens
	 * @param fromOp operator on the left of this sub expression
	 * @return the linked sub expression, null on error
	 */
	private Token parseExpr(LinkedList<Token> tks, Token fromOp) {
		Token t = tks.peek();
		if (t == null) {
			parseErr = "expect more tokens";
			return null;
		}
		tks.pop();
		Token next = null;
		int paraC = 0;
		if (t.pri == TOKEN || t.pri == CONST || t.pri == MATCH) {
			next = null;
		} else {
			if (t.is("(", NA)) {
				if ((next = parseExpr(tks, NULL_TOKEN)) == null) {
					return null;
				}
				if ((t = tks.peek()) == null || !t.is(")", NA)) {
					parseErr = "not enclosed bracket";
					return null;
				}
				tks.pop();
				t = next;
			} else if (t.is("!", NA) || t.is("not", NA)) {
				// NOT is evaluated as a binary op with a dummy "" left operand, so every operator
				// pops two values.
				t.pri = NOT;
				tks.push(t);
				t = new Token("", NA);
			} else {
				parseErr = "invalid token, expect operand but " + t.val;
				return null;
			}
		}
		while (!tks.isEmpty()) {
			next = tks.peek();
			if (next.isStopper()) {
				return t;
			}
			if (next.is("!", NA) || next.is("not", NA)) {
				// The following '=' is dropped and the '!' token stays queued, standing for !=; it
				// is popped at the generic pop below, or left for an outer level on a break.
				if (tks.size() < 2 || !tks.get(1).is("=", EQ)) {
					parseErr = "expect !/not operator";
					return null;
				}
				tks.remove(1);
				next.pri = EQ; // '!' followed by '=' forms the != operator
				next.val = "!";
			}

			if (next.pri <= OPER) {
				// next is followed by ( for function call
				if (next.is("(", NA) && t._last == null && isVariableName(t.val)) {
					tks.pop();
					next = null;
					paraC = 0;
					while (true) {
						if (tks.isEmpty()) {
							parseErr = "expect token as parameter";
							return null;
						} else if (tks.peek().is(")", NA) && next == null) { // () case
							break;
						}
						paraC += 1;
						if (next != null) {
							// PARA between parameters pushes both values back unchanged, which
							// keeps their order on the run stack.
							if (next.operate(new Token(",", PARA), parseExpr(tks, NULL_TOKEN)) == null) {
								return null;
							}
						} else if ((next = parseExpr(tks, NULL_TOKEN)) == null) {
							return null;
						}
						if (tks.isEmpty() || !tks.peek().is(",", NA)) {
							break;
						}
						tks.pop();
					} // end of loop
					if (tks.isEmpty() || !tks.peek().is(")", NA)) {
						parseErr = "exepct ) at end of func call";
						return null;
					}
					tks.pop();
					// A zero-parameter call gets a placeholder operand, so CALL still finds two
					// values beneath it.
					next = next == null ? new Token("", OPER) : next;
					// NA makes the evaluator push the function name as text instead of looking it
					// up.
					t.pri = NA; // connect function name with it's parameters
					// For f(a,b) the chain is a b , f CALL("2").
					t = next.operate(new Token("" + paraC, CALL), t);
					continue;
				}
				parseErr = "invalid function format, expect op but " + next.val;
				return null;
			} else if (fromOp == null || fromOp.pri < next.pri || (fromOp.pri == next.pri && next.pri == NOT)) {
				tks.pop();
				if (next.pri == TRI) {
					if (!next.is("?", TRI)) {
						parseErr = "invalid : expr";
						return null;
					}
					if (t.operate(next, parseExpr(tks, NULL_TOKEN)) == null) {
						return null;
					}
					// The ':' becomes the op, and its right side is parsed with fromOp ':'. So
					// a?b:c?d:e groups as (a?b:c)?d:e.
					if (tks.isEmpty() || !(next = tks.pop()).is(":", TRI)) {
						parseErr = "invalid ?: expr!";
						return null;
					}
				}
				if (t.operate(next, parseExpr(tks, next)) == null) {
					return null;
				}
			} else {
				break;
			}
		}
		return t;
	}

	/**
	 * @param expr,         the main expression, contained comments(more
	 *                      users-friendly)
	 * @param caseSensitve, case sensitive for variables and literal data
	 */
	public Evaluator(String expr, String defVarVal, String defCallRet, boolean caseSensitive) {
		exprStr = expr;
		this.defVarVal = defVarVal;
		this.defCallRet = defCallRet;
		parse(exprStr, caseSensitive);
	}

	public Evaluator(String expr, String defVarVal, String defCallRet) {
		this(expr, defVarVal, defCallRet, false);
	}

	public String getExpr() {
		return exprStr;
	}

	public boolean run(Map<String, String> vars, Object reserved, EvalOptions ec) {
		// A parse error makes evaluation return null, so run returns false.
		return evaluateBoolean(run2(vars, reserved, ec));
	}

	public String run2(Map<String, String> vars, Object reserved, EvalOptions ec) {
		if (ec != null) {
			ec.beforeEvaluate(vars);
		}
		String ret = evaluateExpr(vars, reserved, ec);
		if (ec != null) {
			ret = ec.postEvaluate(ret);
		}
		return ret;
	}

	public String getParseError() {
		return parseErr;
	}

	public static boolean evaluateBoolean(String v) {
		// Only null, "", "false", "0" and "null" are false.
		return v == null || v.length() < 1 || v.equals("false") || v.equals("0") || v.equals("null") ? false : true;
	}

	static class RunStack {
		RunStack() {

		}

		RunStack(String v, String t, RunStack next) {
			this.v = v;
			this.t = t;
			this.next = next;
		}

		void push(String v, String t) {
			next = new RunStack(v, t, next);
		}

		String v, t;
		RunStack next;

		String pop() {
			// The head is a sentinel. pop copies the top into it, so token() returns the name of
			// the value just popped.
			this.v = next.v;
			this.t = next.t;
			next = next.next;
			return v;
		}

		String token() {
			return t;
		}
	}

	private String evaluateExpr(Map<String, String> vars, Object reserved, EvalOptions ec) {
		RunStack runStack = new RunStack();
		Token expr = expression;
		if (expr == null) {
			if (ec != null) {
				ec.raiseErr("invalid expression can not be executed", parseErr, true);
			}
			return null;
		}
		while (expr != null) {
			if (expr.pri <= 0) {
				String oper1;
				if (expr.pri == TOKEN || expr.pri == MATCH) {
					oper1 = null;
					if (expr.pri == TOKEN) {
						oper1 = vars == null ? null : vars.get(expr.val);
					}
					if (ec != null) {
						oper1 = ec.resolveVariable(expr.val, oper1, expr.pri == MATCH);
					}
					// defVarVal is used only without EvalOptions. With options, a null from
					// resolveVariable ends evaluation with null.
					if (oper1 == null && ec == null && defVarVal != null) {
						oper1 = defVarVal;
					} else if (oper1 == null) {
						return null;
					}
				} else {
					oper1 = expr.val;
				}
				// The name travels with the value: the variable name for tokens, "" for constants.
				// It becomes a call parameter name and is passed on by OR and ':'.
				runStack.push(oper1, expr.pri == CONST ? "" : expr.val);
			} else { // for each operation
				// first get operands
				String oper2 = runStack.pop(), oper2_t = runStack.token(), oper1 = runStack.pop();
				switch (expr.pri) {
				case TRI:
					// '?' leaves "?"+branch when true, otherwise "". ':' takes oper1 without the
					// marker if it starts with "?", otherwise the else value. For example, 1?x:y
					// with x="a" gives "?a", then "a".
					if (expr.val.equals("?")) {
						if (evaluateBoolean(oper1)) {
							oper2 = "?" + oper2;
						} else {
							oper2 = "";
							oper2_t = "";
						}
					} else {
						if (oper1.startsWith("?")) {
							oper2 = oper1.substring(1);
							oper2_t = runStack.token();
						}
					}
					break;
				case EQ:
					if (expr.val.equals("=")) {
						oper2 = oper1.equals(oper2) ? "1" : "";
					} else {
						oper2 = oper1.equals(oper2) ? "" : "1";
					}
					break;
				case AND:
					if (!evaluateBoolean(oper1)) {
						oper2 = "";
						oper2_t = "";
					}
					break;
				case OR:
					if (evaluateBoolean(oper1)) {
						oper2 = oper1;
						oper2_t = runStack.token();
					}
					break;
				case NOT:
					oper2 = evaluateBoolean(oper2) ? "" : "1";
					oper2_t = "";
					break;
				case CALL:
					// oper2 is the function name and oper1 the last parameter; the remaining
					// count-1 parameters are popped below.
					String[] paras = new String[Integer.parseInt(expr.val)];
					String[] paraNames = new String[paras.length];
					if (paras.length > 0) {
						paras[paras.length - 1] = oper1;
						paraNames[paras.length - 1] = runStack.token();
						for (int i = paras.length - 2; i >= 0; i--) {
							paras[i] = runStack.pop();
							paraNames[i] = runStack.token();
						}
					}
					oper2 = ec != null ? ec.handleCall(oper2, paraNames, paras) : null;
					oper2_t = "";
					// A null call result aborts with null unless defCallRet is set; without
					// EvalOptions the result is always defCallRet.
					if (oper2 == null && defCallRet == null) {
						return null;
					} else if (oper2 == null) {
						oper2 = defCallRet;
					}
					break;
				case PARA:
					runStack.push(oper1, runStack.token());
					break;
				default:
					if (ec != null) {
						ec.raiseErr("invalid op:" + expr.pri, expr.val, true);
					}
					return null;
				}
				runStack.push(oper2, oper2_t);
			}
			expr = expr._next;
		}
		// Exactly one value must remain.
		if (runStack.next == null || runStack.next.next != null) {
			if (ec != null) {
				ec.raiseErr("invalid runstack size:" + (runStack.next == null ? "0" : " more than 1"), "", true);
			}
			return null;
		}
		return runStack.pop();
	}

	/**
	 * Walks the postfix chain. For TOKEN it gives looked-up names, but not function names (NA) or
	 * wildcard patterns (MATCH).
	 */
	protected Set<String> getAllOpers(int pri) {
		Token t = expression;
		HashSet<String> ret = new HashSet<String>();
		while (t != null) {
			if (t.pri == pri) {
				ret.add(t.val);
			}
			t = t._next;
		}
		return ret;
	}

}

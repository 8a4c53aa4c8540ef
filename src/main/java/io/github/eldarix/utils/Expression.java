/*
 * Parses a text expression into a postfix chain of Token nodes, then evaluates that chain against
 * a map of string variables and returns a string. parse splits the lowercased text into tokens.
 * parseExpr binds those tokens by operator priority through Token.operate. evaluateExpr walks the
 * chain with a stack: it pushes operands and applies each operator to the top two values. Names
 * missing from the map are resolved through the optional APIs, which also run function calls; both
 * receive the constructor's user object. True results are "1" and false results are empty.
 */
package io.github.eldarix.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * a parser and executor for normal expression
 * support following syntax:
 * opers: & | ! ( ) ? : , == != > >= < <= + - / % *
 * values: string/number
 * args: [name][.name]
 * func: name(arg,arg)
 * comments start with '#' and end at line end, '\' escapes the next char
 * note: 支持数字，支持比较操作，以及!=，>= 或<=等的支持。不支持按位操作。
 * 支持外部函数调用，在原先的(stmt)基础上，增加支持 name(p, p2)
 */
public class Expression {
    /**
     * resolve is asked for any operand name not found in the variables map, and a null answer
     * makes the operand its own text; a null return from handleCall raises "function is not
     * defined".
     */
    public static interface APIs {
        /***
         * 用于外部函数调用的接口
         * @param name 函数名
         * @param paras 参数
         * @return 函数返回解析执行后
         */
        public String handleCall(String name, String[] paras, Object uo);
        public String resolve(String arg, Object uo);
    }
    /**
     * Node of a postfix chain linked through _next in evaluation order; on the head token, _last
     * points at the chain's tail.
     */
    static class Token {
        String val;
        int pri;

        Token _next = null;
        Token _last = null;
        /**
         * Appends Oper2's whole chain and then Op, giving postfix order: for a + b the chain is a,
         * b, +. If Op already has a _next, nothing is linked.
         */
        public Token operate(Token Op, Token Oper2) {
            if (Op._next != null) return this; //invalid
            Op._next = null;
            Op._last = this;
            ((_next != null) ? _last : this)._next = Oper2;
            _last = (Oper2._next != null) ? Oper2._last:Oper2;
            _last._next = Op;
            _last = Op;
            return this;
        }
        public Token(String val, int pri) {
            this.val = val;
            this.pri = pri;
        }
        public void set(String val, int pri) {
            this.val = val;
            this.pri = pri;
        }
        public boolean is(String val, int pri) {
            if (val != null && !val.equals(this.val)) return false;
            return pri == this.pri;
        }
        /**
         * 判断是否为 expr结束符
         * @return
         */
        public boolean isStopper() {
            // Only the single-character , : or ) tokens qualify (, and ) rank NA, : ranks TRI).
            // They stay on the list for the caller to consume.
            return (pri == NA || pri == TRI) && (val.length() == 1) && (",:)".indexOf(val.charAt(0)) >= 0);
        }
    }
    // priority from lowest to highest
    static final int NA = -1;
    static final int OPER = 0;
    /**
     * Rank of the comma that joins call arguments.
     */
    static final int PARA = 1;
    static final int TRI = 2;
    static final int OR = 3;
    static final int AND = 4;
    static final int BOP = 5;
    static final int EQ = 6;
    static final int CMP = 7;
    static final int PM = 8;
    static final int MD = 9;
    static final int NOT = 10;
    
    /**
     * Call operator, ranked above all others; its val holds the argument count.
     */
    static final int CALL = 11;
    
    static final int TOKEN = 0;
    static final int COMMENT = 1;
    static final int ESCAPE = 2;
    
    static final String _ops = "#&|!()?:,=><+-/%*";
    /**
     * Priority of each character in _ops, by the same index: '&' is AND and '*' is MD.
     */
    static final int[] _opPris = {NA, AND, OR, NOT, NA, NA, TRI, TRI, NA, EQ, CMP, CMP, PM, PM, MD, MD, MD};
    /**
     * Sentinel with rank NA, below every binary operator, so a top-level parseExpr binds every
     * operator it meets.
     */
    static final Token _NULL = new Token("", NA);


    /**
     *  解析表达式，解析后等同执行效果 ((a || b)?(x):y)
     * @param expr      待解析的表达式 (a || b)?x:y
     * @return          返回解析结果 ((a || b, x), y, ?)
     */
    static private Token parse(final String expr){
        LinkedList<Token> ret = new LinkedList();
        StringBuilder tk = new StringBuilder();
        int mode = TOKEN;
        int v = NA;
        char last=' ';
        
        // Everything is lowercased first, so names and values compare in lower case, and \N also
        // yields a newline.
        for (char c : expr.toLowerCase().toCharArray()) {
            if (mode == COMMENT) {
                if (c == '\n') mode = TOKEN; //end of in comment
            } else if (mode == ESCAPE) {//in escape 
                mode = TOKEN; //only one char is escaped
                // Only \n and \t are translated; other letters are rejected, and any other
                // character joins the operand literally, so \( gives a plain parenthesis.
                if (c == 'n') tk.append('\n');
                else if (c=='t') tk.append( '\t');
                else if (Character.isLetter(c)) {
                    throw new RuntimeException("invalid escape char: \\" + c);
                }else tk.append(c);
            } else if (c == '\\') mode = ESCAPE;
            else if (Character.isWhitespace(c)) {
                if (tk.length() > 0) {
                    ret.add(new Token(tk.toString(), OPER));
                    tk.setLength(0);
                }
            }
            else if ((v = _ops.indexOf(c)) >= 0) {
                if (tk.length() > 0) {
                    ret.add(new Token(tk.toString(), OPER));
                    tk.setLength(0);
                }
                
                if (c == '#') mode = COMMENT;
                else if (((last == '!') || (last=='=') || (last=='>')||(last=='<')) && (c == '=')) { //!=, ==, >=, <=, replace last op
                    ret.get(ret.size()-1).set(last+"=", ((last =='>')||(last=='<'))?CMP:EQ);
                    // Clearing c stops a third '=' from merging, so "===" gives "==" and then a
                    // separate "=".
                    c = ' ';
                }
                else ret.add(new Token("" + c, _opPris[v]));
            } else { //characters to token
                tk.append(c);
            }
            last = c;
        }
        
        if (tk.length() > 0) { //add left token
            ret.add(new Token(tk.toString(), OPER));
        }
        Token exprTk = parseExpr(ret, _NULL);
        // Leftover tokens, such as a stray ')' or ',', are an error.
        if (!ret.isEmpty()) throw new RuntimeException("unexpected more tokens");
        return exprTk;
    }
    
    /**
     * A function name starts with a letter or underscore and holds only letters, digits,
     * underscores and dots.
     */
    static private boolean isVariableName(String t) {
    	if (!Character.isLetter(t.charAt(0)) && (t.charAt(0) != '_')) return false;
    	for (char c : t.toCharArray()) {
    		if (!Character.isLetter(c) && !Character.isDigit(c)&& (c!='_') && (c!='.')) return false;
    	}
    	return true;
    }
    
    /**
     * parset expr by priority, when prev-pri is higher than next-pri, bind op relation here.
     * @param tks
     * @param fromOp
     * @return
     */
    static private Token parseExpr(LinkedList<Token> tks, Token fromOp) {
        Token t = tks.peek();
        if (t == null) throw new RuntimeException("expect more tokens");
        tks.pop();
        Token next;
     // (, !, ?:, func, 
        int paraC = 0;
        if (t.pri != OPER) {
        	  if (t.is("(", NA)) {
                  // The bracketed part is parsed from the sentinel and then stands as one operand.
                  next = parseExpr(tks, _NULL);
                  if (((t = tks.peek()) != null) && t.is(")", NA)) tks.pop();
                  else throw new RuntimeException("not enclosed bracket");
                  t = next;
        	  }else if (t.is("!", NOT)) {
                  // Unary '!' becomes a binary operator with an empty left operand; the '!' goes
                  // back on the list for the loop to bind.
                  tks.push(t);
                  t = new Token("", OPER);
              }else if (t.is("+",PM) || t.is("-",PM)) {
                  // A sign raised to NOT rank binds only the next operand: -2*3 parses as (-2)*3.
                  t.pri = NOT;
                  tks.push(t);
                  t = new Token("", OPER);
        	  } 
              else throw new RuntimeException("invalid token, expect operand but "+t.val);
        }
        
        while (!tks.isEmpty()) {
            next = tks.peek();
          	// A stopper ends the operand without being consumed, so the caller that owns it
          	// removes it.
          	if (next.isStopper()) return t; 
            if (next.pri <= 0) {
            	// An operand or '(' may not follow an operand; the one exception is '(' right
            	// after a single bare name, which starts a call.
            	if (next.is("(", NA)&& (t._last == null) && isVariableName(t.val)) { //函数调用
                  	tks.pop(); //remove (
              		next = null; paraC = 0;
              		// f(a,b) builds a, b, "," with count 2, keeping both values on the stack in
              		// order; f() gives count 0.
              		while (true) {
              			if (tks.isEmpty()) throw new RuntimeException("expect token as parameter");
                      	if (tks.peek().is(")", NA) && (next == null)) break; //no more
                      	paraC ++;
                      	if (next != null) {
                      		next.operate(new Token(",", PARA), parseExpr(tks, _NULL));
                      	}else next = parseExpr(tks, _NULL);
                      	if (!tks.isEmpty() && tks.peek().is(",", NA)) {
                      		tks.pop();
                      	}else break;
                    }
                  	if (!tks.isEmpty() && tks.peek().is(")", NA)) { tks.pop();}
                  	else throw new RuntimeException("exepct ) at end of func call");
                  	
                  	// A call with no arguments still needs a left operand for CALL to pop.
                  	if (next == null) next = new Token("", OPER);
                  	// Rank NA makes the name a literal at run time; the chain becomes args, name,
                  	// CALL.
                  	t.pri = NA;
                  	t = next.operate(new Token(""+paraC, CALL), t);
                  	continue;
            	}
            	else throw new RuntimeException("expect op but " + next.val);
            }
            // An operator binds only if it outranks fromOp, and its right side is parsed with it
            // as fromOp, so equal ranks return: a-b-c is (a-b)-c.
            if ((fromOp == null) || (fromOp.pri < next.pri)) {
                tks.pop();
                // For a?b:c the middle is parsed up to ':', which then becomes the operator for
                // the last part, giving a, b, ?, c, :.
                if (next.is("?", TRI)) { //parsexpr util meet ':' or ','
                    t.operate(next, parseExpr(tks, _NULL));
                    //expect :
                    if (tks.isEmpty() || !(next = tks.pop()).is(":", TRI)) throw new RuntimeException("invalid ?: expr!");
                }
                
                t.operate(next, parseExpr(tks, next));
            } else return t; //current is belong to from op
        }
        
        return t;
    }
    /**
     * Stays null when the constructor got a null expression, so run then throws.
     */
    private Token expression = null; //the parsed expression
    private APIs apis = null;
    private String exprStr = null;
    private Object uo = null;
    /**
     * use a expression, function handlers and a user object to init.
     * @param expr
     * @param funcs
     * @param uo
     */
    public Expression(String expr, APIs funcs, Object uo) {
        exprStr = expr;
        if (exprStr != null) {
        	expression = parse(expr);
        }
        apis = funcs;
        this.uo = uo;
    }
    
    /**
    * 执行表达式运算
    * @param vars
    * @return
    */
    public String run(Map<String, String> vars) {
        return evaluateExpr(expression, vars);
    }
    
    public boolean runBool(Map<String, String> vars) {
        return evaluateBoolean(evaluateExpr(expression, vars));
    }
    
    /**
     * 检查是否有有效表达式
     * @return
     */
    public boolean isValid() {
        return expression != null;
    }
    /**
     * 对value进行true、false或0，null的比较
     * @param v
     * @return
     */
    private boolean evaluateBoolean(String v) {
        if ((v == null) || (v.length() < 1)) return false;
        if (v.equals("false") || v.equals("0") || v.equals("null")) return false;
        return true;
    }

    /**
    * 按顺序执行解析后的表达式链，操作数入栈，遇到操作符时出栈计算
    * 
    * @param expr
    * @param vars
    * @return
    */
    private String evaluateExpr(Token expr, Map<String, String> vars) {
        if (expr == null) throw new RuntimeException("no expression to run!");
        if (vars == null) vars = new HashMap<String, String>();
        // These entries are written into the map passed in.
        vars.put("true", "1"); //extra
        vars.put("false", "");
        Stack<String> runStack = new Stack<String>();
        String oper1;
        String oper2;
        String[] paras = null;
        long val = 0;
        while (expr != null) {
            // NA operands, such as function names, are pushed as written; OPER operands go through
            // vars, then apis.resolve, then their own text, so 12 stays "12".
            if (expr.pri <= OPER) { 
                if (expr.pri < 0) { //string defined 
                    oper1 = expr.val;
                }
                else { //number and val
                    oper1 = vars.get(expr.val);
                    if (oper1 == null) {
                    	if (apis != null) oper1 = apis.resolve(expr.val, uo);
                    	if (oper1 == null) oper1 = expr.val;
                    }
                }
                runStack.push(oper1);
            }else { //operator
                // Every operator pops two values; unary forms get the empty left operand added by
                // parseExpr.
                oper2 = runStack.pop();
                oper1 = runStack.pop();
                switch (expr.pri) {
                case PARA:
                	// With the common push after the switch, both arguments stay on the stack.
                	runStack.push(oper1);
                	break;
                // Both sides are already evaluated: a&b gives b if a is true, else empty; a|b
                // gives a if a is true, else b.
                case AND:
                    if (!evaluateBoolean(oper1)) oper2 = "";
                    break;
                case OR:
                    if (evaluateBoolean(oper1)) oper2 = oper1;
                    break;
                case CMP:
                	// A non-numeric side throws NumberFormatException; 3>=5 gives val -2, so the
                	// result is empty.
                	val = Long.parseLong(oper1) - Long.parseLong(oper2);
                	if (expr.val.equals(">")) oper2 = val > 0 ? "1" : "";
                	else if (expr.val.equals(">=")) oper2 = val >= 0 ? "1" : "";
                    else if (expr.val.equals("<")) oper2 = val < 0 ? "1" : "";
                    else oper2 = val <= 0 ? "1" : ""; 
                	break;
                case PM:
                	if (expr.val.equals("-")) oper2 = Long.toString(Long.parseLong(oper1) - Long.parseLong(oper2));
                	else oper2 = Long.toString(Long.parseLong(oper1) + Long.parseLong(oper2));
                	break;
                // Long arithmetic: 7/2 gives 3, and dividing or taking % by zero throws
                // ArithmeticException.
                case MD:
                	if (expr.val.equals("*")) oper2 = Long.toString(Long.parseLong(oper1) * Long.parseLong(oper2));
                	else if (expr.val.equals("/")) oper2 = Long.toString(Long.parseLong(oper1) / Long.parseLong(oper2));
                	else oper2 = Long.toString(Long.parseLong(oper1) % Long.parseLong(oper2));
                    break;
                case EQ:
                    // == and = give 1 when both sides are equal, != the reverse; false is empty.
                    oper2 = oper1.equals(oper2) != expr.val.equals("!=") ? "1" : "";
                    break;
                case NOT:
                    // A leading sign shares NOT's rank and gives the signed number.
                    if (expr.val.equals("-")) oper2 = Long.toString(-Long.parseLong(oper2));
                    else if (expr.val.equals("+")) oper2 = Long.toString(Long.parseLong(oper2));
                    else oper2 = evaluateBoolean(oper2) ? "" : "1";
                    break;
                case TRI: //a?b
	            	// '?' prefixes the chosen value with a "?" marker; ':' strips the marker, or
	            	// keeps its right value when the condition was false. Both branches are always
	            	// evaluated.
	            	if (expr.val.equals("?")) {
	                    if (evaluateBoolean(oper1)) oper2 = "?" + oper2;
	                    else oper2 = "";
	                }
	                else if (oper1.startsWith("?")) {
	                	oper2 = oper1.substring(1);
	                }
	                break;
                case CALL:
    	        	// Arguments were pushed in order, so the last is oper1 and the rest are popped
    	        	// from the back; with zero arguments, the empty placeholder is dropped.
    	        	paras = new String[Integer.parseInt(expr.val)];
    	        	if (paras.length > 0) {
    	        		paras[paras.length - 1] = oper1;
    	        		for (int i = 1; i < paras.length; i++) {
    	        			paras[paras.length - 1 - i] = runStack.pop();
    	        		}
    	        	}
    	        	if (apis == null || ((oper1 = apis.handleCall(oper2, paras, uo)) == null)) 
        				throw new RuntimeException("function is not defined:"+oper2);
        			else oper2 = oper1;
                	break;
                default:
                    throw new RuntimeException("invalid op:"+expr.val);
                }
                
                runStack.push(oper2);
            }
            expr = expr._next; //go to next
        }
        // A well-formed chain leaves exactly one value.
        if (runStack.size() != 1) {
            throw new RuntimeException("invalid runstack size:" + runStack.size());
        }
        return runStack.pop();
    }
    
}

package io.github.eldarix.utils;

import java.util.Map;

/**
 * These are callbacks for reporting errors, resolving variables, handling undefined function calls
 * and pre/post-evaluation hooks.
 */
public interface EvalOptions {
	// raise error 
	public void raiseErr(String message, String context, boolean fatal);

	// l[name] or l.name
	public String resolveVariable(String name, String field, boolean checkVar);

	// if function not defined in FunctionDefinition, call this function
	public String handleCall(String func, String[] parms, String[] types);

  // post evaluate
  public String postEvaluate(String text);

	// init and load values before evaluate
	public void beforeEvaluate(Map<String, String> vars);

}

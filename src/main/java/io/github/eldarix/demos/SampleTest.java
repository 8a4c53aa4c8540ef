/*
 * Evaluates a sample expression with an options object whose callbacks record every variable name
 * and every on(...) call instead of computing values. It then prints the variables and the
 * permission/target pairs.
 */
package io.github.eldarix.demos;

import io.github.eldarix.utils.EvalOptions;
import io.github.eldarix.utils.Evaluator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SampleTest {

	static class RbpCheckOptions implements EvalOptions {

		public boolean error = false;

		@Override
		public void raiseErr(String err, String original, boolean fatal) {
			error = true;
		}

		public Set<String> vars = new HashSet<String>();

		/**
		 * A flat list of pairs, receiver name then first parameter name; main reads it two entries
		 * at a time.
		 */
		public ArrayList<String> rbpChecks = new ArrayList<String>();

		@Override
		public String resolveVariable(String name, String resolved, boolean match) {
			// Unmatched names are collected, and a matched one only sets the error flag. Every
			// lookup resolves to an empty string.
			if (match)
				error = true;
			else {
				vars.add(name);
			}
			return "";
		}

		@Override
		public String handleCall(String name, String[] paraNames, String[] paraVals) {
			// Splits at the last dot, so rbp.ac.ed.on gives receiver rbp.ac.ed and function on.
			// Only on with a receiver and at least one parameter is accepted; anything else
			// throws.
			int p = name.lastIndexOf('.');
			String funcName = null;
			if (p >= 0) {
				funcName = name.substring(p + 1).trim();
				name = name.substring(0, p).trim();
			} else {
				funcName = name;
				name = null;
			}
			if (name != null)
				vars.add(name);
			if (!funcName.equalsIgnoreCase("on") || name == null || paraNames == null || paraNames.length <= 0)
				throw new RuntimeException("function only support on");
			rbpChecks.add(name);
			rbpChecks.add(paraNames[0]);
			return null;
		}

		@Override
		public String postEvaluate(String ret) {
			return null;
		}

		@Override
		public void beforeEvaluate(Map<String, String> vars) {
		}
	}

	public static void main(String[] args) throws Exception {
		RbpCheckOptions op = new RbpCheckOptions();
		for (String expr : new String[] { "rbp.ac.ed.on(cxt.targetuser) or proxy.Ec or proxy.ec" }) {
			Evaluator ev = new Evaluator(expr, "", "", true);
			ev.run(null, null, op);
		}
		System.out.println("all variables are: ");
		for (String s : op.vars) {
			System.out.println("\t" + s);
		}
		System.out.println("all rbp target checks are: ");
		for (int i = 0; i < op.rbpChecks.size() - 1; i += 2) {
			System.out.println("\tpermission:" + op.rbpChecks.get(i) + ", target user: " + op.rbpChecks.get(i + 1));
		}
	}
}

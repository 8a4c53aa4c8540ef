/*
 * Parses a brace-scoped configuration language into a tree of nodes and turns a process's execute
 * chain into a graph description. parse scans characters into statements, adding properties (name
 * = value) and configs (name : base) under the current scope. resolve then links each config to
 * its base and gathers all configs into one map keyed by dotted full name, which every config
 * shares. findChildren and getDesc read that map. getDesc inlines nested processes through
 * expandDesc, builds nodes and links with getExecuteDesc, and prints the
 * count/labels/links/markers text that DemoServer.transtree draws.
 */
package io.github.eldarix.demos;

import io.github.eldarix.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleDSL {
	/**
	 * Built-in keywords. They are already resolved, can serve as bases and execute steps, and
	 * cannot be used as member names.
	 */
	private static HashMap<String, SimpleDSL> internals = new HashMap<String, SimpleDSL>();

	// { member : node }
	private HashMap<String, SimpleDSL> children = null;
	/**
	 * Shared map from dotted full name to node. Only type 1 nodes are in it, the root included
	 * under the empty name, so properties cannot be found here.
	 */
	private HashMap<String, SimpleDSL> allChildren = null;
	private String valueOrsuperName;
	private SimpleDSL superDSL;

	static {
		for (String s : new String[] { "kafka", "hive", "sub_process", "process", "filter", "rest", "oauth", "string",
				"date", "input", "redis", "fork", "if", "join", "true" }) {
			SimpleDSL dl = new SimpleDSL();
			dl.type = 2;
			dl.name = s;
			dl.resolved = true;
			internals.put(s, dl);
		}
	}

	// 0 : sub property
	// 1 : super property
	// 2 : internal property
	private String name = "";
	private int type = 0;

	private SimpleDSL parent;
	private int lineNo;
	private boolean resolved = false;

	/**
	 * A ':' that comes before any '=' makes a config; otherwise an '=' makes a property, and with
	 * neither the whole text is a name. For example, "p : process" is config p based on process,
	 * and "execute = a->b" is a property. A config's base must itself be a valid name, and an
	 * empty base becomes null.
	 */
	private SimpleDSL addChild(String data, int line) {
		int p = data.indexOf('=');
		boolean mode = false;
		int p2 = data.indexOf(':');
		if ((p > p2 && p2 >= 0) || (p < 0 && p2 >= 0)) {
			p = p2;
			mode = true;
		}

		String name = data;
		String val = null;
		if (p >= 0) {
			name = data.substring(0, p);
			val = data.substring(p + 1);
		}
		name = getValidName(name, false);
		if (name == null)
			throw new RuntimeException("invalid property @line " + line);
		if (children == null)
			children = new HashMap<String, SimpleDSL>();
		if (children.containsKey(name))
			throw new RuntimeException("duplciated defintion :" + name + "@line " + line);
		if (internals.containsKey(name))
			throw new RuntimeException("invalid config name " + name + " as keywords!");
		SimpleDSL ret = new SimpleDSL();
		if (mode) {
			if (val != null && (val = val.trim()).length() > 0) {
				val = getValidName(val, false);
				if (val == null)
					throw new RuntimeException("invalid super config name @line " + line);
			} else
				val = null;
		} else if (val != null) {
			val = val.trim();
		}
		ret.valueOrsuperName = val;
		ret.type = mode ? 1 : 0;
		ret.parent = this;
		ret.lineNo = line;
		// The root has an empty name, so top-level members keep their bare name and deeper ones
		// get dotted paths such as a.b.
		ret.name = this.name.length() > 0 ? (this.name + '.' + name) : name;
		children.put(name, ret);
		return ret;
	}

	/**
	 * Accepts letters and underscores, digits after the first character, and dots after the first
	 * character only in propMode. The result is trimmed and lower-cased, or null if the name is
	 * empty or invalid.
	 */
	private String getValidName(String name, boolean propMode) {
		if (name == null || (name = name.trim()).length() < 1)
			return null;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || (i > 0 && c >= '0' && c <= '9')
					|| (i > 0 && c == '.' && propMode)) {
				continue;
			}
			return null;
		}
		return name.toLowerCase();
	}

	/**
	 * find node by base name
	 */
	public SimpleDSL[] findChildren(String superName) {
		// A null superName selects configs that have no base.
		if (superName != null) {
			superName = getValidName(superName, false);
			if (superName == null)
				return null;
		}
		ArrayList<SimpleDSL> ret = new ArrayList<SimpleDSL>();
		for (SimpleDSL item : this.allChildren.values()) {
			if (item.type == 1 && ((superName == null && item.valueOrsuperName == null)
					|| (item.valueOrsuperName != null && item.valueOrsuperName.equals(superName))))
				ret.add(item);
		}
		if (ret.size() > 0) {
			SimpleDSL[] ret2 = new SimpleDSL[ret.size()];
			ret.toArray(ret2);
			return ret2;
		}
		return null;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The output holds the node count, one label per line, a line of i-j links (empty if there are
	 * none), then every index 0..n-1 comma-separated, which transtree colors blue. Link order
	 * follows HashMap iteration. Returns null for an invalid or unknown name.
	 */
	public String getDesc(String name) {
		name = getValidName(name, true);
		if (name == null)
			return null;
		SimpleDSL item = this.allChildren.get(name);
		if (item == null)
			return null;
		ArrayList<String> nodes = new ArrayList<String>();
		HashMap<String, String> links = new HashMap<String, String>(); // 0-1,1-2  node name to index map, or link to its index
		getExecuteDesc(item.expandDesc(), nodes, links);
		StringBuilder sb = new StringBuilder();
		sb.append(nodes.size());
		sb.append("\n");
		for (String n : nodes) {
			sb.append(n);
			sb.append("\n");
		}
		for (String k : links.keySet()) {
			int p = k.indexOf('-');
			// Names cannot contain '-', so a dash marks an edge key.
			if (p > 0) {
				sb.append(k);
				sb.append(",");
			}
		}
		// the links line is written even when empty, as readers take the line after the nodes
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setCharAt(sb.length() - 1, '\n');
		else
			sb.append('\n');
		int i = 0;
		for (String n : nodes) {
			sb.append(i++);
			sb.append(",");
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Rewrites this process's execute chain so every step is a plain name, name(paras) or (paras).
	 * A step naming another process or sub_process is replaced by that process's own expanded
	 * chain. Names must be full dotted paths, because lookup goes through allChildren. A user
	 * config step cannot take parameters; a keyword step can, and each parameter must be a defined
	 * config or keyword.
	 */
	private String expandDesc() {
		if (this.type != 1 || this.valueOrsuperName == null || !this.valueOrsuperName.equals("process")
				&& !this.valueOrsuperName.equals("sub_process"))
			throw new RuntimeException("not expandable as node is not process/sub_process");
		SimpleDSL item = null;
		if (this.children != null && (item = this.children.get("execute")) != null && item.type == 0
				&& item.valueOrsuperName != null && item.valueOrsuperName.length() >= 1) {
		} else
			throw new RuntimeException("exepct a process/subproces to have execute property as loigc for " + this.name);
		String desc = item.valueOrsuperName;
		String[] arr = desc.split("->");
		for (int i = 0; i < arr.length; i++) {
			String ar = arr[i].trim();
			String nname = null;
			String[] paras = null;
			int p = ar.indexOf('(');
			if (p < 0) {
				nname = getValidName(ar, true);
				if (nname == null)
					throw new RuntimeException(
							"invalid execution script: invalid node name " + ar + ", expr: " + desc);
			} else {
				if (!ar.endsWith(")"))
					throw new RuntimeException("invalid execution script expr: " + desc);
				nname = ar.substring(0, p).trim();
				if (nname.length() < 1)
					nname = null;
				ar = ar.substring(p + 1, ar.length() - 1).trim();
				if (ar.length() > 0) {
					paras = ar.split(",");
					for (int k = 0; k < paras.length; k++) {
						paras[k] = getValidName(paras[k], true);
						if (paras[k] == null)
							throw new RuntimeException("invalid execution script expr: " + desc);
					}
				}
				if (nname == null && paras == null)
					throw new RuntimeException("invalid execution script expr: " + desc);
			}

			SimpleDSL dsl = nname != null ? this.allChildren.get(nname) : null;
			if (dsl != null) {
				if (paras != null)
					throw new RuntimeException(
							"user config can not be called wiht paras! " + nname + " expr: " + desc);
				if (dsl.type == 1 && dsl.valueOrsuperName != null && (dsl.valueOrsuperName.equals("process")
						|| dsl.valueOrsuperName.equals("sub_process")))
					arr[i] = dsl.expandDesc();
				else
					arr[i] = nname;
			} else {
				if (nname != null && !internals.containsKey(nname))
					throw new RuntimeException("node " + nname + " is not defined from expr " + desc);
				arr[i] = "";
				if (nname != null)
					arr[i] = nname;
				if (paras != null) {
					for (String para : paras) {
						if (!this.allChildren.containsKey(para) && !internals.containsKey(para))
							throw new RuntimeException("node " + para + " is not defined from expr " + desc);
						dsl = this.allChildren.get(para);
						// With a named step, a process cannot be passed as a parameter; a bare
						// (a,b) group allows it.
						if (dsl != null && dsl.type == 1 && dsl.valueOrsuperName != null && (dsl.valueOrsuperName
								.equals("process") || dsl.valueOrsuperName.equals("sub_process")) && nname != null)
							throw new RuntimeException("para can not be process or subprocess: " + para + ", expr: "
									+ desc);
					}
					arr[i] += "(" + String.join(",", paras) + ")";
				}
			}
		}
		return String.join("->", arr);
	}

	/**
	 * prevs holds the nodes of the previous step. A parameter group fans out from each prev and
	 * then becomes prevs, so the named step is linked from every parameter. For example,
	 * input->fork(a,b)->join gives nodes input0 a1 b2 fork3 join4 and links 0-1, 0-2, 1-3, 2-3,
	 * 3-4. A repeated name reuses its node, and duplicate links collapse as map keys.
	 */
	private void getExecuteDesc(String desc, ArrayList<String> nodes, HashMap<String, String> links) {
		String[] arr = desc.split("->");
		ArrayList<String> prevs = new ArrayList<String>();
		for (String ar : arr) {
			String nname = null;
			String[] paras = null;
			int p = ar.indexOf('(');
			if (p < 0)
				nname = ar;
			else {
				nname = ar.substring(0, p).trim();
				if (nname.length() < 1)
					nname = null;
				ar = ar.substring(p + 1, ar.length() - 1);
				if (ar.length() > 0)
					paras = ar.split(",");
			}
			if (paras != null) {
				for (String para : paras) {
					if (!links.containsKey(para)) {
						links.put(para, "" + nodes.size());
						nodes.add(para);
					}
					for (String s : prevs) {
						links.put(links.get(s) + "-" + links.get(para), "");
					}
				}
				prevs.clear();
				for (String para : paras) {
					prevs.add(para);
				}
			}
			if (nname != null) {
				if (!links.containsKey(nname)) {
					links.put(nname, "" + nodes.size());
					nodes.add(nname);
				}
				for (String s : prevs) {
					links.put(links.get(s) + "-" + links.get(nname), "");
				}
				prevs.clear();
				prevs.add(nname);
			}
		}
	}

	/**
	 * Scans in a single pass. A newline or '{' ends a statement, and '#' starts a comment that
	 * runs to the end of the line. The extra pass at i == len acts as a final newline, so the last
	 * statement is flushed.
	 */
	public static SimpleDSL parse(String src) {
		char[] buf = src.toCharArray();
		int len = buf.length;
		char c = ' ';
		int line = 1;
		SimpleDSL root = new SimpleDSL();
		root.type = 1;
		root.name = "";
		SimpleDSL curr = root;
		StringBuilder sb = new StringBuilder();
		SimpleDSL single = null;
		SimpleDSL last = null;
		for (int i = 0; i <= len; i++) {
			c = (i == len ? '\n' : buf[i]);
			if (c == '#') {
				if (sb.length() > 0) {
					last = curr.addChild(sb.toString(), line);
					sb.setLength(0);
				}
				// Stops on the newline itself, and the loop's i++ skips it, so the line is counted
				// here.
				while (++i < len && buf[i] != '\n')
					;
				line++;
			} else if (c == '\n' || c == '{') {
				if (c == '\n')
					line++;
				if (single != null && c == '{')
					throw new RuntimeException("single scoped propery value can not contains nested scope @line "
							+ line);
				if (single != null) {
					sb.append(c);
					continue;
				}
				if (sb.length() > 0) {
					last = curr.addChild(sb.toString(), line);
					sb.setLength(0);
				}
				if (c != '{')
					continue;
				if (last == null)
					throw new RuntimeException("unexepcted scope { char @line " + line);
				// A config with no members yet, or a bare name with no '=', opens a nested scope;
				// the bare name becomes a config without a base.
				if ((last.type > 0 && last.children == null) || (last.type == 0 && last.valueOrsuperName == null)) {
					last.children = new HashMap<String, SimpleDSL>();
					if (last.type == 0)
						last.type = 1;
					curr = last;
					last = null;
				} else {
					// A property with an empty or "$" value instead opens a value block. The text
					// up to '}' is collected raw, newlines included, and stored trimmed as its
					// value, with the "$" kept as a prefix.
					if (last.type != 0 || (last.valueOrsuperName.length() >= 1 && !last.valueOrsuperName.equals("$"))) {
						if (last.type > 0)
							throw new RuntimeException("expect a profile name before scope @line " + line);
						else
							throw new RuntimeException(
									"unexpected scope {} for property, value occured with scope @line " + line);
					}
					if (last.valueOrsuperName.length() > 0)
						sb.append(last.valueOrsuperName);
					single = last;
				}
			} else if (c == '}') {
				if (single != null) {
					single.valueOrsuperName = sb.toString().trim();
					sb.setLength(0);
					single = null;
				} else if (curr.parent == null)
					throw new RuntimeException("unexpected close scope @line " + line);
				else {
					last = curr;
					curr = curr.parent;
				}
			} else if (sb.length() > 0 || !Character.isWhitespace(c))
				sb.append(c);
		}

		if (curr.parent != null)
			throw new RuntimeException("unclosed scope, expect } @line " + curr.lineNo);
		if (single != null)
			throw new RuntimeException("unclosed value scope, expect \" @line " + single.lineNo);
		HashMap<String, SimpleDSL> all = new HashMap<String, SimpleDSL>();
		resolve(curr, all);
		curr.allChildren = all;
		for (SimpleDSL dsl : all.values())
			dsl.allChildren = all;
		return curr;
	}

	/**
	 * A base name is looked up from the nearest enclosing scope outward. At each ancestor the code
	 * first checks configs already in resolving by full path, then that ancestor's direct members,
	 * resolving such a member before linking it. Finding the base in resolving while it is still
	 * unresolved means a cycle, for example a : b and b : a in one scope. Keywords resolve
	 * directly, and children are resolved after the node's own base.
	 */
	private static void resolve(SimpleDSL node, HashMap<String, SimpleDSL> resolving) {
		if (node.type == 0 || node.type == 2 || node.resolved)
			return;
		if (resolving == null)
			resolving = new HashMap<String, SimpleDSL>();
		resolving.put(node.name, node);
		if (node.valueOrsuperName != null) {
			SimpleDSL par = internals.get(node.valueOrsuperName);
			if (par == null) {
				for (par = node.parent; par != null; par = par.parent) {
					String ps = par.name.length() > 0 ? (par.name + '.' + node.valueOrsuperName)
							: node.valueOrsuperName;
					SimpleDSL sup = resolving.get(ps);
					if (sup != null && !sup.resolved)
						throw new RuntimeException("circular reference between " + node.name + "@line " + node.lineNo
								+ " and " + sup.name + " @line " + sup.lineNo);
					if (sup != null) {
						node.superDSL = sup;
						break;
					}
					if ((sup = par.children.get(node.valueOrsuperName)) != null) {
						resolve(sup, resolving);
						node.superDSL = sup;
						break;
					}
				}
				if (node.superDSL == null)
					throw new RuntimeException("config " + node.name + "@line " + node.lineNo
							+ " can not find it's base node: " + node.valueOrsuperName);
			} else
				node.superDSL = par;
		}
		if (node.children != null) {
			for (SimpleDSL child : node.children.values())
				resolve(child, resolving);
		}
		node.resolved = true;
	}

	public static void main(String[] args) throws Exception {
		String src = FileUtils.readAllText("sample.txt", "utf-8");
		SimpleDSL dsl = SimpleDSL.parse(src);
		// "First" follows HashMap iteration order, so which process is printed is not fixed by the
		// source order.
		SimpleDSL[] itms = dsl.findChildren("process");
		// show the first process desc
		String ss = dsl.getDesc(itms[0].getName());
		System.out.println(ss);
	}
}

/*
 * Serves a small browser page for exploring expressions and DSL scripts, plus the four POST
 * endpoints that page calls. Expand and tree hand the submitted text to the heatmap evaluators.
 * Parse stores a parsed SimpleDSL in a static field and lists its process nodes, and show draws
 * one of them from that field, so parse has to run before show. Tree and show both turn a
 * line-based graph description into vis.js network JSON through transtree.
 */
package io.github.eldarix.demos;

import io.github.eldarix.heatmap.Evaluaton;
import io.github.eldarix.heatmap.Evaluator;
import io.github.eldarix.utils.SimpleWebServer;
import io.github.eldarix.utils.WebLoad;
import io.github.eldarix.utils.WebMap;

@WebMap(value = "/")
public class DemoServer {
	@WebMap(value = "/index.html")
	public String getHome(WebLoad wl) {
		wl.headers.add("Content-Type");
		wl.headers.add("text/html; charset=utf-8");
		// The script's aa(f) posts to the f-th endpoint. Odd f expects JSON and draws a vis
		// network, f 0 prints plain text, and f 2 turns the comma-separated process names into a
		// select whose choice calls aa(3, name), which goes to /api/show.
		return "<textarea id=theexpr rows=10 cols=100></textarea><br/ >"
				+ "<input type=button value='expand' onclick='aa(0);' />&nbsp;&nbsp; "
				+ "<input type=button value='boolean tree' onclick='aa(1);' />&nbsp;&nbsp; "
				+ "<input type=button value='parse dp script' onclick='aa(2);' /><br/ >"
				+ "<pre id='cont'></pre></br >"
				+ "<div id='cont2' style='width:1000px;height:500px;'></div>"
				+ "<script src='https://code.jquery.com/jquery-3.5.1.min.js' crossorigin='anonymous'></script>"
				+ "<script src='https://cdnjs.cloudflare.com/ajax/libs/vis/4.21.0/vis.min.js' crossorigin='anonymous'></script>"
				+ "<script>function aa(f,c){cont.innerHTML = cont2.innerHTML ='';"
				+ "$.ajax({url:['/api/expand','/api/tree','/api/parse','/api/show'][f],"
				+ "type:'post',"
				+ "data:{expr:c || theexpr.value},"
				+ "dataType: ['text','json'][f & 1],"
				+ "success:function(a){ f == 1 || f == 3 ? "
				+ "new vis.Network(cont2, a, {physics:false, layout: {randomSeed:0},edges:{arrows:{to:{enabled: true, scaleFactor:1}}}})  : "
				+ "(f == 0 ? $('#cont').text(a) : $('#cont').html("
				+ "'<select id=\"pp\" onchange=\"this.selectedIndex > 0 ? aa(3,this.value) : void(0);\"><option>select a process to view</option><option>' + a.split(',').join('</option><option>') + '</select>'"
				+ "));},"
				+ "error:function(a){$('#cont').text(a.responseText);}});}"
				+ "</script>\n";
	}

	@WebMap(value = "/api/expand")
	public String expand(String expr) {
		StringBuilder sb = new StringBuilder();
		for (String s : expr.split("\n")) {
			System.out.println("process expr:" + s);
			sb.append(new Evaluator(s).getSapshot());
			sb.append("\n");
		}
		return sb.toString();
	}

	@WebMap(value = "/api/tree")
	public String tree(String expr) {
		String data = Evaluaton.buildEvaluation(expr.split("\n")).getTreeDesc();
		return transtree(data);
	}

	/**
	 * A single parse result shared by every request and client; each call to parse replaces it.
	 */
	private static SimpleDSL dsl = null;

	@WebMap(value = "/api/parse")
	public String parse(String expr) {
		dsl = SimpleDSL.parse(expr);
		// findChildren returns null rather than an empty array when no node has process as its
		// base, hence the check.
		SimpleDSL[] cc = dsl.findChildren("process");
		StringBuilder sb = new StringBuilder();
		if (cc != null) {
			for (SimpleDSL dl : cc) {
				sb.append(dl.getName());
				sb.append(",");
			}
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	@WebMap(value = "/api/show")
	public String show(String expr) {
		if (dsl == null)
			throw new RuntimeException("dsl not parsed!");
		String data = dsl.getDesc(expr);
		return transtree(data);
	}

	private static String transtree(String data) {
		String arr[] = data.split("\n");
		int count = Integer.parseInt(arr[0]);
		StringBuilder sb = new StringBuilder();
		String[] nodes = new String[count];
		for (String ar : arr[count + 2].split(",")) {
			if (ar.startsWith("*")) {
				nodes[Integer.parseInt(ar.substring(1))] = "orange";
			} else if (ar.startsWith("!")) {
				nodes[Integer.parseInt(ar.substring(1))] = "green";
			} else {
				nodes[Integer.parseInt(ar)] = "blue";
			}
		}
		sb.append("{ \"nodes\": [");
		for (int i = 0; i < count; i++) {
			sb.append("{ \"id\":");
			sb.append(i + 1);
			sb.append(",\"label\":\"");
			// A double quote would end the JSON string, so it becomes a single quote.
			sb.append(arr[i + 1].replace('"', '\''));
			sb.append("\",\"font\":{\"color\":\"white\"},\"color\":{\"background\":\"");
			sb.append(nodes[i] != null ? nodes[i] : "gray");
			sb.append("\"}},");
		}
		sb.setCharAt(sb.length() - 1, ']');
		sb.append(", \"edges\": [");
		for (String ar : arr[count + 1].split(",")) {
			if (ar.isEmpty()) // a single node has no links
				continue;
			int p = ar.indexOf('-');
			boolean stop = false;
			if (p < 0) {
				stop = true;
				p = ar.indexOf('~');
			}
			sb.append("{\"from\":");
			sb.append(Integer.parseInt(ar.substring(0, p)) + 1);
			sb.append(", \"to\" :");
			sb.append(Integer.parseInt(ar.substring(p + 1)) + 1);
			sb.append(", \"color\":{\"color\":\"");
			sb.append(stop ? "red" : "gray");
			sb.append("\"}},");
		}
		// The comma is stripped only when at least one edge was written; otherwise the last
		// character is the opening bracket.
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		sb.append("]}");
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		SimpleWebServer.run("aa", 8089, false, DemoServer.class);
		System.exit(0);
	}
}

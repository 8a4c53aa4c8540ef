/*
 * Runs an embedded HTTP server on the JDK's com.sun.net.httpserver and routes every request path
 * to one handler. Routes are registered before start() and kept in one linked list: handlers
 * first, then pre filters, then post filters. Each request is parsed into a WebLoad. The
 * best-matching handler is chosen, matching filters run around it, and the resulting status,
 * headers and data are written back. A static registry of every instance lets stopAll shut servers
 * down by identifier, and loopTillStop blocks until a loopback /_shutdown request or an Enter key
 * stops the server.
 */
package io.github.eldarix.utils;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WebServer implements HttpHandler {
    //==================================================================
    //服务的识别名，stopAll 按它过滤要关闭的服务
    private String identifier = null;

    /**
     * Registration happens at construction, so a server appears in the stopAll registry even if it
     * is never started.
     */
    public WebServer(String identifier) {
        this.identifier = identifier;
        addMe(this);
    }
    //==================================================================
    //记录所有创建过的服务
    static WebServer[] _all = null;

    /**
     * Fills the first empty slot, or doubles the array when all slots are taken; synchronized so
     * that concurrent constructors cannot claim the same slot.
     */
    private static synchronized void addMe(WebServer ws) {
        if (_all == null) {
            _all = new WebServer[4];
            _all[0] = ws;
            return;
        }
        for (int i = 0; i < _all.length; ++i) {
            if (_all[i] == null) {
                _all[i] = ws;
                return;
            }
        }
        // After doubling, the first free index equals the old length: a full array of 4 becomes 8,
        // and the new server goes into index 4.
        _all = Arrays.copyOf(_all, _all.length * 2);
        _all[_all.length / 2] = ws;
    }

    //关闭所有服务，filter 不为空时只关闭识别名匹配的服务
    public static void stopAll(String filter) {
        WebServer[] all = _all;
        // A null or blank filter gives no matcher, so every server is stopped. Otherwise each line
        // of the filter is a pattern with '.' as separator, and servers with a null identifier are
        // skipped.
        ClassMatcher cm = (filter == null || (filter = filter.trim()).length() <= 0) ? null : new ClassMatcher(filter.split("\n"), '.');
        if (all == null) return;
        for (WebServer ws : all) {
            if (ws == null) continue;
            if (cm == null || (ws.identifier != null && cm.matchSingle(ws.identifier))) ws.stop();
        }
    }

    //==================================================================
    //路径配置：精确匹配，或者带星号的模式匹配
    private class PathConfig {
        /**
         * Set only for patterns containing '*'; when null, the pattern must equal the target
         * exactly.
         */
        ClassMatcher cm = null;
        String pattern;
        /**
         * Flat name/value pairs, appended in order to the response header list that writeResponse
         * pairs up.
         */
        String[] headers;
        Object resp;
        int status;
        WebFunc action;
        boolean includeQuery;
        boolean isFilter;
        /**
         * For filters, true means the filter runs before the handler and false means after it;
         * handler configs are always built with true.
         */
        boolean preOrPost;
        Object uo;
        /**
         * Next node in the server's single route list, whose order addPathConfig maintains.
         */
        PathConfig next;

        public PathConfig(String pattern, String[] headers, Object resp, int status, boolean isFilter, boolean preOrPost, Object uo) {
            this.pattern = pattern;
            this.headers = headers;
            this.resp = resp;
            this.status = status;
            this.isFilter = isFilter;
            this.preOrPost = preOrPost;
            this.uo = uo;
            init();
        }

        public PathConfig(String pattern, WebFunc action, boolean isFilter, boolean preOrPost, Object uo) {
            this.pattern = pattern;
            this.action = action;
            this.isFilter = isFilter;
            this.preOrPost = preOrPost;
            this.uo = uo;
            init();
        }

        private void init() {
            // A pattern containing '?' is matched against "path?query" instead of the bare path. A
            // request with no query still yields "/a?", so the pattern "/a?" matches it exactly.
            includeQuery = pattern.indexOf('?') >= 0;
            if (pattern.indexOf('*') < 0) return;
            // Several patterns can share one config when separated by newlines, with '/' as the
            // segment separator.
            cm = new ClassMatcher(pattern.split("\n"), '/');
        }

        //精确匹配得分高于模式匹配
        public int match(String tar) {
            return cm != null
                    ? (cm.matchSingle(tar) ? 1 : 0)
                    : (tar.equals(pattern) ? 2 : 0);
        }
    }

    //==================================================================
    private String getValidName(String name) {
        // Trims the name and turns null or blank input into null.
        if (name != null) name = name.trim();
        return name != null && name.length() >= 1 ? name : null;
    }

    private HashMap<String, PathConfig> cachedConfigs = new HashMap();
    private HttpServer server = null;
    private PathConfig pathConfigs;

    //处理方法在前，其后是前置过滤器，再后是后置过滤器（_handle 先选出处理方法，再依次运行过滤器），同类配置按加入顺序排列
    private void addPathConfig(PathConfig pc) {
        PathConfig cur = pathConfigs, prev = null;
        // Walks past every handler when inserting a filter, and past every handler when inserting
        // a handler. A pre filter stops at the first post filter, and a post filter walks to the
        // end. Each group therefore keeps insertion order.
        while (cur != null && (cur.isFilter != pc.isFilter ? !cur.isFilter : (!cur.isFilter || cur.preOrPost || !pc.preOrPost))) {
            prev = cur;
            cur = cur.next;
        }
        // An empty list, or a handler inserted ahead of the first filter, goes to the head.
        if (prev == null) {
            pc.next = pathConfigs;
            pathConfigs = pc;
        } else {
            cur = prev.next;
            prev.next = pc;
            pc.next = cur;
        }
    }

    /**
     * Each add method returns silently once the server has started, so routes are fixed while
     * requests are being served.
     */
    public void addPathPreResponse(String path, String[] headers, Object response, int status) {
        if (hasStarted()) return;
        addPathConfig(new PathConfig(path, headers, response, status, true, true, null));
    }

    public void addPathPostResponse(String path, String[] headers, Object response, int status) {
        if (hasStarted()) return;
        addPathConfig(new PathConfig(path, headers, response, status, true, false, null));
    }

    public void addPathResponse(String path, String[] headers, Object response, int status) {
        if (hasStarted()) return;
        addPathConfig(new PathConfig(path, headers, response, status, false, true, null));
    }

    public void addPathPreFilter(String path, WebFunc filter, Object uo) {
        if (hasStarted()) return;
        addPathConfig(new PathConfig(path, filter, true, true, uo));
    }


    public void addPathPostFilter(String path, WebFunc filter, Object uo) {
        if (hasStarted()) return;
        addPathConfig(new PathConfig(path, filter, true, false, uo));
    }

    public void addPathHandler(String path, WebFunc handler, Object uo) {
        if (hasStarted()) return;
        addPathConfig(new PathConfig(path, handler, false, true, uo));
    }

    //==================================================================
    //写回响应
    private static String getException(Throwable e) {
        // Renders the full stack trace into memory for the 500 body, falling back to the message
        // and class name if the conversion fails.
        String text = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream pw = new PrintStream(baos);
        try {
            e.printStackTrace(pw);
            text = baos.toString("utf-8");
        } catch (Exception ex) {
            text = "error writing exception: " + e.getMessage() + e.getClass().getName();
        } finally {
            try {
                baos.close();
                pw.close();
            } catch (Exception ex) {
            }
        }
        return text;
    }

    private void writeResponse(int status, HttpExchange exchange, Object response, List<String> headers) throws IOException {
        String k, v;
        List<String> items;
        boolean ctset = false;
        Map<String, List<String>> nhdrs = new LinkedHashMap();
        // Headers come in name/value pairs. For ["A","1","A","2","B"], A gets two values and the
        // unpaired "B" is ignored.
        if (headers != null)
            for (int i = 0; i < headers.size() - 1; i += 2) {
                k = headers.get(i);
                v = headers.get(i + 1);
                items = nhdrs.get(k);
                if (items == null) nhdrs.put(k, items = new ArrayList());
                items.add(v);
                if (!ctset) ctset = k.equalsIgnoreCase("Content-Type");
            }
        //默认 Content-Type
        if (!ctset) {
            // Applied only when no pair named Content-Type in any letter case.
            items = new ArrayList();
            items.add("text/plain");
            nhdrs.put("Content-Type", items);
        }
        exchange.getResponseHeaders().putAll(nhdrs);
        byte[] data = null;
        if (response != null)
            data = (response instanceof byte[]) ? (byte[]) response : response.toString().getBytes("utf-8");
        // A length of 0 means an unknown, chunked length to HttpExchange. A null response
        // therefore sends no bytes and is ended by closing the exchange.
        exchange.sendResponseHeaders(status, data == null ? 0 : data.length);
        if (data != null) {
            try (OutputStream resp = exchange.getResponseBody()) {
                resp.write(data);
                resp.flush();
            }
        } else exchange.close();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Any exception from parsing, routing or a WebFunc becomes a 500 reply whose body holds
        // the stack trace.
        try {
            _handle(exchange);
        } catch (Exception e) {
            writeResponse(500, exchange, "Http Error During Processing: " + getException(e), null);
        }
    }

    /**
     * Builds url_params from a form-encoded body and the query string, decoding values as UTF-8.
     */
    private static HashMap<String, String> getQuery(WebLoad load) throws IOException {
        HashMap<String, String> ret = new HashMap<String, String>();
        String ct = load.req_headers.get("content-type");
        String[] resolves = new String[2];
        String resolve;
        int eq;
        // The Content-Type check is case-insensitive and uses "contains", so a charset suffix
        // still matches.
        if (ct != null && ct.toLowerCase().indexOf("application/x-www-form-urlencoded") >= 0) resolves[0] = load.req_data;
        if (load.req_query != null && load.req_query.length() > 0) resolves[1] = load.req_query;
        // The body is parsed first and the query second, so a query value overwrites a body value
        // with the same name.
        for (int i = 0; i < resolves.length; ++i) {
            resolve = resolves[i];
            if (resolve == null || resolve.length() < 1) continue;
            for (String pair : resolve.split("&")) {
                eq = pair.indexOf('=');
                // Pairs with no '=' or an empty name are dropped. "A=1&b&=2&a=%20x" yields only
                // a="x": the later value replaces 1 and is decoded and trimmed.
                if (eq < 1) continue;
                String n = pair.substring(0, eq).trim();
                if (n.length() < 1) continue;
                String v = URLDecoder.decode(pair.substring(eq + 1).trim(), "utf-8").trim();
                // Names are lowercased but not URL-decoded.
                ret.put(n.toLowerCase(), v);
            }
        }
        return ret;
    }

    /**
     * Copies everything needed from the exchange into a WebLoad so routing and WebFuncs work only
     * on that object.
     */
    private WebLoad processRequest(HttpExchange exchange) throws IOException {
        WebLoad ret = new WebLoad();
        ret.req_method = exchange.getRequestMethod();
        ret.req_addr = exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRemoteAddress().getPort();
        Headers hdrs = exchange.getRequestHeaders();
        ret.req_host = hdrs.getFirst("Host");
        StringBuilder sb = new StringBuilder();
        ret.req_headers = new HashMap();
        // Repeated values of one header are joined with ';' under the trimmed, lowercased name.
        for (String key : hdrs.keySet()) {
            for (String s : hdrs.get(key)) {
                if (sb.length() > 0) sb.append(";");
                sb.append(s);
            }
            ret.req_headers.put(key.trim().toLowerCase(), sb.toString());
            sb.setLength(0);
        }
        // The whole body is read into memory in 8 KB chunks and decoded as UTF-8 before routing
        // begins.
        try (InputStream ins = exchange.getRequestBody(); ByteArrayOutputStream bas = new ByteArrayOutputStream()) {
            int len = 0;
            byte[] buf = new byte[8192];
            while ((len = ins.read(buf, 0, 8192)) > 0) {
                bas.write(buf, 0, len);
            }
            ret.req_data = new String(bas.toByteArray(), "utf-8");
        }
        // The path is taken from the URI's string form, so matching sees any percent-encoding as
        // sent.
        ret.req_url = exchange.getRequestURI().toString();
        int p = ret.req_url.indexOf('?');
        // The split happens only at a '?' after the first character, and an absent query becomes
        // "" rather than null.
        if (p > 0) {
            ret.req_query = ret.req_url.substring(p + 1);
            ret.req_url = ret.req_url.substring(0, p);
        } else ret.req_query = "";
        ret.headers = new ArrayList<String>();
        // Runs last because it reads req_query and req_data, which are set above.
        ret.url_params = getQuery(ret);
        return ret;
    }

    /**
     * Runs one route config on the load, either by calling its WebFunc or by applying its fixed
     * response.
     */
    private WebLoad _handleLoad(PathConfig pc, WebLoad load) throws IOException {
        if (pc.action != null) {
            load.filtering = pc.isFilter;
            // The filtering and preOrPost flags tell a shared WebFunc which role it is being
            // called in; a handler always sees preOrPost true.
            load.preOrPost = load.filtering ? pc.preOrPost : true;
            return pc.action.execute(load, pc.uo);
        } else {
            // A handler's fixed status always applies, but a filter's fixed status replaces the
            // current one only when a positive status is already set.
            if (!pc.isFilter || load.status > 0) load.status = pc.status;
            if (pc.headers != null) {
                for (String header : pc.headers) {
                    load.headers.add(header);
                }
            }
            if (pc.resp != null) load.data = pc.resp;
            return load;
        }
    }

    /**
     * Parses the request, takes the highest-scoring handler, runs the matching filters around it,
     * and writes the response; 404 if no handler matches.
     */
    public void _handle(HttpExchange exchange) throws IOException {
        WebLoad load = processRequest(exchange);
        //只有本机的请求可以关闭服务
        if (load.req_url.equalsIgnoreCase("/_shutdown") && exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            System.out.println("Trying to stop server...");
            writeResponse(200, exchange, "shutdown server is in progress now!", null);
            // This only replies and raises the stopped flag; the server is shut down by
            // loopTillStop when it sees the flag.
            stopped = true;
            return;
        }
        // The query is always appended, even when empty, so '?'-patterns see a consistent form.
        String full = load.req_url + "?" + load.req_query;
        WebLoad processed = null, temp = null;
        PathConfig pc = pathConfigs, target = null;
        int targetScore = 0, score = 0;
        // Handlers lead the list, so every handler is scored before any filter. With no handler
        // matched, the loop ends at the first filter and no filter runs.
        for (; pc != null && (!pc.isFilter || (target != null)); pc = pc.next) {
            score = pc.match(pc.includeQuery ? full : load.req_url);
            if (score <= 0) continue;
            if (pc.isFilter) {
                // The first matching post filter runs the handler first. A null from the handler
                // skips the remaining filters, and the handler is not run again below.
                if (!pc.preOrPost && processed == null) {
                    processed = _handleLoad(target, load);
                    if (processed == null) {
                        processed = load;
                        break;
                    }
                    load = processed;
                }
                temp = _handleLoad(pc, load);
                // A null from any filter ends the filter chain. After a pre filter returns null,
                // the handler below still runs.
                if (temp == null) break;
                load = temp;
            } else {
                // Strict comparison keeps the earliest-added handler among equal scores.
                if (score > targetScore) {
                    target = pc;
                    targetScore = score;
                }
            }
        }
        // Filters never run for an unmatched path, because the loop stops at the first filter.
        if (target == null) {
            load.status = 404;
            load.data = "404 not found: good server, but not good enough!";
        } else {
            if (processed == null) {
                processed = _handleLoad(target, load);
                if (processed != null) load = processed;
            }
            // A negative status after the handler means none was set, so it defaults to 200.
            if (load.status < 0) load.status = 200;
        }
        writeResponse(load.status, exchange, load.data, load.headers);
    }

    //==================================================================
    //停止和启动Server
    private ExecutorService threadPool = null;
    /**
     * Volatile because the shutdown request sets it on a pool thread while loopTillStop polls it
     * on another thread.
     */
    private volatile boolean stopped = true;
    public boolean hasStarted() {return !stopped;}
    public void start(int port) throws IOException {
        // A second start while running is ignored; stop() clears threadPool so the server can be
        // started again.
        if (threadPool != null) return;
        stopped = false;
        InetSocketAddress addr = new InetSocketAddress(port);
        // Backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(addr, 0);

        // The single root context sends every path to handle, and routing happens entirely in
        // _handle.
        server.createContext("/", this);

        // Requests run on a cached pool, which creates threads as needed, so several exchanges may
        // be handled at the same time.
        server.setExecutor(threadPool = Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        if (server == null) return;
        // Waits up to one second for open exchanges, then interrupts pool threads.
        server.stop(1);
        threadPool.shutdownNow();
        // Retries every second until the pool ends, ignoring interrupts, and only then clears the
        // fields and marks the server stopped.
        while (true) {
            try {
                if (threadPool.awaitTermination(1, TimeUnit.SECONDS)) {
                    server = null;
                    threadPool = null;
                    stopped = true;
                    return;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Always returns true so it can sit in a while condition; an interrupt just cuts the sleep
     * short.
     */
    private boolean _sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        return true;
    }

    //运行直到服务被停止，或者控制台输入回车
    public void loopTillStop(int ms) {
        // Polls every ms milliseconds until the stopped flag is raised.
        while ((!stopped) && _sleep(ms)) {
            try {
                // Reads at most one byte per poll, so typing "ab" plus Enter takes three polls,
                // about 3 seconds at the default 1000 ms.
                if (System.in.available() > 0 && System.in.read() == '\n') break;
            } catch (IOException e) {
            }
        }
        System.out.println("Stopping...");
        stop();
        System.out.println("Stopped server completed");
    }

    public void loopTillStop() {
        loopTillStop(1000);
    }
}

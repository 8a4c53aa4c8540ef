package io.github.eldarix.utils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SimpleWebServer implements WebFunc{
    @Override
    public WebLoad execute(WebLoad resp, Object uo) throws IOException {
        // uo is the index given at registration: -1 for static files, otherwise a position in
        // webMethods.
        int idx = (int)uo;
        if (idx < 0) { //static resource
            String url = resp.req_url;
            // The root path serves /static/index.html from the classpath. Parent segments are
            // resolved first, and a path that leaves /static is not found.
            if (url.equals("/")) url += "index.html";
            String path = URI.create("/static" + url).normalize().getRawPath();
            InputStream stream = path.startsWith("/static/") ? SimpleWebServer.class.getResourceAsStream(path) : null;
            if (stream == null) {
                resp.status = 404;
                resp.data = "not found!";
            }else {
                // Preset to 500 so a failed read leaves an error status.
                resp.status = 500;
                try (InputStream is = stream) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = is.read(buf)) != -1) {
                       baos.write(buf, 0, n);
                    }
                    resp.status = 200;
                    // headers alternate name and value, so the type must follow its name.
                    // resp.headers must already be a list.
                    resp.headers.add("Content-Type");
                    if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif")
                            || url.endsWith(".png")) {
                        // The subtype comes from the extension: /img/a.png gives image/png, .jpg
                        // gives image/jpeg.
                        String ext = url.substring(url.lastIndexOf('.')+1);
                        resp.headers.add("image/" + (ext.equals("jpg") ? "jpeg" : ext));
                    } else if (url.endsWith(".js")) {
                        resp.headers.add("application/javascript");
                    } else if (url.endsWith(".css")) {
                        resp.headers.add("text/css");
                    } else if (url.endsWith(".ttf") || url.endsWith(".woff")|| url.endsWith(".woff2")){
                        resp.headers.add("font/" +url.substring(url.lastIndexOf('.')+1));
                    } else resp.headers.add("text/html");
                    resp.data = baos.toByteArray();
                    resp.status = 200;
                }catch (IOException e) {
                    return null;
                }
            }
        }else { //invoke functions
            WebMethod wm =  webMethods.get(idx);
            Object[] paras = new Object[wm.paras.length];
            for (int i = 0; i < paras.length; i ++) {
                if (wm.paras[i].startsWith("!")) { //WebLoad self
                    paras[i] = resp;
                }else if (wm.paras[i].startsWith("#")) {//request payload
                    // Without request data the payload argument stays null.
                    if (resp.req_data !=null) {
                        paras[i] = resolvePara(resp.req_data, wm.payloadCls);
                    }
                }else { //string param
                    // Parameter names come from reflection and match URL parameters only when
                    // compiled with -parameters, otherwise they read arg0, arg1. A missing key
                    // passes null.
                    paras[i] = resp.url_params.get(wm.paras[i]);
                }
            }
            
            // Preset before the call so a handler taking WebLoad can override it.
            resp.status = 200;
            try {
                Object result = wm.m.invoke(wm.tar, paras);
                if (result != null) {
                    if ((result instanceof String ) || (result instanceof byte[])) 
                        resp.data = result;
                    else resp.data = transmitPara(result);
                }
            } catch (Exception e) {
                // Method.invoke wraps handler exceptions. They are rethrown as IOException after
                // the status is set to 500.
                resp.status = 500;
                throw new IOException("web requst failure", e);
            }
        }
        // The response travels in resp, so the return value is always null.
        return null;
    }
    
    private Object resolvePara(String payload, Class cls) {
        // @WebMap type is application/json: the payload is JSON of the parameter's class
        return new Gson().fromJson(payload, cls);
    }
    
    private String transmitPara(Object t) {
        return new Gson().toJson(t);
    }
    
    private static class WebMethod {
        Object tar =null;
        Method m = null;
        String[] paras = null;
        Class payloadCls = null;
        public WebMethod(Method m, Object tar) {
            this.m = m;
            this.tar = tar;
            Parameter[] params = m.getParameters();
            this.paras = new String[params.length];
            String payload = null;
            for (int i = 0; i < paras.length; i ++) {
                Class<?> type = params[i].getType();
                if (type == WebLoad.class) {//is self, handled self parameterable
                    paras[i] = "!"+ params[i].getName();
                } else if (type == String.class) { //urlmap parameterable
                    paras[i] = params[i].getName();
                }else { //need build payload from request data
                    // At most one parameter may take the request payload. A second one fails at
                    // registration.
                    if (payload != null) 
                        throw new RuntimeException("the request payload is been used by parameter: "+payload+"@webmethod "+m);
                    payload = params[i].getName();
                    paras[i] = "#"+payload;
                    payloadCls = params[i].getType();
                }
            }
        }
    }
    
    private List<WebMethod> webMethods = new ArrayList<WebMethod>();
    private SimpleWebServer() {
    }
    
    /**
     * build a web application, the handled methods should be public and non-static.
     * static resource placed in resource-path[/static].
     * 
     * @param identifier        identifier of the web server
     * @param port              start this app under port
     * @param allowStatic       t: serve static html file under static dir, f: not serve static resource
     * @param handlers          all the controller classes with @WebMap annotation on class
     * @throws IOException 
     */
    public static void run(
            String identifier, int port, boolean allowStatic, Class... handlers) throws IOException {
        long start = System.currentTimeMillis();
        WebServer webServer = new WebServer(identifier);
        SimpleWebServer server = new SimpleWebServer();
        if (allowStatic) webServer.addPathHandler("/**", server, -1);
        for (Class c : handlers) {
            WebMap map = (WebMap)c.getAnnotation(WebMap.class);
            if (map == null) continue;
            Object inst = null;
            for(Method m : c.getDeclaredMethods()) {
                if (!Modifier.isPublic(m.getModifiers()) || 
                        Modifier.isStatic(m.getModifiers())) continue;
                WebMap mmap = m.getAnnotation(WebMap.class);
                if (mmap == null) continue;
                String url = map.value();
                if (!url.endsWith("/")) url += "/";
                // Joins the class and method paths with exactly one slash: /api and /users give
                // /api/users.
                url += mmap.value().startsWith("/") ? mmap.value().substring(1) : mmap.value();
                // The index is read before the add below, so it equals this WebMethod's position
                // in webMethods.
                webServer.addPathHandler(url, server, server.webMethods.size());
                try { 
                    // One instance per controller class is shared by all its mapped methods. It
                    // needs an accessible no-arg constructor.
                    if (inst == null) inst = c.newInstance();
                }catch (Exception e) {
                    throw new IOException("create controller instance failed", e);
                }
                server.webMethods.add(new WebMethod(m, inst));
            }
        }
        // Checked only after all handlers are registered.
        if (port < 80)
            throw new RuntimeException("port number not specified or invalid:"+port);
        webServer.start(port);
        System.out.println("SimpleAppServer started at port "+port+" using "+(System.currentTimeMillis()-start)+"ms");
        webServer.loopTillStop();
    }
}

// Stand-in for the host platform's open API gateway: routes /api/{app}{mapping}{method} to the project's controllers.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

public final class OpenApiServer {
    private static final Log logger = LogFactory.getLog(OpenApiServer.class);
    private static final String PACKAGE = "kd/fi/er";

    /** Replacements of outside services, served under /stub/. */
    private static final Map<String, HttpHandler> STUBS = new LinkedHashMap<>();

    static {
        STUBS.put("/stub/ocr", new OcrStub());
        STUBS.put("/stub/invoicecloud", new InvoiceCloudStub());
        STUBS.put("/stub/outlook", new MailStub());
    }

    private final Map<String, Object[]> routes = new HashMap<>();

    private OpenApiServer() {
    }

    public static void main(String[] args) throws Exception {
        String port = System.getenv("PORT");
        start(port == null || port.isEmpty() ? 8080 : Integer.parseInt(port));
        logger.info("Open API stand-in listening on {}", Store.baseUrl());
        Thread.currentThread().join();
    }

    /** Loads the data, finds the controllers and starts serving; port 0 takes a free port. */
    public static HttpServer start(int port) throws Exception {
        OpenApiServer gateway = new OpenApiServer();
        gateway.scan();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        Store.setBaseUrl("http://localhost:" + server.getAddress().getPort());
        Store.reset();
        server.createContext("/api/", gateway::api);
        server.createContext("/files/", OpenApiServer::file);
        for (Map.Entry<String, HttpHandler> stub : STUBS.entrySet()) {
            server.createContext(stub.getKey(), stub.getValue());
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void scan() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> classNames = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources(PACKAGE);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("jar".equals(root.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(PACKAGE) && name.endsWith(".class")) {
                        classNames.add(name);
                    }
                }
            } else {
                walk(new File(URLDecoder.decode(root.getPath(), "UTF-8")), PACKAGE, classNames);
            }
        }
        for (String name : classNames) {
            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
            ApiController controller = type.getAnnotation(ApiController.class);
            if (controller == null) {
                continue;
            }
            Object instance = type.getConstructor().newInstance();
            String prefix = "/api/" + controller.value() + type.getAnnotation(ApiMapping.class).value();
            for (Method method : type.getMethods()) {
                ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (get != null || post != null) {
                    String key = (get != null ? "GET " : "POST ") + prefix + (get != null ? get.value() : post.value());
                    routes.put(key, new Object[]{instance, method});
                }
            }
        }
    }

    private static void walk(File dir, String path, List<String> classNames) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            String name = path + "/" + child.getName();
            if (child.isDirectory()) {
                walk(child, name, classNames);
            } else if (name.endsWith(".class")) {
                classNames.add(name);
            }
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Object[] route = routes.get(key);
            if (route == null) {
                send(exchange, 404, failure("404", "No API at " + key));
                return;
            }
            // The caller is taken from the X-User-Id header, which must hold the id of a bos_user
            // row, with none of the access-token check that the platform's own gateway makes.
            Long userId = signedInUser(exchange.getRequestHeaders().getFirst("X-User-Id"));
            if (userId == null) {
                send(exchange, 401, failure("401", "Missing or unknown X-User-Id"));
                return;
            }
            RequestContext.set(userId);
            String body = new String(Store.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Method method = (Method) route[1];
            Object[] args = "GET".equals(exchange.getRequestMethod())
                    ? bindQuery(method, exchange.getRequestURI().getRawQuery()) : bindBody(method, body);
            logger.info("{} by user {}", key, userId);
            Object result = method.invoke(route[0], args);
            send(exchange, 200, JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat));
        } catch (InvocationTargetException e) {
            logger.error("Controller failed", e.getCause());
            send(exchange, 500, failure("500", e.getCause().getMessage()));
        } catch (Exception e) {
            logger.error("Request failed", e);
            send(exchange, 500, failure("500", e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private static Long signedInUser(String header) {
        try {
            Long id = header == null ? null : Long.valueOf(header.trim());
            return id != null && Store.loadSingle(id, "bos_user") != null ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object[] bindQuery(Method method, String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            String value = query.get(params[i].getName());
            args[i] = value == null ? null : TypeUtils.cast(value, params[i].getParameterizedType(), ParserConfig.getGlobalInstance());
        }
        return args;
    }

    private static Object[] bindBody(Method method, String body) {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        boolean empty = body.trim().isEmpty();
        if (params.length == 1 && !isSimple(params[0].getType())) {
            args[0] = empty ? null : JSON.parseObject(body, params[0].getParameterizedType());
            return args;
        }
        JSONObject object = empty ? new JSONObject() : JSON.parseObject(body);
        for (int i = 0; i < params.length; i++) {
            args[i] = object.getObject(params[i].getName(), params[i].getParameterizedType());
        }
        return args;
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
    }

    private static void file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] content = parts.length > 2 ? Store.file(parts[2]) : null;
        if (content == null) {
            send(exchange, 404, "Not found");
        } else {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
        exchange.close();
    }

    private static String failure(String code, String message) {
        return JSON.toJSONString(CustomApiResult.fail(code, message), SerializerFeature.WriteMapNullValue);
    }

    /** Sends a UTF-8 JSON or text answer; also used by the outside-service replacements. */
    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

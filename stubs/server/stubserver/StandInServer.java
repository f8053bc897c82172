// Stand-in for the gym's PHP API, which these machines don't have. It answers, from an in-memory
// store seeded from seed.json, the paths and methods the app calls; one class per PHP file.
// It also stands in for the exercise pictures' host: a plain one-colour PNG per exercise type.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {

    /** One PHP file of the API. */
    interface Api {
        /** The reply to a method, or null when the file has no such method. */
        JsonElement handle(String method, Request request);
    }

    /** A request: its query or form parameters, its JSON body, and the employee its token names. */
    static class Request {
        final Map<String, String> params = new HashMap<>();
        JsonObject body = new JsonObject();
        /** A JSON body that is an array (the schedule entries saveHorarioFuncionario gets). */
        JsonArray items = new JsonArray();
        String numFuncionario;

        String param(String name) {
            if (params.containsKey(name)) return params.get(name);
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    private static StandInServer instance;

    public JsonObject store;
    /** Tokens issued by the login, with the employee each belongs to. */
    final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Api> apis = new HashMap<>();
    /** Requests being answered. */
    private final AtomicInteger inFlight = new AtomicInteger();
    /** HTML pages the app opens in a WebView (with the Bearer token), by path. */
    private final Map<String, Function<Request, String>> pages = new HashMap<>();
    /** HTML pages whose path carries their arguments and the token, by the path's first segment. */
    private final Map<String, Function<Request, String>> pathPages = new HashMap<>();
    private HttpServer http;

    /** The colour of the exercise pictures of each type, by the type's folder. */
    public static final Map<String, Integer> PICTURE_COLOURS = Map.of("treinoFuncional", 0xFFFB8C00,
            "cardioFitness", 0xFFE53935, "musculacao", 0xFF1E88E5, "alongamentos", 0xFF43A047);
    private static final Pattern PICTURE = Pattern.compile("images/exercises/(\\w+)/\\d+\\.png");

    /** Starts the stand-in once on a free loopback port and points the app's BASE_URL and AMAZON_IMAGES_URL at it. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
            instance.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            instance.http.createContext("/", exchange -> {
                instance.inFlight.incrementAndGet();
                try {
                    instance.serve(exchange);
                } finally {
                    instance.inFlight.decrementAndGet();
                }
            });
            instance.http.setExecutor(Executors.newCachedThreadPool());
            instance.http.start();
            System.setProperty("evoc.baseUrl", "http://127.0.0.1:" + instance.http.getAddress().getPort() + "/");
            System.setProperty("evoc.imagesUrl", "http://127.0.0.1:" + instance.http.getAddress().getPort() + "/images/exercises/");
        }
        instance.reset();
        return instance;
    }

    private StandInServer() {
        apis.put("apiUsers.php", new ApiUsers(this));
        apis.put("apiDynamicFilters.php", new ApiDynamicFilters(this));
        ApiGroupClasses groupClasses = new ApiGroupClasses(this);
        apis.put("apiGroupClasses.php", groupClasses);
        apis.put("apiGroupClassesCalendar.php", new ApiGroupClassesCalendar(this));
        apis.put("apiImportInfo.php", new ApiImportInfo(this));
        pages.put("charts/groupClasses/historyAssiduityMobile.php", groupClasses::attendanceChartPage);
        apis.put("apiCalendarAndSchedule.php", new ApiCalendarAndSchedule(this));
        apis.put("apiTaskSugestions.php", new ApiTaskSugestions(this));
        apis.put("apiImportInfo.php", new ApiImportInfo(this));
        apis.put("apiPhysicalEvaluation.php", new ApiPhysicalEvaluation(this));
        ApiInquiries inquiries = new ApiInquiries(this);
        apis.put("apiInquiries.php", inquiries);
        apis.put("apiTrainingPlan.php", new ApiTrainingPlan(this));
        ApiTraining training = new ApiTraining(this);
        apis.put("api.php", training);
        pages.put("charts/evolution.php", training::evolutionChartPage);
        pages.put("charts/index.php", training::generalChartPage);
        ApiTasks tasks = new ApiTasks(this);
        apis.put("apiTasks.php", tasks);
        pages.put("inquiries/taskAnswersMobile.php", tasks::taskAnswersPage);
        pages.put("inquiries/inquiryMobile.php", inquiries::inquiryPage);
        pathPages.put("FinishTask", tasks::finishTaskPage);
    }

    /** The seed data files, one per part of the API; their top-level keys make the store. */
    private static final String[] SEEDS = {"/seed.json", "/seed-clients.json", "/seed-groupclasses.json", "/seed-reservations.json",
            "/seed-evaluations.json", "/seed-trainingplans.json",
            "/seed-tasks.json", "/seed-calendar.json", "/seed-groupclassbookings.json",
            "/seed-notifications.json", "/seed-roombookings.json", "/seed-currentplan.json", "/seed-storedplans.json"};

    /** Back to the seed data, with no token issued. */
    public synchronized void reset() {
        store = new JsonObject();
        for (String seed : SEEDS) {
            try (InputStream in = StandInServer.class.getResourceAsStream(seed)) {
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(e -> store.add(e.getKey(), e.getValue()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        tokens.clear();
    }

    /** Whether a request is being answered. */
    public boolean busy() {
        return inFlight.get() > 0;
    }

    /** Every token issued so far stops being accepted, as when they expire. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    synchronized String issueToken(String numFuncionario) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, numFuncionario);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Matcher picture = PICTURE.matcher(exchange.getRequestURI().getPath().substring(1));
        if (picture.matches() && PICTURE_COLOURS.containsKey(picture.group(1))) {
            servePicture(exchange, PICTURE_COLOURS.get(picture.group(1)));
            return;
        }
        if (pages.containsKey(exchange.getRequestURI().getPath().substring(1))) {
            servePage(exchange);
            return;
        }
        if (pathPages.containsKey(exchange.getRequestURI().getPath().substring(1).split("/")[0])) {
            servePathPage(exchange);
            return;
        }
        int code = 200;
        String reply;
        try {
            Request request = parse(exchange);
            String file = exchange.getRequestURI().getPath().substring(1);
            Api api = apis.get(file);
            JsonElement answer;
            synchronized (this) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                request.numFuncionario = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                String method = request.param("method");
                if (api == null) {
                    answer = null;
                } else if (request.numFuncionario == null && !ApiUsers.PUBLIC_METHODS.contains(method)) {
                    JsonObject expired = new JsonObject();
                    expired.addProperty("status", 401);
                    expired.addProperty("message", "Token expirado");
                    answer = expired;
                } else {
                    answer = api.handle(method, request);
                }
            }
            if (answer == null) {
                code = 404;
                reply = "{\"message\":\"Método desconhecido\"}";
            } else {
                reply = answer.toString();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply = "{\"message\":\"" + e + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An exercise picture (AMAZON_IMAGES_URL + type folder + id + ".png"): a small PNG of one colour. */
    private static void servePicture(HttpExchange exchange, int colour) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** An HTML page: 401 without a valid Bearer token, or token field in a form it posts (sent with no header). */
    private void servePage(HttpExchange exchange) throws IOException {
        Request request = parse(exchange);
        int code = 200;
        String html;
        synchronized (this) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? request.param("token") : auth.replaceFirst("^Bearer ", "");
            request.params.put("token", token);
            request.numFuncionario = tokens.get(token);
            if (request.numFuncionario == null) {
                code = 401;
                html = "<html><body><p>Token expirado</p></body></html>";
            } else {
                html = pages.get(exchange.getRequestURI().getPath().substring(1)).apply(request);
            }
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A page of pathPages: it reads the path (in the parameter "path") and checks its token itself. */
    private void servePathPage(HttpExchange exchange) throws IOException {
        Request request = parse(exchange);
        String path = exchange.getRequestURI().getPath().substring(1);
        request.params.put("path", path);
        String html;
        synchronized (this) {
            html = pathPages.get(path.split("/")[0]).apply(request);
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        decodeForm(exchange.getRequestURI().getRawQuery(), request.params);
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!text.isEmpty()) {
            if (type != null && type.contains("json")) {
                JsonElement json = JsonParser.parseString(text);
                if (json.isJsonArray()) request.items = json.getAsJsonArray();
                else request.body = json.getAsJsonObject();
            } else {
                decodeForm(text, request.params);
            }
        }
        return request;
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}

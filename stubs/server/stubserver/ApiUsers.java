// Stand-in for apiUsers.php of the gym's API: the employee's login and gyms, the clients list,
// a gym's employees, the client search and the notifications sent to clients or employees.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

class ApiUsers implements StandInServer.Api {

    /** Methods answered without a token. */
    static final Set<String> PUBLIC_METHODS = Set.of("loginUserEmployee");

    private final StandInServer server;

    ApiUsers(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "loginUserEmployee": return login(request);
            case "getAllGymsOfEmployees": return gymsOf(request.param("numFuncionario"));
            case "getCustomersByPage": return customersByPage(request);
            case "getAllEmployeesOfGym": return employeesOfGym(request);
            case "updateClientsResponsables": return updateClientsResponsables(request);
            case "getAutoCompleteUserData": return autoComplete(request);
            case "sendNotificationToClientOrEmployee": return sendNotification(request);
            case "sendNotificationToMultipleClients": return sendNotification(request);
            default: return null;
        }
    }

    private JsonObject login(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            JsonObject employee = e.getAsJsonObject();
            if (employee.get("username").getAsString().equals(request.param("username"))
                    && employee.get("password").getAsString().equals(request.param("password"))) {
                String numFuncionario = employee.get("numFuncionario").getAsString();
                JsonObject data = employee.deepCopy();
                data.remove("username");
                data.remove("password");
                data.remove("gyms");
                JsonArray login = new JsonArray();
                login.add(data);
                reply.addProperty("successLoginUserEmployee", 1);
                reply.addProperty("token", server.issueToken(numFuncionario));
                reply.add("loginUserEmployee", login);
                reply.add("getModulesOfGym", server.store.get("modules"));
                reply.addProperty("newInquiry", server.store.get("newInquiry").getAsInt());
                return reply;
            }
        }
        reply.addProperty("successLoginUserEmployee", 0);
        reply.addProperty("message", "Credenciais inválidas");
        return reply;
    }

    private JsonObject gymsOf(String numFuncionario) {
        JsonArray gyms = new JsonArray();
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            JsonObject employee = e.getAsJsonObject();
            if (employee.get("numFuncionario").getAsString().equals(numFuncionario)) {
                for (JsonElement id : employee.getAsJsonArray("gyms")) {
                    for (JsonElement g : server.store.getAsJsonArray("gyms")) {
                        if (g.getAsJsonObject().get("idGinasio").equals(id)) gyms.add(g);
                    }
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("getAllGymsOfEmployees", gyms);
        return reply;
    }

    /** The employee's stored client filters. */
    static JsonArray storedFiltersOf(JsonObject store, String numFuncionario) {
        JsonArray filters = new JsonArray();
        for (JsonElement f : store.getAsJsonArray("storedFilters")) {
            if (f.getAsJsonObject().get("numFuncionario").getAsString().equals(numFuncionario)) filters.add(f);
        }
        return filters;
    }

    private JsonObject customersByPage(StandInServer.Request request) {
        JsonObject body = request.body;
        JsonObject filterDetails = null;
        JsonObject clientFilters = body.has("clientFilters") ? body.getAsJsonObject("clientFilters") : new JsonObject();
        JsonObject filters = body.has("filters") ? body.getAsJsonObject("filters") : new JsonObject();
        if (body.has("idFiltros")) {
            for (JsonElement f : storedFiltersOf(server.store, request.numFuncionario)) {
                if (f.getAsJsonObject().get("idFiltros").getAsInt() == body.get("idFiltros").getAsInt()) {
                    filterDetails = f.getAsJsonObject().getAsJsonObject("filterDetails");
                    filters = filterDetails;
                }
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray("clients")) {
            JsonObject client = e.getAsJsonObject();
            if (matches(client, clientFilters, filters)) found.add(client);
        }
        JsonObject pageFilters = body.getAsJsonObject("pageFilters");
        JsonObject order = pageFilters.getAsJsonArray("order").get(0).getAsJsonObject();
        String key = order.get("key").getAsString();
        Comparator<JsonObject> byKey = Comparator.comparing(c -> c.get(key).getAsJsonPrimitive().isNumber()
                ? String.format("%012d", c.get(key).getAsLong()) : c.get(key).getAsString());
        found.sort("2".equals(order.get("sortBy").getAsString()) ? byKey.reversed() : byKey);

        int offset = pageFilters.get("pageOffset").getAsInt();
        int size = pageFilters.get("pageSize").getAsInt();
        JsonArray page = new JsonArray();
        for (JsonObject client : found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size()))) {
            JsonObject row = client.deepCopy();
            row.remove("filtros");
            // Every row lists every area, with its manager's nickname or "" when it has none.
            JsonArray managers = new JsonArray();
            for (JsonElement a : server.store.getAsJsonArray("responsibilityAreas")) {
                JsonObject manager = new JsonObject();
                manager.add("fk_idAreaResponsavel", a.getAsJsonObject().get("idAreaResponsavel"));
                manager.add("areaResponsabilidade", a.getAsJsonObject().get("descricao"));
                manager.addProperty("nickname", "");
                for (JsonElement m : client.getAsJsonArray("managers")) {
                    if (m.getAsJsonObject().get("fk_idAreaResponsavel").equals(manager.get("fk_idAreaResponsavel"))) {
                        manager.add("nickname", nicknameOf(m.getAsJsonObject().get("numFuncionario").getAsString()));
                    }
                }
                managers.add(manager);
            }
            row.add("managers", managers);
            page.add(row);
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("totalCustomers", found.size());
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetCustomersByPage", 1);
        reply.addProperty("canUpdateManagers", 1);
        reply.add("getCustomersByPageCounts", counts);
        reply.add("getCustomersByPage", page);
        if (filterDetails != null) reply.add("filterDetails", filterDetails);
        if (found.isEmpty()) {
            reply.addProperty("title", "Pesquisa");
            reply.addProperty("message", "Não foram encontrados clientes.");
        }
        return reply;
    }

    private static boolean matches(JsonObject client, JsonObject clientFilters, JsonObject filters) {
        if (clientFilters.has("numSocio") && !client.get("numSocio").getAsString().equals(clientFilters.get("numSocio").getAsString())) {
            return false;
        }
        if (clientFilters.has("nameFilter")) {
            String name = Normalizer.normalize(client.get("nome").getAsString(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
            if (!Pattern.compile(clientFilters.get("nameFilter").getAsString()).matcher(name).matches()) return false;
        }
        for (String table : filters.keySet()) {
            if (table.equals("otherFilter")) continue;
            JsonArray ids = filters.getAsJsonArray(table);
            boolean any = false;
            if (table.equals("relacaoFiltrosFuncionarios")) {
                for (JsonElement m : client.getAsJsonArray("managers")) any |= ids.contains(m.getAsJsonObject().get("numFuncionario"));
            } else {
                JsonElement value = client.getAsJsonObject("filtros").get(table);
                any = value != null && ids.contains(value);
            }
            if (!any) return false;
        }
        return true;
    }

    private JsonElement nicknameOf(String numFuncionario) {
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("numFuncionario").getAsString().equals(numFuncionario)) return e.getAsJsonObject().get("nickname");
        }
        return null;
    }

    private JsonObject find(String key, String field, String value) {
        for (JsonElement e : server.store.getAsJsonArray(key)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Makes an employee the clients' responsible for an area, in place of the one it had. */
    private JsonObject updateClientsResponsables(StandInServer.Request request) {
        JsonObject body = request.body;
        String area = body.get("fk_idAreaResponsavel").getAsString();
        String employee = body.get("numFuncionarioResponsavel").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("title", "Responsável do cliente");
        List<JsonObject> clients = new ArrayList<>();
        for (JsonElement numSocio : body.getAsJsonArray("socios")) clients.add(find("clients", "numSocio", numSocio.getAsString()));
        if (find("responsibilityAreas", "idAreaResponsavel", area) == null || find("employees", "numFuncionario", employee) == null
                || clients.isEmpty() || clients.contains(null)) {
            reply.addProperty("successUpdateClientsResponsables", "0");
            reply.addProperty("message", "Área, funcionário ou cliente desconhecido.");
            return reply;
        }
        for (JsonObject client : clients) {
            JsonArray managers = client.getAsJsonArray("managers");
            for (int i = managers.size() - 1; i >= 0; i--) {
                if (managers.get(i).getAsJsonObject().get("fk_idAreaResponsavel").getAsString().equals(area)) managers.remove(i);
            }
            JsonObject manager = new JsonObject();
            manager.addProperty("fk_idAreaResponsavel", Integer.parseInt(area));
            manager.addProperty("numFuncionario", Integer.parseInt(employee));
            manager.addProperty("numFuncionarioAtribuidor", body.get("numFuncionarioAtribuidor").getAsString());
            managers.add(manager);
        }
        reply.addProperty("successUpdateClientsResponsables", "1");
        reply.addProperty("message", "Responsável alterado.");
        return reply;
    }

    /** The gym's id from fk_idGinasio, or from its name in gymName. */
    private int gymId(StandInServer.Request request) {
        if (request.param("fk_idGinasio") != null) return Integer.parseInt(request.param("fk_idGinasio"));
        return ApiGroupClasses.gymId(server.store, request.param("gymName"));
    }

    private JsonObject employeesOfGym(StandInServer.Request request) {
        int gym = gymId(request);
        JsonArray found = new JsonArray();
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            JsonObject employee = e.getAsJsonObject();
            if (employee.getAsJsonArray("gyms").contains(new JsonPrimitive(gym))) {
                JsonObject item = new JsonObject();
                item.add("numFuncionario", employee.get("numFuncionario"));
                item.add("nickname", employee.get("nickname"));
                found.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAllEmployeesOfGym", "1");
        reply.add("getAllEmployeesOfGym", found);
        return reply;
    }

    /** The gym's clients whose number is numSocio or whose name holds name, a page at a time. */
    private JsonObject autoComplete(StandInServer.Request request) {
        int gym = gymId(request);
        String numSocio = request.param("numSocio");
        String name = request.param("name") == null ? "" : request.param("name").toLowerCase();
        int offset = Integer.parseInt(request.param("pageOffset"));
        int size = Integer.parseInt(request.param("pageSize"));
        JsonArray found = new JsonArray();
        int skipped = 0;
        for (JsonElement e : server.store.getAsJsonArray("clients")) {
            JsonObject client = e.getAsJsonObject();
            boolean matches = numSocio != null
                    ? client.get("numSocio").getAsString().equals(numSocio)
                    : client.get("nome").getAsString().toLowerCase().contains(name);
            if (client.get("fk_idGinasio").getAsInt() != gym || !matches) continue;
            if (skipped++ < offset || found.size() >= size) continue;
            JsonObject item = new JsonObject();
            item.add("numSocio", client.get("numSocio"));
            item.add("nome", client.get("nome"));
            item.add("status", client.get("status"));
            found.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAutoComplete", 1);
        reply.add("getAutoComplete", found);
        return reply;
    }

    /**
     * Records a notification for each recipient: numSocioDestino or numFuncionarioDestino holds one
     * number or several joined with "; ". Subject and message come escaped as non-lossy ASCII
     * (backslash-u and four hex digits) and are kept decoded. Fails when either is empty or a
     * recipient is unknown.
     */
    private JsonObject sendNotification(StandInServer.Request request) {
        boolean toClients = request.param("numSocioDestino") != null;
        String destinations = toClients ? request.param("numSocioDestino") : request.param("numFuncionarioDestino");
        String assunto = decodeNonLossyAscii(request.param("assunto"));
        String mensagem = decodeNonLossyAscii(request.param("mensagem"));
        JsonArray sent = new JsonArray();
        boolean ok = destinations != null && assunto != null && !assunto.isEmpty() && mensagem != null && !mensagem.isEmpty();
        for (String destination : ok ? destinations.split("; ") : new String[0]) {
            if (!exists(toClients ? "clients" : "employees", toClients ? "numSocio" : "numFuncionario", destination)) ok = false;
            JsonObject notification = new JsonObject();
            notification.addProperty("numFuncionarioRemetente", request.param("numFuncionarioRemetente"));
            notification.addProperty(toClients ? "numSocioDestino" : "numFuncionarioDestino", destination);
            notification.addProperty("assunto", assunto);
            notification.addProperty("mensagem", mensagem);
            if (request.param("fk_idFuncionarioMensagensAssunto") != null) {
                notification.addProperty("fk_idFuncionarioMensagensAssunto", request.param("fk_idFuncionarioMensagensAssunto"));
            }
            sent.add(notification);
        }
        if (ok) server.store.getAsJsonArray("sentNotifications").addAll(sent);
        JsonObject reply = new JsonObject();
        reply.addProperty("successSendNotificationToClientManager", ok ? "1" : "0");
        return reply;
    }

    private boolean exists(String table, String key, String value) {
        for (JsonElement e : server.store.getAsJsonArray(table)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return true;
        }
        return false;
    }

    private static String decodeNonLossyAscii(String text) {
        if (text == null) return null;
        java.util.regex.Matcher escape = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(text);
        StringBuilder decoded = new StringBuilder();
        while (escape.find()) {
            escape.appendReplacement(decoded, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        return escape.appendTail(decoded).toString();
    }
}

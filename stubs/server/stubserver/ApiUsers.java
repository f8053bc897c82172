// Stand-in for apiUsers.php of the gym's API: the employee's login and gyms, a gym's employees
// and the client search.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Set;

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
            case "getAllEmployeesOfGym": return employeesOfGym(request);
            case "getAutoCompleteUserData": return autoComplete(request);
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

    /** The gym's id from fk_idGinasio, or from its name in gymName. */
    private int gymId(StandInServer.Request request) {
        if (request.param("fk_idGinasio") != null) return Integer.parseInt(request.param("fk_idGinasio"));
        for (JsonElement g : server.store.getAsJsonArray("gyms")) {
            if (g.getAsJsonObject().get("descricao").getAsString().equals(request.param("gymName"))) {
                return g.getAsJsonObject().get("idGinasio").getAsInt();
            }
        }
        return 0;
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
}

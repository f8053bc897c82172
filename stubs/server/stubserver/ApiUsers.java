// Stand-in for apiUsers.php of the gym's API: the employee's login and gyms.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
}

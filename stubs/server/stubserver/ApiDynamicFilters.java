// Stand-in for apiDynamicFilters.php of the gym's API: the filters each area's list offers
// (seeded per idAreas; the calendar's, area 2, under calendarFilters with its task types and gyms
// taken from the store), with the employees and the employee's stored filters.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class ApiDynamicFilters implements StandInServer.Api {

    private final StandInServer server;

    ApiDynamicFilters(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        if (!"getAllMobileFilters".equals(method)) return null;
        JsonObject store = server.store;
        JsonObject reply = "2".equals(request.param("idAreas")) ? calendarFilters(request.numFuncionario)
                : store.getAsJsonObject("mobileFilters").getAsJsonObject(request.param("idAreas")).deepCopy();
        reply.addProperty("successGetAllMobileFilters", 1);
        reply.add("getAllInquiryTypesByTypeOfEvaluation", store.get("inquiryTypes"));
        JsonArray employees = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("employees")) {
            JsonObject employee = new JsonObject();
            employee.addProperty("numFuncionario", e.getAsJsonObject().get("numFuncionario").getAsInt());
            employee.add("nickname", e.getAsJsonObject().get("nickname"));
            employees.add(employee);
        }
        reply.add("relacaoFiltrosFuncionarios", employees);
        reply.add("getAllFilterByEmployeeAndTypeAux", ApiUsers.storedFiltersOf(store, request.numFuncionario));
        return reply;
    }

    /** The calendar's filters: the seeded tables, the task types with their permissions and the employee's gyms. */
    private JsonObject calendarFilters(String numFuncionario) {
        JsonObject store = server.store;
        JsonObject reply = store.getAsJsonObject("calendarFilters").deepCopy();
        JsonArray types = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("taskTypes")) {
            JsonObject type = e.getAsJsonObject().deepCopy();
            if (!type.has("tarefaPrincipal")) type.addProperty("tarefaPrincipal", 1);
            types.add(type);
        }
        reply.add("relacaoFiltrosTipoTarefa", types);
        JsonArray gyms = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("employees")) {
            if (!e.getAsJsonObject().get("numFuncionario").getAsString().equals(numFuncionario)) continue;
            for (JsonElement g : store.getAsJsonArray("gyms")) {
                if (!e.getAsJsonObject().getAsJsonArray("gyms").contains(g.getAsJsonObject().get("idGinasio"))) continue;
                JsonObject gym = new JsonObject();
                gym.add("id", g.getAsJsonObject().get("idGinasio"));
                gym.add("desc", g.getAsJsonObject().get("descricao"));
                gyms.add(gym);
            }
        }
        reply.add("relacaoFiltrosGinasios", gyms);
        return reply;
    }
}

// Stand-in for apiDynamicFilters.php of the gym's API: the filters each area's list offers
// (seeded per idAreas), with the employees and the employee's stored filters.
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
        JsonObject reply = store.getAsJsonObject("mobileFilters").getAsJsonObject(request.param("idAreas")).deepCopy();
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
}

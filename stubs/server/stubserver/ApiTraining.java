// Stand-in for api.php of the gym's API: a member's trainings and the plans an employee can open.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class ApiTraining implements StandInServer.Api {

    private final StandInServer server;

    ApiTraining(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getTrainingData": return trainingData(request.param("numSocio"));
            case "getAllTrainingPlanThatProfCanOpen": return plansToOpen(request.param("numSocio"));
            default: return null;
        }
    }

    /** The member's trainings, newest first: date, plan letter and finished exercises. */
    private JsonObject trainingData(String numSocio) {
        List<JsonObject> trainings = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray("clientTrainings")) {
            JsonObject training = e.getAsJsonObject();
            if (training.get("numSocio").getAsString().equals(numSocio)) trainings.add(training);
        }
        trainings.sort((a, b) -> b.get("data").getAsString().compareTo(a.get("data").getAsString()));
        JsonArray array = new JsonArray();
        for (JsonObject training : trainings) {
            JsonObject row = new JsonObject();
            row.add("data", training.get("data"));
            row.add("plano", training.get("plano"));
            row.add("exerciciosFinalizados", training.get("exerciciosFinalizados"));
            array.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetTrainingData", 1);
        reply.add("getTrainingData", array);
        return reply;
    }

    /** The member's active training plans. */
    private JsonObject plansToOpen(String numSocio) {
        JsonArray plans = new JsonArray();
        for (JsonElement e : server.store.getAsJsonArray("clientTrainingPlans")) {
            JsonObject plan = e.getAsJsonObject();
            if (plan.get("numSocio").getAsString().equals(numSocio) && plan.get("ativo").getAsInt() == 1) {
                JsonObject row = new JsonObject();
                row.add("id_planoTreino", plan.get("id_planoTreino"));
                row.add("descricao", plan.get("descricao"));
                plans.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAllTrainingPlanThatProfCanOpen", 1);
        reply.add("getAllTrainingPlanThatProfCanOpen", plans);
        return reply;
    }
}

// Stand-in for api.php of the gym's API: a member's trainings; starting a training in a plan and
// deleting a plan.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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
            case "startTrainningPlan": return startTrainingPlan(request);
            case "deleteTrainingPlan": return deleteTrainingPlan(request.param("numSocio"), request.param("fk_idPlanoTreino"));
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

    /** The member's plan with this id, or null. */
    private JsonObject planOf(String numSocio, String idPlanoTreino) {
        JsonObject plan = ApiTrainingPlan.plan(server.store, idPlanoTreino);
        JsonElement socio = plan == null ? null : plan.getAsJsonObject("planInfo").get("fk_numSocio");
        return socio != null && !socio.isJsonNull() && socio.getAsString().equals(numSocio) ? plan : null;
    }

    /** The plan becomes the member's open plan, and a training in it begins. */
    private JsonObject startTrainingPlan(StandInServer.Request request) {
        String numSocio = request.param("numSocio");
        JsonObject plan = planOf(numSocio, request.param("id_planoTreino"));
        JsonObject reply = new JsonObject();
        reply.addProperty("successStartTrainningPlan", plan == null ? 0 : 1);
        if (plan == null) return reply;
        int numEsquema = 0;
        for (JsonElement e : server.store.getAsJsonArray("storedTrainingPlans")) {
            if (planOf(numSocio, e.getAsJsonObject().get("idPlanoTreino").getAsString()) != null
                    && e.getAsJsonObject().get("idPlanoTreino").getAsInt() <= plan.get("idPlanoTreino").getAsInt()) numEsquema++;
        }
        for (JsonElement e : server.store.getAsJsonArray("clients")) {
            JsonObject client = e.getAsJsonObject();
            if (client.get("numSocio").getAsString().equals(numSocio)) {
                client.add("id_planoTreino", plan.get("idPlanoTreino"));
                client.addProperty("numEsquema", numEsquema);
            }
        }
        JsonObject training = new JsonObject();
        training.addProperty("numSocio", numSocio);
        training.add("id_planoTreino", plan.get("idPlanoTreino"));
        training.addProperty("plano", request.param("plano"));
        training.addProperty("data", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        training.addProperty("exerciciosFinalizados", 0);
        server.store.getAsJsonArray("clientTrainings").add(training);
        return reply;
    }

    /** 1 when deleted; 2 when the plan already has trainings; 0 when the member has no such plan. */
    private JsonObject deleteTrainingPlan(String numSocio, String idPlanoTreino) {
        JsonObject plan = planOf(numSocio, idPlanoTreino);
        int success = plan == null ? 0 : 1;
        for (JsonElement e : server.store.getAsJsonArray("clientTrainings")) {
            if (plan != null && e.getAsJsonObject().get("id_planoTreino").getAsString().equals(idPlanoTreino)) success = 2;
        }
        if (success == 1) server.store.getAsJsonArray("storedTrainingPlans").remove(plan);
        JsonObject reply = new JsonObject();
        reply.addProperty("successDeleteTrainingPlan", success);
        return reply;
    }
}

// Stand-in for apiTrainingPlan.php of the gym's API: the training-plan configuration and the
// catalogue of exercises, group classes and sets the plan editor picks from; the members' plans
// and the predefined plans, kept as the editor sends them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers training-plan API calls by method name from the server's shared JSON store, and gives
 * null for an unknown method. Reads return deep copies of the stored configuration and of the
 * exercise, group-class and set catalogues. Plan lists are built as new rows: a member's plans are
 * sorted by descending id and carry the assigning employee's name, while predefined plans are
 * those with no member that either have gyms or have no gyms and belong to the given employee. A
 * single plan comes back with empty phase names set to null and exercise categories copied from
 * the catalogue. Saving refuses a dataFim that sorts before dataInicio as a string, and gives each
 * alternative without an id the next number after the highest stored alternative id. A create
 * appends a plan with the next id after the highest stored one and null gyms and owner, and an
 * update puts the sent parts into the existing plan.
 */
class ApiTrainingPlan implements StandInServer.Api {

    private final StandInServer server;

    ApiTrainingPlan(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getTrainingPlanConfiguration": return configuration();
            case "getTrainingPlanElements": return elements();
            case "getClientTrainingPlans": return clientTrainingPlans(request.param("fk_numSocio"));
            case "getStandardTrainingPlans": return standardTrainingPlans(request.param("fk_numFuncionario"));
            case "getTrainingPlan": return trainingPlan(request.param("fk_idPlanoTreino"));
            case "createTrainingPlan": return savePlan(request.body, false);
            case "updateTrainingPlan": return savePlan(request.body, true);
            default: return null;
        }
    }

    /** prolongamentoPlanoTreino and the lists of {id, descricao} the configuration singleton reads. */
    private JsonObject configuration() {
        JsonObject reply = server.store.getAsJsonObject("trainingPlanConfiguration").deepCopy();
        reply.addProperty("successGetTrainingPlanConfiguration", 1);
        return reply;
    }

    /** Exercises (with their prescription parameters), group classes and sets, as in a plan's elements. */
    private JsonObject elements() {
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetTrainingPlanElements", 1);
        reply.add("exercises", server.store.get("trainingExercises").deepCopy());
        reply.add("groupClasses", server.store.get("trainingGroupClasses").deepCopy());
        reply.add("sets", server.store.get("trainingSets").deepCopy());
        return reply;
    }

    /** The stored plan with this id, or null. */
    static JsonObject plan(JsonObject store, String idPlanoTreino) {
        for (JsonElement e : store.getAsJsonArray("storedTrainingPlans")) {
            if (e.getAsJsonObject().get("idPlanoTreino").getAsString().equals(idPlanoTreino)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The member's plans, newest first, as the history lists them. */
    private JsonObject clientTrainingPlans(String numSocio) {
        List<JsonObject> plans = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray("storedTrainingPlans")) {
            JsonElement socio = e.getAsJsonObject().getAsJsonObject("planInfo").get("fk_numSocio");
            if (!socio.isJsonNull() && socio.getAsString().equals(numSocio)) plans.add(e.getAsJsonObject());
        }
        plans.sort((a, b) -> b.get("idPlanoTreino").getAsInt() - a.get("idPlanoTreino").getAsInt());
        JsonArray array = new JsonArray();
        for (JsonObject plan : plans) {
            JsonObject info = plan.getAsJsonObject("planInfo");
            JsonObject row = new JsonObject();
            row.add("idPlanoTreino", plan.get("idPlanoTreino"));
            row.addProperty("nomeProfessor", employeeName(info.get("fk_numFuncionarioAtribuidor").getAsString()));
            row.add("planGlobalParameters", info.get("planGlobalParameters"));
            row.add("dataInicio", info.get("dataInicio"));
            row.add("dataFim", info.get("dataFim"));
            row.add("observacoes", info.get("observacoes"));
            row.add("observacoesProfessor", info.get("observacoesProfessor"));
            row.add("nomePlano", info.get("descricao"));
            array.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetClientTrainingPlans", 1);
        reply.add("getClientTrainingPlans", array);
        return reply;
    }

    private String employeeName(String numFuncionario) {
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("numFuncionario").getAsString().equals(numFuncionario)) return e.getAsJsonObject().get("nome").getAsString();
        }
        return "";
    }

    /** The employee's own predefined plans (no gyms) and the club's (with gyms, no owner). */
    private JsonObject standardTrainingPlans(String numFuncionario) {
        JsonArray array = new JsonArray();
        for (JsonElement e : server.store.getAsJsonArray("storedTrainingPlans")) {
            JsonObject plan = e.getAsJsonObject();
            if (!plan.getAsJsonObject("planInfo").get("fk_numSocio").isJsonNull()) continue;
            boolean own = plan.get("ginasios").isJsonNull() && !plan.get("fk_numFuncionario").isJsonNull()
                    && plan.get("fk_numFuncionario").getAsString().equals(numFuncionario);
            if (!own && plan.get("ginasios").isJsonNull()) continue;
            JsonObject row = new JsonObject();
            row.add("idPlanoTreino", plan.get("idPlanoTreino"));
            row.add("nomePlano", plan.getAsJsonObject("planInfo").get("descricao"));
            row.add("ginasios", plan.get("ginasios"));
            row.add("fk_numFuncionario", plan.get("fk_numFuncionario"));
            row.add("planGlobalParameters", plan.getAsJsonObject("planInfo").get("planGlobalParameters"));
            array.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetStandardTrainingPlans", 1);
        reply.add("getStandardTrainingPlans", array);
        return reply;
    }

    /**
     * A plan's alternatives, phases and elements as they were saved; top-level elements get a null
     * descricaoFase, and exercises their category from the catalogue.
     */
    private JsonObject trainingPlan(String idPlanoTreino) {
        JsonObject reply = new JsonObject();
        JsonObject plan = plan(server.store, idPlanoTreino);
        if (plan == null) {
            reply.addProperty("successGetTrainingPlan", 0);
            reply.addProperty("title", "Plano de treino");
            reply.addProperty("message", "O plano de treino não existe.");
            return reply;
        }
        JsonArray elements = plan.getAsJsonArray("planElements").deepCopy();
        for (JsonElement e : elements) {
            JsonObject element = e.getAsJsonObject();
            if (element.get("descricaoFase").getAsString().isEmpty()) element.add("descricaoFase", JsonNull.INSTANCE);
            addCategory(element);
            if (element.has("setElementsList")) element.getAsJsonArray("setElementsList").forEach(c -> addCategory(c.getAsJsonObject()));
        }
        reply.addProperty("successGetTrainingPlan", 1);
        reply.add("getPlanAlternatives", plan.get("planAlternatives").deepCopy());
        reply.add("getPlanPhases", plan.get("planPhases").deepCopy());
        reply.add("getPlanElements", elements);
        return reply;
    }

    private void addCategory(JsonObject element) {
        if (!element.get("elementTag").getAsString().equals("exercise")) return;
        for (JsonElement e : server.store.getAsJsonArray("trainingExercises")) {
            if (e.getAsJsonObject().get("fk_idExercicios").equals(element.get("fk_idExercicios")))
                element.add("exerciseMainCategory", e.getAsJsonObject().get("exerciseMainCategory"));
        }
    }

    /**
     * Stores the plan as sent (an update replaces the content of the same plan); alternatives
     * without an id get one. Refused when the plan ends before it starts, or no longer exists.
     */
    private JsonObject savePlan(JsonObject body, boolean update) {
        String key = update ? "successUpdateTrainingPlan" : "successCreateTrainingPlan";
        JsonObject reply = new JsonObject();
        reply.addProperty("title", "Plano de treino");
        JsonObject info = body.getAsJsonObject("planInfo");
        JsonObject plan = update ? plan(server.store, info.get("idPlanoTreino").getAsString()) : new JsonObject();
        if (plan == null) {
            reply.addProperty(key, "0");
            reply.addProperty("message", "O plano de treino já não existe.");
            return reply;
        }
        if (info.get("dataFim").getAsString().compareTo(info.get("dataInicio").getAsString()) < 0) {
            reply.addProperty(key, "0");
            reply.addProperty("message", "A data de fim é anterior à data de início.");
            return reply;
        }
        int lastPlan = 0;
        int lastAlternative = 0;
        for (JsonElement e : server.store.getAsJsonArray("storedTrainingPlans")) {
            lastPlan = Math.max(lastPlan, e.getAsJsonObject().get("idPlanoTreino").getAsInt());
            for (JsonElement a : e.getAsJsonObject().getAsJsonArray("planAlternatives"))
                lastAlternative = Math.max(lastAlternative, a.getAsJsonObject().get("idAlternativasPlanoTreino").getAsInt());
        }
        for (JsonElement a : body.getAsJsonArray("planAlternatives")) {
            if (!a.getAsJsonObject().has("idAlternativasPlanoTreino"))
                a.getAsJsonObject().addProperty("idAlternativasPlanoTreino", String.valueOf(++lastAlternative));
        }
        if (!update) {
            plan.addProperty("idPlanoTreino", lastPlan + 1);
            plan.add("ginasios", JsonNull.INSTANCE);
            plan.add("fk_numFuncionario", JsonNull.INSTANCE);
            server.store.getAsJsonArray("storedTrainingPlans").add(plan);
        }
        for (String part : new String[]{"planInfo", "planAlternatives", "planPhases", "planElements"}) plan.add(part, body.get(part));
        reply.addProperty(key, "1");
        reply.addProperty("message", update ? "O plano de treino foi atualizado." : "O plano de treino foi criado.");
        return reply;
    }
}

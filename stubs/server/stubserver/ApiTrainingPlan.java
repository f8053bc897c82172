// Stand-in for apiTrainingPlan.php of the gym's API: the training-plan configuration and the
// catalogue of exercises, group classes and sets the plan editor picks from.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
}

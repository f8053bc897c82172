// Stand-in for apiPhysicalEvaluation.php of the gym's API: a member's physical evaluations, the
// evolution of the measures taken at them, and the member's body images.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class ApiPhysicalEvaluation implements StandInServer.Api {

    private final StandInServer server;

    ApiPhysicalEvaluation(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getAllPhysicalEvaluations": return all(request.param("numSocio"));
            case "insertPhysicalEvaluation": return insert(request);
            case "updatePhysicalEvaluation": return update(request);
            case "deletePhysicalEvaluation": return delete(request.param("idAvaliacaoFisica"));
            case "getPhysicalConditionEvolution": return evolution(request.param("numSocio"));
            case "getBodyImages": return bodyImages(request.param("numSocio"));
            default: return null;
        }
    }

    private JsonArray evaluations() {
        return server.store.getAsJsonArray("physicalEvaluations");
    }

    /** The member's records of a list, sorted by dataRegisto. */
    private static List<JsonObject> of(JsonArray list, String numSocio, boolean newestFirst) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("numSocio").getAsString().equals(numSocio)) found.add(e.getAsJsonObject());
        }
        Comparator<JsonObject> byDate = Comparator.comparing(o -> o.get("dataRegisto").getAsString());
        found.sort(newestFirst ? byDate.reversed() : byDate);
        return found;
    }

    private JsonObject all(String numSocio) {
        JsonArray list = new JsonArray();
        for (JsonObject evaluation : of(evaluations(), numSocio, true)) {
            JsonObject row = evaluation.deepCopy();
            row.remove("numSocio");
            row.addProperty("nickname", nickname(evaluation.get("fk_numFuncionario").getAsString()));
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAllPhysicalEvaluations", 1);
        String sexo = sexo(numSocio);
        if (sexo != null) reply.addProperty("sexo", sexo);
        reply.add("getAllPhysicalEvaluations", list);
        return reply;
    }

    private String nickname(String numFuncionario) {
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("numFuncionario").getAsString().equals(numFuncionario)) {
                return e.getAsJsonObject().get("nickname").getAsString();
            }
        }
        return "";
    }

    /** The member's sex from the clients' part of the store, when it is there. */
    private String sexo(String numSocio) {
        if (!server.store.has("clients")) return null;
        for (JsonElement e : server.store.getAsJsonArray("clients")) {
            if (e.getAsJsonObject().get("numSocio").getAsString().equals(numSocio)) {
                return e.getAsJsonObject().get("sexo").getAsString();
            }
        }
        return null;
    }

    private static void copyFields(StandInServer.Request request, JsonObject into) {
        into.addProperty("observacoes", request.param("observacoes"));
        into.addProperty("recomendacoes", request.param("recomendacoes"));
        into.addProperty("notas", request.param("notas"));
        into.addProperty("proximaAvaliacao", request.param("proximaAvaliacao"));
        into.addProperty("fk_idTiposAvaliacaoFisica", Integer.parseInt(request.param("fk_idTiposAvaliacaoFisica")));
    }

    private JsonObject insert(StandInServer.Request request) {
        int id = 0;
        for (JsonElement e : evaluations()) id = Math.max(id, e.getAsJsonObject().get("idAvaliacaoFisica").getAsInt());
        JsonObject evaluation = new JsonObject();
        evaluation.addProperty("idAvaliacaoFisica", id + 1);
        evaluation.addProperty("numSocio", Integer.parseInt(request.param("numSocio")));
        evaluation.addProperty("dataRegisto", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        evaluation.addProperty("fk_numFuncionario", Integer.parseInt(request.numFuncionario));
        copyFields(request, evaluation);
        evaluations().add(evaluation);
        JsonObject reply = new JsonObject();
        reply.addProperty("successInsertPhysicalEvaluation", 1);
        reply.addProperty("idAvaliacaoFisica", id + 1);
        return reply;
    }

    private JsonObject find(String idAvaliacaoFisica) {
        for (JsonElement e : evaluations()) {
            if (e.getAsJsonObject().get("idAvaliacaoFisica").getAsString().equals(idAvaliacaoFisica)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject update(StandInServer.Request request) {
        JsonObject evaluation = find(request.param("idAvaliacaoFisica"));
        if (evaluation != null) copyFields(request, evaluation);
        JsonObject reply = new JsonObject();
        reply.addProperty("successUpdatePhysicalEvaluation", evaluation == null ? 0 : 1);
        return reply;
    }

    /** Deletes the evaluation and the measures taken at it. */
    private JsonObject delete(String idAvaliacaoFisica) {
        JsonObject evaluation = find(idAvaliacaoFisica);
        if (evaluation != null) {
            evaluations().remove(evaluation);
            JsonArray values = server.store.getAsJsonArray("physicalConditionValues");
            for (int i = values.size() - 1; i >= 0; i--) {
                if (values.get(i).getAsJsonObject().get("fk_idAvaliacaoFisica").getAsString().equals(idAvaliacaoFisica)) values.remove(i);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successDeletePhysicalEvaluation", evaluation == null ? "0" : "1");
        return reply;
    }

    /** Each measure with its value at each of the member's evaluations, oldest first. */
    private JsonObject evolution(String numSocio) {
        List<JsonObject> memberEvaluations = of(evaluations(), numSocio, false);
        JsonArray measures = new JsonArray();
        for (JsonElement m : server.store.getAsJsonArray("physicalConditionMeasures")) {
            JsonObject measure = m.getAsJsonObject();
            JsonArray valores = new JsonArray();
            for (JsonObject evaluation : memberEvaluations) {
                for (JsonElement v : server.store.getAsJsonArray("physicalConditionValues")) {
                    JsonObject value = v.getAsJsonObject();
                    if (value.get("fk_idAvaliacaoFisica").equals(evaluation.get("idAvaliacaoFisica"))
                            && value.get("fk_idMedida").equals(measure.get("idMedida"))) {
                        JsonObject valor = new JsonObject();
                        valor.add("dataRegisto", evaluation.get("dataRegisto"));
                        valor.add("valor", value.get("valor"));
                        valores.add(valor);
                    }
                }
            }
            if (valores.size() > 0) {
                JsonObject row = new JsonObject();
                row.add("descricao", measure.get("descricao"));
                row.add("unidade", measure.get("unidade"));
                row.add("valores", valores);
                measures.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetPhysicalConditionEvolution", 1);
        reply.add("getPhysicalConditionEvolution", measures);
        return reply;
    }

    /** The member's body images, oldest first. */
    private JsonObject bodyImages(String numSocio) {
        JsonArray list = new JsonArray();
        for (JsonObject image : of(server.store.getAsJsonArray("bodyImages"), numSocio, false)) list.add(image);
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetBodyImages", 1);
        reply.add("getBodyImages", list);
        return reply;
    }
}

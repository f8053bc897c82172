// Stand-in for apiInquiries.php of the gym's API: a member's questionnaires of one type and the
// member's anamnesis form.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ApiInquiries implements StandInServer.Api {

    private final StandInServer server;

    ApiInquiries(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getEvaluationInquiries": return inquiries(request.param("fk_numSocio"), request.param("fk_idTipoQuestionario"));
            case "deleteClientInquiry": return delete(request);
            case "getClientAnamnesis": return anamnesis(request.param("fk_numSocio"), request.param("sexo"));
            case "saveClientAnamnesis": return saveAnamnesis(request);
            default: return null;
        }
    }

    private static boolean is(JsonObject o, String field, String value) {
        return o.get(field).getAsString().equals(value);
    }

    /** The member's questionnaires of the type, newest first, with the evaluator's nickname. */
    private JsonObject inquiries(String numSocio, String tipo) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray("inquiries")) {
            JsonObject inquiry = e.getAsJsonObject();
            if (is(inquiry, "fk_numSocio", numSocio) && is(inquiry, "fk_idTipoQuestionario", tipo)) found.add(inquiry);
        }
        found.sort(Comparator.comparing((JsonObject o) -> o.get("dataRegisto").getAsString()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject inquiry : found) {
            JsonObject row = new JsonObject();
            row.add("idQuestionarios", inquiry.get("idQuestionarios"));
            row.add("dataRegisto", inquiry.get("dataRegisto"));
            row.add("numFuncionario", inquiry.get("numFuncionario"));
            row.addProperty("nickname", "");
            for (JsonElement emp : server.store.getAsJsonArray("employees")) {
                if (is(emp.getAsJsonObject(), "numFuncionario", inquiry.get("numFuncionario").getAsString())) {
                    row.add("nickname", emp.getAsJsonObject().get("nickname"));
                }
            }
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetEvaluationInquiries", 1);
        reply.add("getEvaluationInquiries", list);
        return reply;
    }

    private JsonObject delete(StandInServer.Request request) {
        JsonArray inquiries = server.store.getAsJsonArray("inquiries");
        int removed = 0;
        for (int i = inquiries.size() - 1; i >= 0; i--) {
            JsonObject inquiry = inquiries.get(i).getAsJsonObject();
            if (is(inquiry, "idQuestionarios", request.param("idQuestionarios"))
                    && is(inquiry, "fk_numSocio", request.param("fk_numSocio"))
                    && is(inquiry, "fk_idTipoQuestionario", request.param("fk_idTipoQuestionario"))) {
                inquiries.remove(i);
                removed++;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successDeleteClientInquiry", removed > 0 ? 1 : 0);
        if (removed == 0) reply.addProperty("message", "O questionário não existe.");
        return reply;
    }

    /** The questions that apply to the member's sex, each with the member's saved answer. */
    private JsonObject anamnesis(String numSocio, String sexo) {
        JsonArray list = new JsonArray();
        for (JsonElement q : server.store.getAsJsonArray("anamnesisQuestions")) {
            JsonObject question = q.getAsJsonObject();
            if (question.has("sexo") && !question.get("sexo").getAsString().equals(sexo)) continue;
            JsonObject row = new JsonObject();
            row.add("idPergunta", question.get("idPergunta"));
            row.add("pergunta", question.get("pergunta"));
            row.addProperty("resposta", "");
            for (JsonElement a : server.store.getAsJsonArray("anamnesisAnswers")) {
                JsonObject answer = a.getAsJsonObject();
                if (is(answer, "fk_numSocio", numSocio) && answer.get("fk_idPergunta").equals(question.get("idPergunta"))) {
                    row.add("resposta", answer.get("resposta"));
                }
            }
            list.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetClientAnamnesis", 1);
        reply.add("getClientAnamnesis", list);
        return reply;
    }

    /** Replaces the member's answers to the questions sent; an empty answer removes it. */
    private JsonObject saveAnamnesis(StandInServer.Request request) {
        String numSocio = request.param("fk_numSocio");
        JsonArray answers = server.store.getAsJsonArray("anamnesisAnswers");
        for (JsonElement r : request.body.getAsJsonArray("respostas")) {
            JsonObject resposta = r.getAsJsonObject();
            String idPergunta = resposta.get("idPergunta").getAsString();
            for (int i = answers.size() - 1; i >= 0; i--) {
                JsonObject answer = answers.get(i).getAsJsonObject();
                if (is(answer, "fk_numSocio", numSocio) && is(answer, "fk_idPergunta", idPergunta)) answers.remove(i);
            }
            if (!resposta.get("resposta").getAsString().isEmpty()) {
                JsonObject answer = new JsonObject();
                answer.addProperty("fk_numSocio", Integer.parseInt(numSocio));
                answer.addProperty("fk_idPergunta", Integer.parseInt(idPergunta));
                answer.add("resposta", resposta.get("resposta"));
                answers.add(answer);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successSaveClientAnamnesis", 1);
        return reply;
    }
}

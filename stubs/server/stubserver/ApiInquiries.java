// Stand-in for apiInquiries.php of the gym's API: a member's questionnaires of one type and the
// member's anamnesis form. Also the questionnaire page GenericWebView opens
// (inquiries/inquiryMobile.php), served from the store, whose form adds or changes a questionnaire.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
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
                server.store.getAsJsonArray("inquiryAnswers").remove(find("inquiryAnswers", "idQuestionarios", request.param("idQuestionarios")));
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

    /**
     * Page of a client's questionnaire: inquiries/inquiryMobile.php?numSocio=&fk_idTipoQuestionario=
     * &numFuncionario=[&idQuestionarios=&edit=]. The questions of the type, with the answers of
     * idQuestionarios filled in. Its form posts to the same address with guardar=1 and the token (the
     * WebView posts it without the header): with edit=1 it changes those answers, otherwise it adds
     * a new questionnaire for the client.
     */
    String inquiryPage(StandInServer.Request request) {
        JsonObject type = find("inquiryTypes", "idTipoQuestionario", request.param("fk_idTipoQuestionario"));
        if (type != null && request.param("guardar") != null) return save(request, type);
        JsonObject filled = find("inquiryAnswers", "idQuestionarios", request.param("idQuestionarios"));
        StringBuilder html = new StringBuilder("<html><body><h1>").append(type == null ? "" : type.get("descricao").getAsString())
                .append("</h1><p>Sócio n.º ").append(request.param("numSocio")).append("</p><form method=\"post\" action=\"\">")
                .append("<input type=\"hidden\" name=\"token\" value=\"").append(request.param("token")).append("\">");
        if (type != null) {
            JsonArray perguntas = type.getAsJsonArray("perguntas");
            for (int i = 0; i < perguntas.size(); i++) {
                String value = filled == null ? "" : filled.getAsJsonArray("respostas").get(i).getAsString();
                html.append("<label>").append(perguntas.get(i).getAsString()).append("<input name=\"q").append(i)
                        .append("\" value=\"").append(value).append("\"></label><br>");
            }
            html.append("<button name=\"guardar\" value=\"1\">Guardar</button>");
        }
        return html.append("</form></body></html>").toString();
    }

    private String save(StandInServer.Request request, JsonObject type) {
        String id = request.param("idQuestionarios");
        if (id == null || !"1".equals(request.param("edit"))) {
            int last = 0;
            for (String table : new String[]{"inquiries", "inquiryAnswers"}) {
                for (JsonElement e : server.store.getAsJsonArray(table)) last = Math.max(last, e.getAsJsonObject().get("idQuestionarios").getAsInt());
            }
            id = String.valueOf(last + 1);
            JsonObject inquiry = new JsonObject();
            inquiry.addProperty("idQuestionarios", last + 1);
            inquiry.addProperty("fk_numSocio", Integer.parseInt(request.param("numSocio")));
            inquiry.add("fk_idTipoQuestionario", type.get("idTipoQuestionario"));
            inquiry.addProperty("dataRegisto", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            inquiry.addProperty("numFuncionario", Integer.parseInt(request.numFuncionario));
            server.store.getAsJsonArray("inquiries").add(inquiry);
        }
        JsonObject answers = find("inquiryAnswers", "idQuestionarios", id);
        if (answers == null) {
            answers = new JsonObject();
            answers.addProperty("idQuestionarios", Integer.parseInt(id));
            answers.add("fk_idTipoQuestionario", type.get("idTipoQuestionario"));
            answers.addProperty("numSocio", Integer.parseInt(request.param("numSocio")));
            server.store.getAsJsonArray("inquiryAnswers").add(answers);
        }
        JsonArray respostas = new JsonArray();
        for (int i = 0; i < type.getAsJsonArray("perguntas").size(); i++) {
            respostas.add(request.param("q" + i) == null ? "" : request.param("q" + i));
        }
        answers.add("respostas", respostas);
        return "<html><body><p>Questionário n.º " + id + " guardado.</p></body></html>";
    }

    private JsonObject find(String table, String key, String value) {
        JsonArray rows = server.store.getAsJsonArray(table);
        if (rows == null || value == null) return null;
        for (JsonElement e : rows) {
            if (is(e.getAsJsonObject(), key, value)) return e.getAsJsonObject();
        }
        return null;
    }
}

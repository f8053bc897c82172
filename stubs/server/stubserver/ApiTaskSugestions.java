// Stand-in for apiTaskSugestions.php of the gym's API (not the real server): a PT's availability
// on a day, the clients' session suggestions inside an availability slot, and adding one.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class ApiTaskSugestions implements StandInServer.Api {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StandInServer server;

    ApiTaskSugestions(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getPtAvailability": return availability(request);
            case "getClientTaskSugestions": return sugestions(request);
            case "addClientTaskSugestion": return addSugestion(request);
            default: return null;
        }
    }

    private JsonArray list(String key) {
        return server.store.getAsJsonArray(key);
    }

    /** The suggestions of an employee in a gym and schedule type that start in [from, to). */
    private JsonArray sugestionsIn(String numFuncionario, int fk_idGinasio, String tiposHorario, String from, String to) {
        JsonArray found = new JsonArray();
        for (JsonElement e : list("taskSugestions")) {
            JsonObject s = e.getAsJsonObject();
            String start = s.get("data_tarefa").getAsString() + " " + s.get("hora_tarefa").getAsString();
            if (s.get("fk_numFuncionario").getAsString().equals(numFuncionario)
                    && s.get("fk_idGinasio").getAsInt() == fk_idGinasio
                    && s.get("tiposHorario").getAsString().equals(tiposHorario)
                    && start.compareTo(from) >= 0 && start.compareTo(to) < 0) {
                found.add(s);
            }
        }
        return found;
    }

    /** The employee's availability slots in a gym on a day, with the suggestions each holds. */
    private JsonObject availability(StandInServer.Request request) {
        String numFuncionario = request.numFuncionario;
        int fk_idGinasio = Integer.parseInt(request.param("fk_idGinasio"));
        String data = request.param("data");
        int diaSemana = LocalDate.parse(data).getDayOfWeek().getValue();
        JsonArray slots = new JsonArray();
        for (JsonElement e : list("ptAvailability")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.get("numFuncionario").getAsString().equals(numFuncionario)
                    || a.get("fk_idGinasio").getAsInt() != fk_idGinasio
                    || !a.getAsJsonArray("diasSemana").contains(new JsonPrimitive(diaSemana))) continue;
            JsonObject slot = new JsonObject();
            slot.addProperty("dataInicio", data + " " + a.get("horaInicio").getAsString());
            slot.addProperty("dataFim", data + " " + a.get("horaFim").getAsString());
            slot.add("tiposHorario", a.get("fk_idTipoHorario"));
            slot.add("TipoHorario", a.get("TipoHorario"));
            slot.addProperty("totalSugestoes", sugestionsIn(numFuncionario, fk_idGinasio, a.get("fk_idTipoHorario").getAsString(),
                    slot.get("dataInicio").getAsString(), slot.get("dataFim").getAsString()).size());
            slots.add(slot);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetPtAvailability", 1);
        reply.add("fk_idTipoTarefa", server.store.getAsJsonObject("ptTaskType").get("fk_idTipoTarefa"));
        reply.add("durations", list("ptDurations"));
        reply.add("getPtAvailability", slots);
        return reply;
    }

    /** The suggestions inside one slot: from dataInicio for duracao minutes. */
    private JsonObject sugestions(StandInServer.Request request) {
        LocalDateTime start = LocalDateTime.parse(request.param("dataInicio"), DATE_TIME);
        LocalDateTime end = start.plusMinutes(Integer.parseInt(request.param("duracao")));
        JsonArray found = new JsonArray();
        for (JsonElement e : sugestionsIn(request.numFuncionario, Integer.parseInt(request.param("fk_idGinasio")),
                request.param("tiposHorario"), DATE_TIME.format(start), DATE_TIME.format(end))) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("nome", clientName(item.get("fk_numSocio").getAsString()));
            found.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetClientTaskSugestions", 1);
        reply.add("getClientTaskSugestions", found);
        return reply;
    }

    private String clientName(String numSocio) {
        for (JsonElement e : list("clients")) {
            if (e.getAsJsonObject().get("numSocio").getAsString().equals(numSocio)) {
                return e.getAsJsonObject().get("nome").getAsString();
            }
        }
        return null;
    }

    private JsonObject addSugestion(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        JsonObject body = request.body;
        String numSocio = body.has("fk_numSocio") ? body.get("fk_numSocio").getAsString() : "";
        reply.addProperty("title", "Sugestão");
        if (clientName(numSocio) == null) {
            reply.addProperty("successAddClientTaskSugestion", 0);
            reply.addProperty("message", "O sócio " + numSocio + " não existe.");
            return reply;
        }
        int id = 1;
        for (JsonElement e : list("taskSugestions")) id = Math.max(id, e.getAsJsonObject().get("idSugestoes").getAsInt() + 1);
        JsonObject s = new JsonObject();
        s.addProperty("idSugestoes", id);
        s.add("fk_numFuncionario", body.get("fk_numFuncionario"));
        s.addProperty("fk_numSocio", numSocio);
        s.addProperty("fk_idGinasio", body.get("fk_idGinasio").getAsInt());
        s.add("fk_idTipoTarefa", body.get("fk_idTipoTarefa"));
        s.add("tiposHorario", body.get("tiposHorario"));
        s.add("data_tarefa", body.get("data_tarefa"));
        s.add("hora_tarefa", body.get("hora_tarefa"));
        s.add("duracao", body.get("duracao"));
        s.addProperty("obs", body.has("obs") ? body.get("obs").getAsString() : "");
        list("taskSugestions").add(s);
        reply.addProperty("successAddClientTaskSugestion", 1);
        reply.addProperty("message", "Sugestão registada.");
        return reply;
    }
}

// Stand-in for apiCalendarAndSchedule.php of the gym's API (not the real server): the online
// reservation types of a gym and the blocks of one type on a day, with their occupation; a task's
// reminder.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;

class ApiCalendarAndSchedule implements StandInServer.Api {

    private final StandInServer server;

    ApiCalendarAndSchedule(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getBlocksReservationTypes": return reservationTypes(Integer.parseInt(request.param("fk_idGinasio")));
            case "getBlocksByReservationType": return blocks(request);
            case "manageTaskReminder": return manageTaskReminder(request);
            default: return null;
        }
    }

    private JsonArray list(String key) {
        return server.store.getAsJsonArray(key);
    }

    private JsonObject type(int idTiposReserva, int fk_idGinasio) {
        for (JsonElement e : list("reservationTypes")) {
            JsonObject type = e.getAsJsonObject();
            if (type.get("idTiposReserva").getAsInt() == idTiposReserva
                    && type.getAsJsonArray("ginasios").contains(new JsonPrimitive(fk_idGinasio))) {
                return type;
            }
        }
        return null;
    }

    private String category(int idCategoriasReserva) {
        for (JsonElement e : list("reservationCategories")) {
            if (e.getAsJsonObject().get("idCategoriasReserva").getAsInt() == idCategoriasReserva) {
                return e.getAsJsonObject().get("descricao").getAsString();
            }
        }
        return "";
    }

    /** The reservation types offered in a gym. */
    private JsonObject reservationTypes(int fk_idGinasio) {
        JsonArray types = new JsonArray();
        for (JsonElement e : list("reservationTypes")) {
            JsonObject type = e.getAsJsonObject();
            if (type(type.get("idTiposReserva").getAsInt(), fk_idGinasio) == null) continue;
            JsonObject item = new JsonObject();
            item.add("idTiposReserva", type.get("idTiposReserva"));
            item.add("descricao", type.get("descricao"));
            item.add("percentagem", type.get("percentagem"));
            item.add("esconderLotacaoCinza", type.get("esconderLotacaoCinza"));
            item.add("fk_idCategoriasReserva", type.get("fk_idCategoriasReserva"));
            item.addProperty("categoria", category(type.get("fk_idCategoriasReserva").getAsInt()));
            types.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetBlocksReservationTypes", 1);
        reply.add("getBlocksReservationTypes", types);
        reply.addProperty("groupClassesMobileLabel", "Aulas de grupo");
        return reply;
    }

    /** The blocks of a type in a gym on a day (weekly schedule), each with its reservations count. */
    private JsonObject blocks(StandInServer.Request request) {
        int fk_idGinasio = Integer.parseInt(request.param("fk_idGinasio"));
        int idTiposReserva = Integer.parseInt(request.param("fk_idTiposReserva"));
        String data = request.param("data");
        JsonObject reply = new JsonObject();
        if (type(idTiposReserva, fk_idGinasio) == null) {
            reply.addProperty("successGetBlocksByReservationType", 0);
            reply.addProperty("title", "Reservas");
            reply.addProperty("message", "Este tipo de reserva não existe neste ginásio.");
            return reply;
        }
        int diaSemana = LocalDate.parse(data).getDayOfWeek().getValue();
        JsonArray blocks = new JsonArray();
        for (JsonElement e : list("reservationBlocks")) {
            JsonObject block = e.getAsJsonObject();
            if (block.get("fk_idTiposReserva").getAsInt() != idTiposReserva
                    || block.get("fk_idGinasio").getAsInt() != fk_idGinasio
                    || !block.getAsJsonArray("diasSemana").contains(new JsonPrimitive(diaSemana))) continue;
            String dataInicio = data + " " + block.get("horaInicio").getAsString();
            String dataFim = data + " " + block.get("horaFim").getAsString();
            int totalReservas = 0;
            for (JsonElement r : list("roomReservations")) {
                JsonObject reservation = r.getAsJsonObject();
                String start = reservation.get("data_reserva").getAsString();
                if (reservation.get("fk_idTiposReserva").getAsInt() == idTiposReserva
                        && reservation.get("fk_idGinasio").getAsInt() == fk_idGinasio
                        && start.compareTo(dataInicio) >= 0 && start.compareTo(dataFim) < 0) {
                    totalReservas++;
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("dataInicio", dataInicio);
            item.addProperty("dataFim", dataFim);
            item.add("lotacao", block.get("lotacao"));
            item.addProperty("totalReservas", totalReservas);
            blocks.add(item);
        }
        JsonArray options = new JsonArray();
        for (JsonElement e : list("reservationOptions")) {
            JsonObject option = e.getAsJsonObject();
            if (option.get("fk_idTiposReserva").getAsInt() != idTiposReserva) continue;
            JsonObject item = option.deepCopy();
            item.remove("fk_idTiposReserva");
            options.add(item);
        }
        reply.addProperty("successGetBlocksByReservationType", 1);
        reply.add("getBlocksByReservationType", blocks);
        reply.add("opcoesReserva", options);
        return reply;
    }

    /**
     * A task's reminder, kept on the task (idLembretesTarefas, dataLembrete): type 1 adds one to a
     * task without, 2 moves it to dataLembrete and 3 deletes it; 2 and 3 name it by idLembretesTarefas.
     */
    private JsonObject manageTaskReminder(StandInServer.Request request) {
        JsonObject data = request.body.getAsJsonObject("reminderData");
        int type = request.body.get("type").getAsInt();
        JsonObject task = null;
        for (JsonElement e : list("tasks")) {
            if (e.getAsJsonObject().get("idTarefas").getAsInt() == data.get("fk_idTarefas").getAsInt()) task = e.getAsJsonObject();
        }
        int current = task == null || !task.has("idLembretesTarefas") ? 0 : task.get("idLembretesTarefas").getAsInt();
        JsonObject reply = new JsonObject();
        if (task == null || (type == 1 ? current != 0 : !data.has("idLembretesTarefas") || data.get("idLembretesTarefas").getAsInt() != current)) {
            reply.addProperty("successManageTaskReminder", 0);
            reply.addProperty("message", type == 1 ? "A tarefa já tem um lembrete." : "O lembrete já não existe.");
            return reply;
        }
        if (type == 3) {
            task.addProperty("idLembretesTarefas", 0);
            task.addProperty("dataLembrete", "");
            reply.addProperty("message", "Lembrete apagado.");
        } else {
            if (type == 1) {
                int id = 0;
                for (JsonElement e : list("tasks")) {
                    if (e.getAsJsonObject().has("idLembretesTarefas")) id = Math.max(id, e.getAsJsonObject().get("idLembretesTarefas").getAsInt());
                }
                task.addProperty("idLembretesTarefas", id + 1);
            }
            task.addProperty("dataLembrete", data.get("dataLembrete").getAsString());
            reply.addProperty("message", "Lembrete para " + data.get("dataLembrete").getAsString() + ".");
        }
        reply.addProperty("successManageTaskReminder", 1);
        return reply;
    }
}

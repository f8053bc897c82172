// Stand-in for apiCalendarAndSchedule.php of the gym's API (not the real server): the online
// reservation types of a gym and the blocks of one type on a day, with their occupation; one
// block's bookings and entries, adding, confirming and deleting a booking; the calendar's week (tasks, staff schedule entries and blocked periods) and the saving of schedule
// entries and blocks; a task's reminder. Seeded entries give a week day and hours and are placed
// in the current week.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
            case "getCalendarAndSchedules": return calendar(request);
            case "saveHorarioFuncionario": return saveSchedules(request);
            case "updateScheduleRestrictions": return updateRestrictions(request);
            case "manageTaskReminder": return manageTaskReminder(request);
            case "getRoomBlockDetails": return roomBlockDetails(request.body);
            case "addGenericReservation": return addGenericReservation(request.body);
            case "updateConfirmationStatusOfReservation": return updateConfirmationStatus(request.body);
            case "deleteRoomReservation": return deleteRoomReservation(request.body);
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

    /** Seeded entries give a week day (1 Monday … 7) and hours: they are placed in the current week. */
    private JsonArray placed(String key) {
        JsonArray rows = list(key);
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            if (!row.has("dia")) continue;
            String day = monday.plusDays(row.remove("dia").getAsInt() - 1).toString();
            row.addProperty("start", day + " " + row.remove("horaInicio").getAsString() + ":00");
            row.addProperty("end", day + " " + row.remove("horaFim").getAsString() + ":00");
        }
        return rows;
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonElement e : list(table)) {
            JsonObject row = e.getAsJsonObject();
            if (row.has(key) && row.get(key).getAsString().equals(value)) return row;
        }
        return null;
    }

    private static String text(JsonObject row, String key) {
        return row == null || !row.has(key) || row.get(key).isJsonNull() || row.get(key).getAsString().isEmpty() ? "null" : row.get(key).getAsString();
    }

    private JsonObject scheduleType(String id) {
        for (JsonElement e : server.store.getAsJsonObject("calendarFilters").getAsJsonArray("relacaoFiltrosTipoHorario")) {
            if (e.getAsJsonObject().get("idREF_TipoHorario").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static final Map<Integer, String> TASK_STATUS = new LinkedHashMap<>();
    static {
        TASK_STATUS.put(1, "pendente");
        TASK_STATUS.put(2, "confirmada");
        TASK_STATUS.put(5, "concluída");
        TASK_STATUS.put(6, "cancelada fora de prazo");
        TASK_STATUS.put(7, "cancelada");
    }

    /** "yyyy-MM-dd HH:mm" as the app sends it, stored with seconds. */
    private static String seconds(String dateTime) {
        return dateTime.length() == 16 ? dateTime + ":00" : dateTime;
    }

    /**
     * The week of the calendar: the tasks, schedule entries and blocks of the gyms asked for
     * between dataInicio and dataFim, the employees with tasks, and the stored filter asked for.
     */
    private JsonObject calendar(StandInServer.Request request) {
        String from = request.param("dataInicio");
        String to = request.param("dataFim") + " 23:59:59";
        List<String> gyms = Arrays.asList(request.param("fk_idGinasio").split(","));
        List<String> statuses = request.param("statusTarefas") == null ? null : Arrays.asList(request.param("statusTarefas").split(","));
        JsonObject reply = new JsonObject();
        JsonArray tasks = new JsonArray();
        Map<String, JsonObject> withTasks = new LinkedHashMap<>();
        for (JsonElement e : list("tasks")) {
            JsonObject task = e.getAsJsonObject();
            String day = task.get("data_tarefa").getAsString();
            if (day.compareTo(from) < 0 || day.compareTo(to) > 0 || !gyms.contains(task.get("fk_idGinasio").getAsString())) continue;
            if (statuses != null && !statuses.contains(task.get("fk_idStatusGlobalTarefas").getAsString())) continue;
            tasks.add(taskRow(task));
            JsonObject employee = find("employees", "numFuncionario", task.get("numFuncionarioResponsavel").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("numFuncionario", employee.get("numFuncionario").getAsInt());
            item.add("nickname", employee.get("nickname"));
            withTasks.put(employee.get("numFuncionario").getAsString(), item);
        }
        JsonArray employees = new JsonArray();
        withTasks.values().forEach(employees::add);
        JsonArray schedules = new JsonArray();
        for (JsonElement e : placed("staffSchedules")) {
            JsonObject entry = e.getAsJsonObject();
            if (!inRange(entry, from, to, gyms)) continue;
            JsonObject type = scheduleType(entry.get("fk_idTipoHorario").getAsString());
            JsonObject employee = find("employees", "numFuncionario", entry.get("numFuncionario").getAsString());
            JsonObject item = new JsonObject();
            item.add("id", entry.get("id"));
            item.add("start", entry.get("start"));
            item.add("end", entry.get("end"));
            item.addProperty("title", type.get("descricao").getAsString() + " - " + employee.get("nickname").getAsString());
            item.add("color", type.get("color"));
            item.addProperty("fk_idTipoHorario", entry.get("fk_idTipoHorario").getAsString());
            item.add("TipoHorario", type.get("descricao"));
            item.add("nickname", employee.get("nickname"));
            item.add("titulo", entry.get("titulo"));
            item.add("cargoResponsavel", employee.get("descricao"));
            item.add("numFuncionario", entry.get("numFuncionario"));
            item.add("observacoes", entry.get("observacoes"));
            item.addProperty("showCustomStatus", entry.has("showCustomStatus") ? entry.get("showCustomStatus").getAsInt() : 0);
            schedules.add(item);
        }
        for (JsonElement e : placed("scheduleBlocks")) {
            JsonObject block = e.getAsJsonObject();
            if (!inRange(block, from, to, gyms)) continue;
            JsonObject item = block.deepCopy();
            item.remove("fk_idGinasio");
            item.add("title", block.get("titulo"));
            item.addProperty("color", "rgb(231, 76, 60)");
            item.addProperty("fk_idTipoHorario", "1000000");
            schedules.add(item);
        }
        if (request.param("idFiltros") != null) {
            for (JsonElement f : ApiUsers.storedFiltersOf(server.store, request.numFuncionario)) {
                if (f.getAsJsonObject().get("idFiltros").getAsString().equals(request.param("idFiltros"))) {
                    reply.add("filterDetails", f.getAsJsonObject().get("filterDetails"));
                }
            }
        }
        reply.addProperty("successGetCalendarAndSchedules", 1);
        reply.add("getEmployeesWithTasks", employees);
        reply.add("getCalendarTasks", tasks);
        reply.add("getHorarioFuncionarioByGinasio", schedules);
        return reply;
    }

    private static boolean inRange(JsonObject entry, String from, String to, List<String> gyms) {
        String start = entry.get("start").getAsString();
        return start.compareTo(from) >= 0 && start.compareTo(to) <= 0 && gyms.contains(entry.get("fk_idGinasio").getAsString());
    }

    /** A task as the calendar reads it: joined with its type, client and responsible employee. */
    private JsonObject taskRow(JsonObject task) {
        JsonObject type = find("taskTypes", "idTipoTarefa", task.get("fk_idTipoTarefa").getAsString());
        JsonObject client = find("clients", "numSocio", task.get("fk_numSocio").getAsString());
        JsonObject employee = find("employees", "numFuncionario", task.get("numFuncionarioResponsavel").getAsString());
        int global = task.get("fk_idStatusGlobalTarefas").getAsInt();
        int status = task.get("fk_idStatusTarefa").getAsInt();
        String manager = "";
        if (client != null && client.has("managers") && client.getAsJsonArray("managers").size() > 0) {
            JsonObject m = find("employees", "numFuncionario", client.getAsJsonArray("managers").get(0).getAsJsonObject().get("numFuncionario").getAsString());
            manager = m == null ? "" : m.get("nickname").getAsString();
        }
        JsonObject row = new JsonObject();
        row.addProperty("data_conclusao", global == 2 ? (task.has("data_conclusao") ? task.get("data_conclusao").getAsString() : task.get("data_tarefa").getAsString()) : "null");
        row.addProperty("fk_idFuncionarioFinalizou", global == 3 ? task.get("numFuncionarioResponsavel").getAsString() : "null");
        row.addProperty("fk_idStatusTarefa", status);
        row.add("data_tarefa", task.get("data_tarefa"));
        row.addProperty("hora_tarefa", text(task, "hora_tarefa"));
        row.addProperty("dataFimTarefa", text(task, "dataFimTarefa"));
        row.add("idTarefas", task.get("idTarefas"));
        row.addProperty("type", "0");
        row.addProperty("nome", client == null ? " - " : client.get("nome").getAsString());
        row.addProperty("color", "rgb(52, 152, 219)");
        row.add("idTipoTarefa", task.get("fk_idTipoTarefa"));
        row.add("tipoTarefa", type.get("descricao"));
        row.add("fk_numSocio", task.get("fk_numSocio"));
        row.addProperty("gestorCliente", manager);
        row.addProperty("statusTarefa", TASK_STATUS.getOrDefault(status, "pendente"));
        row.addProperty("corStatusTarefa", status >= 6 ? "rgb(192, 57, 43)" : "rgb(39, 174, 96)");
        row.add("Responsavel", employee.get("nickname"));
        row.addProperty("idStatusConfirmacao", task.has("idStatusConfirmacao") ? task.get("idStatusConfirmacao").getAsInt() : 1);
        row.addProperty("corStatusConfirmacao", "rgb(127, 140, 141)");
        row.add("observacoes", task.get("observacoes"));
        row.add("showDateTime", type.get("showDateTime"));
        row.add("NumFuncionario", task.get("numFuncionarioResponsavel"));
        row.add("cargoResponsavel", employee.get("descricao"));
        for (String key : new String[]{"temCodigo", "temPt", "temDataHora", "finalizarMobile", "isPT"}) row.addProperty(key, "0");
        row.addProperty("codigo", "");
        row.addProperty("numeroTelemovel", client == null ? "" : client.get("numeroTelemovel").getAsString());
        row.addProperty("email", client == null ? "" : client.get("email").getAsString());
        row.addProperty("hasApp", client == null ? "0" : client.get("hasApp").getAsString());
        row.addProperty("profiles", "1");
        row.addProperty("idStatusClientes", client != null && "Ativo".equals(client.get("status").getAsString()) ? 1 : 2);
        row.addProperty("dataInscricao", text(client, "dataIncricao"));
        row.addProperty("dataUltimaEntrada", "null");
        row.addProperty("dataDeNascimento", text(client, "dataDeNascimento"));
        row.add("archived", task.get("archived"));
        row.add("fk_idGinasio", task.get("fk_idGinasio"));
        row.addProperty("dataUltimaAlteracao", task.get("data_tarefa").getAsString());
        return row;
    }

    private static JsonObject answer(String flag, int success, String title, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(flag, success);
        reply.addProperty("title", title);
        reply.addProperty("message", message);
        return reply;
    }

    /**
     * Adds ("added"), updates ("updated") or removes ("removed") staff schedule entries. An entry
     * needs a schedule type that can be scheduled (not 3), a start before its end, and must not
     * overlap another entry of the same employee.
     */
    private JsonObject saveSchedules(StandInServer.Request request) {
        String flag = "successSaveHorarioFuncionario";
        JsonArray entries = list("staffSchedules");
        placed("staffSchedules");
        String done = "removido";
        for (JsonElement e : request.items) {
            JsonObject item = e.getAsJsonObject();
            String status = item.get("status").getAsString();
            JsonObject entry = item.has("id") ? find("staffSchedules", "id", item.get("id").getAsString()) : null;
            if ("removed".equals(status)) {
                if (entry == null) return answer(flag, 0, "Horário", "Esta entrada já não existe.");
                entries.remove(entry);
                continue;
            }
            done = "guardado";
            JsonObject type = scheduleType(item.get("fk_idTipoHorario").getAsString());
            String start = seconds(item.get("start").getAsString());
            String end = seconds(item.get("end").getAsString());
            if (type == null || type.get("idREF_TipoHorario").getAsInt() == 3) return answer(flag, 0, "Horário", "Este tipo de horário não pode ser marcado.");
            if (start.compareTo(end) >= 0) return answer(flag, 0, "Horário", "O início tem de ser antes do fim.");
            String employee = item.get("numFuncionario").getAsString();
            for (JsonElement o : entries) {
                JsonObject other = o.getAsJsonObject();
                if (other != entry && other.get("numFuncionario").getAsString().equals(employee)
                        && other.get("start").getAsString().compareTo(end) < 0 && start.compareTo(other.get("end").getAsString()) < 0) {
                    return answer(flag, 0, "Horário", "Já existe um horário neste período.");
                }
            }
            if ("added".equals(status)) {
                int id = 0;
                for (JsonElement o : entries) id = Math.max(id, o.getAsJsonObject().get("id").getAsInt());
                entry = new JsonObject();
                entry.addProperty("id", id + 1);
                entry.addProperty("fk_idGinasio", item.get("fk_idGinasio").getAsInt());
                entries.add(entry);
            } else if (entry == null) {
                return answer(flag, 0, "Horário", "Esta entrada já não existe.");
            }
            entry.addProperty("numFuncionario", employee);
            entry.addProperty("fk_idTipoHorario", type.get("idREF_TipoHorario").getAsInt());
            entry.add("titulo", item.get("titulo"));
            entry.add("observacoes", item.get("observacoes"));
            entry.addProperty("start", start);
            entry.addProperty("end", end);
        }
        return answer(flag, 1, "Horário", "O horário foi " + done + ".");
    }

    /**
     * Blocked periods: status 1 adds one, 2 edits it (times and texts, and the lists its codigos
     * name: 1 employees, 2 task types, 3 schedule types), 3 removes it.
     */
    private JsonObject updateRestrictions(StandInServer.Request request) {
        String flag = "successUpdateScheduleRestrictions";
        JsonArray blocks = placed("scheduleBlocks");
        String done = "removido";
        for (JsonElement e : request.body.getAsJsonArray("restrictions")) {
            JsonObject item = e.getAsJsonObject();
            int status = item.get("status").getAsInt();
            JsonObject block = item.has("id") ? find("scheduleBlocks", "id", item.get("id").getAsString()) : null;
            if (status != 1 && block == null) return answer(flag, 0, "Bloqueio", "Este bloqueio já não existe.");
            if (status == 3) {
                blocks.remove(block);
                continue;
            }
            done = "guardado";
            String start = seconds(item.get("start").getAsString());
            String end = seconds(item.get("end").getAsString());
            if (start.compareTo(end) >= 0) return answer(flag, 0, "Bloqueio", "O início tem de ser antes do fim.");
            if (status == 1) {
                int id = 0;
                for (JsonElement o : blocks) id = Math.max(id, o.getAsJsonObject().get("id").getAsInt());
                block = new JsonObject();
                block.addProperty("id", id + 1);
                block.addProperty("fk_idGinasio", item.get("fk_idGinasio").getAsInt());
                blocks.add(block);
            }
            block.addProperty("start", start);
            block.addProperty("end", end);
            block.add("titulo", item.get("titulo"));
            block.add("observacoes", item.get("observacoes"));
            JsonArray codes = item.getAsJsonArray("codigos");
            String[] lists = {"employees", "taskTypes", "scheduleTypes"};
            for (int i = 0; i < lists.length; i++) {
                if (!codes.contains(new JsonPrimitive(String.valueOf(i + 1)))) continue;
                JsonArray ids = new JsonArray();
                for (JsonElement id : item.getAsJsonArray(lists[i])) ids.add(id.getAsInt());
                block.add(lists[i], ids);
            }
        }
        return answer(flag, 1, "Bloqueio", "O bloqueio foi " + done + ".");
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


    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** Bookings start on the half hours of a block. */
    private static final int SLOT_MINUTES = 30;
    /** The member number the app sends for a guest. */
    private static final int GUEST = 1000000;

    static JsonObject refusal(String key, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(key, 0);
        reply.addProperty("title", "Reservas");
        reply.addProperty("message", message);
        return reply;
    }

    /** "yyyy-MM-dd HH:mm" as the app sends a start, or with seconds. */
    private static LocalDateTime dateTime(String text) {
        return LocalDateTime.parse(text.length() == 16 ? text + ":00" : text, DATE_TIME);
    }

    /** The booking list of a reservation mode: 1 pre-reservations, otherwise reservations. */
    private static String bookings(int modoReserva) {
        return modoReserva == 1 ? "roomPreReservations" : "roomReservations";
    }

    private static String idKey(int modoReserva) {
        return modoReserva == 1 ? "idPreReservasTipoHorario" : "idReservasTipoHorario";
    }

    /** The rows of a list of a type and gym that start in [from, to). */
    private JsonArray within(String key, String timeField, int idTiposReserva, int fk_idGinasio, String from, String to) {
        JsonArray found = new JsonArray();
        for (JsonElement e : list(key)) {
            JsonObject row = e.getAsJsonObject();
            String at = row.get(timeField).getAsString();
            if (row.get("fk_idTiposReserva").getAsInt() == idTiposReserva && row.get("fk_idGinasio").getAsInt() == fk_idGinasio
                    && at.compareTo(from) >= 0 && at.compareTo(to) < 0) found.add(row);
        }
        return found;
    }

    /** The weekly block of a type and gym that holds a start time, or null. */
    private JsonObject blockAt(int idTiposReserva, int fk_idGinasio, LocalDateTime at) {
        String time = TIME.format(at);
        for (JsonElement e : list("reservationBlocks")) {
            JsonObject block = e.getAsJsonObject();
            if (block.get("fk_idTiposReserva").getAsInt() == idTiposReserva && block.get("fk_idGinasio").getAsInt() == fk_idGinasio
                    && block.getAsJsonArray("diasSemana").contains(new JsonPrimitive(at.getDayOfWeek().getValue()))
                    && time.compareTo(block.get("horaInicio").getAsString()) >= 0 && time.compareTo(block.get("horaFim").getAsString()) < 0) {
                return block;
            }
        }
        return null;
    }

    /** A booking or entry as the block details list it, with the member's contacts and entry. */
    private JsonObject detailsRow(JsonObject booking, int idPre, int idRes, JsonArray entries) {
        int numSocio = booking.get("fk_numSocio").getAsInt();
        JsonObject client = find("clients", "numSocio", String.valueOf(numSocio));
        JsonObject row = new JsonObject();
        row.addProperty("idPreReservasTipoHorario", idPre);
        row.addProperty("idReservasTipoHorario", idRes);
        row.add("data_registo", booking.get("data_registo"));
        row.add("data_reserva", booking.get("data_reserva"));
        row.add("dataFimReserva", booking.get("dataFimReserva"));
        row.addProperty("fk_numSocio", numSocio);
        if (client == null) {
            row.addProperty("nome", booking.has("nomeSocioConvidado") ? booking.get("nomeSocioConvidado").getAsString() : "Convidado");
            row.addProperty("email", "");
            row.addProperty("numeroTelemovel", "");
            row.addProperty("hasApp", "0");
            row.addProperty("dataBloqueioPreReservasMobile", "null");
        } else {
            row.add("nome", client.get("nome"));
            row.add("email", client.get("email"));
            row.add("numeroTelemovel", client.get("numeroTelemovel"));
            row.add("hasApp", client.get("hasApp"));
            row.addProperty("dataBloqueioPreReservasMobile", client.has("dataBloqueioPreReservasMobile")
                    ? client.get("dataBloqueioPreReservasMobile").getAsString() : "null");
        }
        row.addProperty("observacoes", booking.has("observacoes") ? booking.get("observacoes").getAsString() : "");
        if (booking.has("fk_numFuncionarioAtribuidor")) {
            JsonObject employee = find("employees", "numFuncionario", booking.get("fk_numFuncionarioAtribuidor").getAsString());
            if (employee != null) row.add("funcionarioAtribuidor", employee.get("nome"));
        }
        row.addProperty("hasEntry", 0);
        row.add("entryDate", JsonNull.INSTANCE);
        for (JsonElement e : entries) {
            if (e.getAsJsonObject().get("fk_numSocio").getAsInt() == numSocio) {
                row.addProperty("hasEntry", 1);
                row.add("entryDate", e.getAsJsonObject().get("dataEntrada"));
            }
        }
        row.addProperty("confirmadoPorProf", booking.has("confirmadoPorProf") ? booking.get("confirmadoPorProf").getAsString() : "0");
        return row;
    }

    /** One block's pre-reservations, reservations and entries without a booking, and its start slots. */
    private JsonObject roomBlockDetails(JsonObject body) {
        int idTiposReserva = body.get("fk_idTiposReserva").getAsInt();
        int fk_idGinasio = body.get("fk_idGinasio").getAsInt();
        String dataInicio = body.get("dataInicio").getAsString();
        String dataFim = body.get("dataFim").getAsString();
        if (type(idTiposReserva, fk_idGinasio) == null) {
            return refusal("successGetRoomBlockDetails", "Este tipo de reserva não existe neste ginásio.");
        }
        JsonArray entries = within("roomEntries", "dataEntrada", idTiposReserva, fk_idGinasio, dataInicio, dataFim);
        JsonArray rows = new JsonArray();
        Set<Integer> booked = new HashSet<>();
        for (int modo = 1; modo <= 2; modo++) {
            for (JsonElement e : within(bookings(modo), "data_reserva", idTiposReserva, fk_idGinasio, dataInicio, dataFim)) {
                JsonObject booking = e.getAsJsonObject();
                int id = booking.get(idKey(modo)).getAsInt();
                rows.add(detailsRow(booking, modo == 1 ? id : 0, modo == 1 ? 0 : id, entries));
                booked.add(booking.get("fk_numSocio").getAsInt());
            }
        }
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            if (booked.contains(entry.get("fk_numSocio").getAsInt())) continue;
            JsonObject asBooking = entry.deepCopy();
            asBooking.add("data_registo", entry.get("dataEntrada"));
            asBooking.add("data_reserva", entry.get("dataEntrada"));
            asBooking.addProperty("dataFimReserva", dataFim);
            rows.add(detailsRow(asBooking, 0, 0, entries));
        }
        JsonArray slots = new JsonArray();
        for (LocalDateTime t = dateTime(dataInicio); t.isBefore(dateTime(dataFim)); t = t.plusMinutes(SLOT_MINUTES)) {
            JsonObject slot = new JsonObject();
            slot.addProperty("start", DATE_TIME.format(t));
            slots.add(slot);
        }
        JsonObject details = new JsonObject();
        details.addProperty("modoPreReserva", list("roomPreReservationTypes").contains(new JsonPrimitive(idTiposReserva)) ? 1 : 0);
        details.add("reservations", rows);
        details.add("blockDetails", slots);
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetRoomBlockDetails", "1");
        reply.add("getRoomBlockDetails", details);
        return reply;
    }

    /** Checks a booking and stores it: the refusal's message, or null once it is stored. */
    String book(JsonObject values) {
        int idTiposReserva = values.get("fk_idTiposReserva").getAsInt();
        int fk_idGinasio = values.get("fk_idGinasio").getAsInt();
        int numSocio = values.get("fk_numSocio").getAsInt();
        int modo = values.has("modoReserva") ? values.get("modoReserva").getAsInt() : 2;
        LocalDateTime start = dateTime(values.get("data_reserva").getAsString());
        if (numSocio != GUEST && find("clients", "numSocio", String.valueOf(numSocio)) == null) {
            return "O sócio " + numSocio + " não existe.";
        }
        JsonObject option = find("reservationOptions", "idOpcoesReserva", values.get("fk_idOpcoesReserva").getAsString());
        if (option == null || option.get("fk_idTiposReserva").getAsInt() != idTiposReserva) {
            return "Esta duração não existe para este tipo de reserva.";
        }
        JsonObject block = blockAt(idTiposReserva, fk_idGinasio, start);
        if (block == null) return "Não há nenhum bloco deste tipo de reserva a essa hora.";
        String day = start.toLocalDate().toString();
        JsonArray inBlock = within(bookings(modo), "data_reserva", idTiposReserva, fk_idGinasio,
                day + " " + block.get("horaInicio").getAsString(), day + " " + block.get("horaFim").getAsString());
        if (inBlock.size() >= block.get("lotacao").getAsInt()) return "O bloco está lotado.";
        for (JsonElement e : inBlock) {
            if (numSocio != GUEST && e.getAsJsonObject().get("fk_numSocio").getAsInt() == numSocio
                    && e.getAsJsonObject().get("data_reserva").getAsString().equals(DATE_TIME.format(start))) {
                return "O sócio " + numSocio + " já tem uma reserva a essa hora.";
            }
        }
        int id = 1;
        for (JsonElement e : list(bookings(modo))) id = Math.max(id, e.getAsJsonObject().get(idKey(modo)).getAsInt() + 1);
        JsonObject booking = new JsonObject();
        booking.addProperty(idKey(modo), id);
        booking.addProperty("fk_idTiposReserva", idTiposReserva);
        booking.addProperty("fk_idGinasio", fk_idGinasio);
        booking.addProperty("fk_numSocio", numSocio);
        booking.addProperty("data_registo", DATE_TIME.format(LocalDateTime.now().withNano(0)));
        booking.addProperty("data_reserva", DATE_TIME.format(start));
        booking.addProperty("dataFimReserva", DATE_TIME.format(dateTime(values.get("dataFimReserva").getAsString())));
        booking.addProperty("fk_idOpcoesReserva", option.get("idOpcoesReserva").getAsInt());
        booking.addProperty("observacoes", values.has("observacoes") ? values.get("observacoes").getAsString() : "");
        if (values.has("nomeSocioConvidado")) booking.add("nomeSocioConvidado", values.get("nomeSocioConvidado"));
        booking.add("fk_numFuncionarioAtribuidor", values.get("fk_numFuncionarioAtribuidor"));
        booking.addProperty("confirmadoPorProf", 0);
        list(bookings(modo)).add(booking);
        return null;
    }

    private JsonObject addGenericReservation(JsonObject body) {
        String refused = book(body);
        if (refused != null) return refusal("successAddGenericReservation", refused);
        JsonObject reply = new JsonObject();
        reply.addProperty("successAddGenericReservation", 1);
        reply.addProperty("title", "Reservas");
        reply.addProperty("message", "Reserva registada.");
        return reply;
    }

    /** The places left in the block of a booking's start, or -1 when no block holds it. */
    int freePlaces(JsonObject values) {
        LocalDateTime start = dateTime(values.get("data_reserva").getAsString());
        int modo = values.has("modoReserva") ? values.get("modoReserva").getAsInt() : 2;
        int idTiposReserva = values.get("fk_idTiposReserva").getAsInt();
        int fk_idGinasio = values.get("fk_idGinasio").getAsInt();
        JsonObject block = blockAt(idTiposReserva, fk_idGinasio, start);
        if (block == null) return -1;
        String day = start.toLocalDate().toString();
        return block.get("lotacao").getAsInt() - within(bookings(modo), "data_reserva", idTiposReserva, fk_idGinasio,
                day + " " + block.get("horaInicio").getAsString(), day + " " + block.get("horaFim").getAsString()).size();
    }

    /** A reservation's presence. */
    private JsonObject updateConfirmationStatus(JsonObject body) {
        JsonObject booking = find("roomReservations", "idReservasTipoHorario", body.get("idReservasTipoHorario").getAsString());
        if (booking == null) return refusal("successUpdateConfirmationStatusOfReservation", "Esta reserva já não existe.");
        booking.addProperty("confirmadoPorProf", body.get("confirmadoPorProf").getAsInt());
        JsonObject reply = new JsonObject();
        reply.addProperty("successUpdateConfirmationStatusOfReservation", 1);
        return reply;
    }

    /** Deletes a reservation (modoReserva 2) or a pre-reservation (1). */
    private JsonObject deleteRoomReservation(JsonObject body) {
        int modo = body.get("modoReserva").getAsInt();
        JsonObject booking = find(bookings(modo), idKey(modo), body.getAsJsonObject("reservationData").get("id").getAsString());
        if (booking == null) return refusal("successDeleteRoomReservation", "Esta reserva já não existe.");
        list(bookings(modo)).remove(booking);
        JsonObject reply = new JsonObject();
        reply.addProperty("successDeleteRoomReservation", 1);
        return reply;
    }
}

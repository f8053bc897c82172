// Stand-in for apiGroupClassesCalendar.php of the gym's API (not the real server): the people of
// one class session, and one week's occurrence of a class with what its editor changes (its data,
// the profiles that may book it, its live links), kept in the store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class ApiGroupClassesCalendar implements StandInServer.Api {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] CAPACITIES = {"lotacaoPreReservas", "lotacaoTotal", "lotacaoTotalOnline", "lotacaoObjetivo"};

    private final StandInServer server;

    ApiGroupClassesCalendar(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getWeeklyGroupClassReservations": return people(Integer.parseInt(request.param("id_funcionariosAtividadesGrupo")), request.param("dataAula"));
            case "getGroupClassesWeeklyCalendar": return weekOfClass(request);
            case "updateWeekGroupClass": return updateWeeks(request);
            case "manageGroupClassProfiles": return profiles(request.body);
            case "updateGroupClassLiveStreams": return liveStreams(request);
            default: return null;
        }
    }

    private static JsonObject reply(String successKey, boolean success, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(successKey, success ? "1" : "0");
        reply.addProperty("title", "Aulas de grupo");
        reply.addProperty("message", message);
        return reply;
    }

    /** The session's reservations (normal and live), pre-reservations and waiting list, with each member's contacts. */
    private JsonObject people(int idClass, String dia) {
        JsonObject groupClass = ApiGroupClasses.find(server.store, "groupClasses", "id_funcionariosAtividadesGrupo", String.valueOf(idClass));
        JsonArray reservations = new JsonArray(), preReservations = new JsonArray(), waitingList = new JsonArray();
        for (JsonObject booking : ApiGroupClasses.bookings(server.store, idClass, dia)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", booking.get("id").getAsString());
            row.add("data_registo", booking.get("data_registo"));
            row.add("fk_numSocio", booking.get("fk_numSocio"));
            JsonObject client = ApiGroupClasses.find(server.store, "clients", "numSocio", booking.get("fk_numSocio").getAsString());
            row.addProperty("nome", client != null ? client.get("nome").getAsString() : booking.has("nomeSocioConvidado") ? booking.get("nomeSocioConvidado").getAsString() : "Convidado");
            row.addProperty("email", client != null ? client.get("email").getAsString() : "");
            row.addProperty("numeroTelemovel", client != null ? client.get("numeroTelemovel").getAsString() : "");
            row.addProperty("hasApp", client != null ? client.get("hasApp").getAsString() : "0");
            row.addProperty("dataBloqueioPreReservasMobile", client != null && client.has("dataBloqueioPreReservasMobile") ? client.get("dataBloqueioPreReservasMobile").getAsString() : "null");
            row.add("confirmadPorProf", booking.get("confirmadPorProf"));
            row.addProperty("hasEntry", booking.has("entryDate") ? 1 : 0);
            row.addProperty("entryDate", booking.has("entryDate") ? booking.get("entryDate").getAsString() : "null");
            for (String optional : new String[]{"origem", "funcionarioAtribuidor", "observacoes"}) {
                if (booking.has(optional)) row.add(optional, booking.get(optional));
            }
            switch (booking.get("tipo").getAsString()) {
                case "reserva": row.add("modoReserva", booking.get("modoReserva")); reservations.add(row); break;
                case "preReserva": preReservations.add(row); break;
                default: waitingList.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        if (groupClass == null) {
            reply.addProperty("successGetWeeklyGroupClassReservations", "0");
            return reply;
        }
        JsonObject week = week(server.store, idClass, dia);
        reply.addProperty("successGetWeeklyGroupClassReservations", "1");
        reply.addProperty("modoPreReserva", 1);
        reply.addProperty("showOnlineReservationsButton", (week != null ? week : groupClass).get("lotacaoTotalOnline").getAsInt() > 0 ? 1 : 0);
        reply.add("getGroupClassReservations", reservations);
        reply.add("getGroupClassPreReservations", preReservations);
        reply.add("getGroupClassWaitingList", waitingList);
        return reply;
    }

    /** The week's occurrence of a class on a day (yyyy-MM-dd) once it has been changed, or null. */
    static JsonObject week(JsonObject store, int idClass, String dia) {
        for (JsonElement e : store.getAsJsonArray("groupClassWeeks")) {
            JsonObject week = e.getAsJsonObject();
            if (week.get("fk_id_funcionariosAtividadesGrupo").getAsInt() == idClass && week.get("dataInicio").getAsString().startsWith(dia)) return week;
        }
        return null;
    }

    private static JsonObject platform(JsonObject store, String field, String value) {
        return ApiGroupClasses.find(store, "streamingPlatforms", field, value);
    }

    /** A class's occurrence on a day as the weekly class defines it, before any change (week id 0). */
    private static JsonObject unchangedWeek(JsonObject store, JsonObject groupClass, LocalDate day) {
        JsonObject week = new JsonObject();
        LocalDateTime start = LocalDateTime.parse(day + "T" + groupClass.get("hora").getAsString());
        week.addProperty("idFuncionariosAtividadesGrupoSemana", 0);
        week.add("fk_id_funcionariosAtividadesGrupo", groupClass.get("id_funcionariosAtividadesGrupo"));
        week.add("fk_idAtividadeGrupo", groupClass.get("id_AtividadesGrupo"));
        week.add("fk_idGinasio", groupClass.get("fk_idGinasio"));
        week.addProperty("dataInicio", start.format(DATE_TIME));
        week.addProperty("dataFim", start.plusMinutes(groupClass.get("duracao").getAsInt()).format(DATE_TIME));
        week.addProperty("fk_numFuncionario", Integer.parseInt(groupClass.get("professorResponsavel").getAsString().split(" - ")[1]));
        for (JsonElement e : store.getAsJsonArray("studios")) {
            if (e.getAsJsonObject().get("descricao").equals(groupClass.get("localAtividade"))) week.add("fk_idLocal", e.getAsJsonObject().get("idLocalAtividades"));
        }
        for (String capacity : CAPACITIES) {
            week.addProperty(capacity, groupClass.has(capacity) ? groupClass.get(capacity).getAsInt() : 0);
        }
        JsonArray lives = new JsonArray();
        for (String key : groupClass.keySet()) {
            JsonObject platform = platform(store, "descricao", key.replace("platform##", ""));
            if (!key.startsWith("platform##") || groupClass.get(key).getAsString().isEmpty() || platform == null) continue;
            JsonObject live = new JsonObject();
            live.addProperty("idRelacaoFuncionariosAtividadesGrupoPlataformaStream", lives.size() + 1);
            live.add("link", groupClass.get(key));
            live.add("fk_idPlataformasStream", platform.get("idPlataformasStream"));
            lives.add(live);
        }
        week.add("liveStreams", lives);
        return week;
    }

    /** Shows a changed occurrence in a row of the classes' map: its time, place, teacher, capacities and live links. */
    static void showWeekChanges(JsonObject store, JsonObject week, JsonObject row) {
        LocalDateTime start = LocalDateTime.parse(week.get("dataInicio").getAsString(), DATE_TIME);
        LocalDateTime end = LocalDateTime.parse(week.get("dataFim").getAsString(), DATE_TIME);
        row.addProperty("hora", start.toLocalTime().toString() + ":00");
        row.addProperty("duracao", String.valueOf(Duration.between(start, end).toMinutes()));
        for (String capacity : CAPACITIES) row.addProperty(capacity, week.get(capacity).getAsString());
        JsonObject studio = ApiGroupClasses.find(store, "studios", "idLocalAtividades", week.get("fk_idLocal").getAsString());
        if (studio != null) row.add("localAtividade", studio.get("descricao"));
        JsonObject teacher = ApiGroupClasses.find(store, "employees", "numFuncionario", week.get("fk_numFuncionario").getAsString());
        if (teacher != null) row.addProperty("professorResponsavel", teacher.get("nickname").getAsString() + " - " + week.get("fk_numFuncionario").getAsString());
        for (String key : new ArrayList<>(row.keySet())) {
            if (key.startsWith("platform##")) row.remove(key);
        }
        for (JsonElement e : week.getAsJsonArray("liveStreams")) {
            JsonObject platform = platform(store, "idPlataformasStream", e.getAsJsonObject().get("fk_idPlataformasStream").getAsString());
            row.add("platform##" + platform.get("descricao").getAsString(), e.getAsJsonObject().get("link"));
        }
    }

    /** The class's occurrence in the week starting on dataInicio (a Monday), with the lists its editor chooses from. */
    private JsonObject weekOfClass(StandInServer.Request request) {
        JsonObject groupClass = ApiGroupClasses.find(server.store, "groupClasses", "id_funcionariosAtividadesGrupo", request.param("idFuncionariosAtividadesGrupo"));
        if (groupClass == null) return reply("successGetGroupClassesWeeklyCalendar", false, "A aula não existe.");
        LocalDate day = LocalDate.parse(request.param("dataInicio")).plusDays(groupClass.get("dia_semana").getAsInt() - 1);
        int idClass = groupClass.get("id_funcionariosAtividadesGrupo").getAsInt();
        JsonObject week = week(server.store, idClass, day.toString());
        JsonObject entry = (week != null ? week : unchangedWeek(server.store, groupClass, day)).deepCopy();
        entry.addProperty("numFuncionario", entry.get("fk_numFuncionario").getAsInt());
        entry.addProperty("start", entry.get("dataInicio").getAsString());
        entry.addProperty("end", entry.get("dataFim").getAsString());
        List<String> perfis = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray("groupClassProfiles")) {
            if (e.getAsJsonObject().get("fk_idFuncionariosAtividadesGrupo").getAsInt() == idClass) perfis.add(e.getAsJsonObject().get("fk_idPerfis").getAsString());
        }
        entry.addProperty("perfis", String.join(",", perfis));
        JsonArray entries = new JsonArray();
        entries.add(entry);
        JsonArray studios = new JsonArray();
        for (JsonElement e : server.store.getAsJsonArray("studios")) {
            if (!e.getAsJsonObject().get("fk_idGinasio").equals(groupClass.get("fk_idGinasio"))) continue;
            JsonObject studio = e.getAsJsonObject().deepCopy();
            studio.remove("fk_idGinasio");
            studios.add(studio);
        }
        JsonArray employees = new JsonArray();
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            JsonObject employee = new JsonObject();
            employee.addProperty("numFuncionario", e.getAsJsonObject().get("numFuncionario").getAsInt());
            employee.add("nickname", e.getAsJsonObject().get("nickname"));
            employees.add(employee);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetGroupClassesWeeklyCalendar", "1");
        reply.add("getGroupClassesWeeklyCalendar", entries);
        reply.add("getWeekEmployeesList", employees);
        reply.add("estudios", studios);
        reply.add("getAggregators", server.store.get("profileAggregators"));
        reply.add("getStreamingPlatforms", server.store.get("streamingPlatforms"));
        reply.add("getAllGymProfiles", server.store.get("gymProfiles"));
        return reply;
    }

    /** Creates (eventData, or data with type "1") or finds the week's occurrence a save is about. */
    private JsonObject weekToChange(JsonObject data, boolean create) {
        if (!create) {
            return ApiGroupClasses.find(server.store, "groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", data.get("idFuncionariosAtividadesGrupoSemana").getAsString());
        }
        JsonObject groupClass = ApiGroupClasses.find(server.store, "groupClasses", "id_funcionariosAtividadesGrupo", data.get("fk_id_funcionariosAtividadesGrupo").getAsString());
        if (groupClass == null) return null;
        JsonObject week = unchangedWeek(server.store, groupClass, LocalDate.parse(data.get("dataInicio").getAsString().substring(0, 10)));
        int id = 0;
        for (JsonElement e : server.store.getAsJsonArray("groupClassWeeks")) id = Math.max(id, e.getAsJsonObject().get("idFuncionariosAtividadesGrupoSemana").getAsInt());
        week.addProperty("idFuncionariosAtividadesGrupoSemana", id + 1);
        server.store.getAsJsonArray("groupClassWeeks").add(week);
        return week;
    }

    private static void change(JsonObject week, JsonObject data) {
        week.add("dataInicio", data.get("dataInicio"));
        week.add("dataFim", data.get("dataFim"));
        week.addProperty("fk_idLocal", data.get("fk_idLocal").getAsInt());
        week.addProperty("fk_numFuncionario", data.get("fk_numFuncionario").getAsInt());
        for (String capacity : CAPACITIES) week.addProperty(capacity, data.get(capacity).getAsInt());
    }

    /** [{data, type}]: type "3" changes the week's occurrence idFuncionariosAtividadesGrupoSemana, "1" creates it. */
    private JsonObject updateWeeks(StandInServer.Request request) {
        for (JsonElement e : request.items) {
            JsonObject data = e.getAsJsonObject().getAsJsonObject("data");
            try {
                Integer.parseInt(data.get("lotacaoTotal").getAsString());
            } catch (NumberFormatException wrong) {
                return reply("successUpdateWeekGroupClass", false, "Lotação inválida.");
            }
            JsonObject week = weekToChange(data, "1".equals(e.getAsJsonObject().get("type").getAsString()));
            if (week == null) return reply("successUpdateWeekGroupClass", false, "A aula não existe.");
            change(week, data);
        }
        return reply("successUpdateWeekGroupClass", true, "Aula atualizada.");
    }

    /** {groupClasses, profilesToAdd, type "1"}: the profiles that may book the classes become those listed. */
    private JsonObject profiles(JsonObject body) {
        JsonArray rows = server.store.getAsJsonArray("groupClassProfiles");
        for (JsonElement idClass : body.getAsJsonArray("groupClasses")) {
            rows.asList().removeIf(r -> r.getAsJsonObject().get("fk_idFuncionariosAtividadesGrupo").getAsString().equals(idClass.getAsString()));
            for (JsonElement idProfile : body.getAsJsonArray("profilesToAdd")) {
                JsonObject row = new JsonObject();
                row.addProperty("fk_idFuncionariosAtividadesGrupo", idClass.getAsInt());
                row.addProperty("fk_idPerfis", idProfile.getAsInt());
                rows.add(row);
            }
        }
        return reply("successManageGroupClassProfiles", true, "Perfis atualizados.");
    }

    /** [{fk_idFuncionariosAtividadesGrupoSemana or eventData, liveStreams, operationType "1"}]: the occurrence's live links become those listed; a new platform name is added to the platforms. */
    private JsonObject liveStreams(StandInServer.Request request) {
        JsonArray platforms = server.store.getAsJsonArray("streamingPlatforms");
        for (JsonElement e : request.items) {
            JsonObject item = e.getAsJsonObject();
            JsonObject week;
            if (item.has("eventData")) {
                week = weekToChange(item.getAsJsonObject("eventData"), true);
                if (week != null) change(week, item.getAsJsonObject("eventData"));
            } else {
                week = ApiGroupClasses.find(server.store, "groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", item.get("fk_idFuncionariosAtividadesGrupoSemana").getAsString());
            }
            if (week == null) return reply("successUpdateGroupClassLiveStreams", false, "A aula não existe.");
            JsonArray lives = new JsonArray();
            for (JsonElement l : item.getAsJsonArray("liveStreams")) {
                JsonObject given = l.getAsJsonObject();
                JsonObject platform = given.has("nomePlataforma") ? platform(server.store, "descricao", given.get("nomePlataforma").getAsString())
                        : platform(server.store, "idPlataformasStream", given.get("fk_idPlataformasStream").getAsString());
                if (platform == null) {
                    platform = new JsonObject();
                    platform.addProperty("idPlataformasStream", platforms.size() + 1);
                    platform.add("descricao", given.get("nomePlataforma"));
                    platforms.add(platform);
                }
                JsonObject live = new JsonObject();
                live.addProperty("idRelacaoFuncionariosAtividadesGrupoPlataformaStream", lives.size() + 1);
                live.add("link", given.get("link"));
                live.add("fk_idPlataformasStream", platform.get("idPlataformasStream"));
                lives.add(live);
            }
            week.add("liveStreams", lives);
        }
        return reply("successUpdateGroupClassLiveStreams", true, "Transmissões atualizadas.");
    }
}

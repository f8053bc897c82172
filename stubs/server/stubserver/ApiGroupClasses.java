// Stand-in for apiGroupClasses.php of the gym's API (not the real server): the week's group
// classes of a gym with their reservation counts, a class's bookings (reservations,
// pre-reservations, waiting list) and their presence, members' pre-reservation blocks, a class's
// attendance history and its chart page, all kept in the store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

class ApiGroupClasses implements StandInServer.Api {

    private final StandInServer server;

    ApiGroupClasses(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getAllGroupClassesMapByEmployee": return classesOfWeek(request.param("gymName"), LocalDate.parse(request.param("selectedDate")));
            case "addReservationOfClientToActivityGroupClasses":
            case "addReservationOfClientToActivityGroupClassesGuestMember": return book(request, "reserva");
            case "addPreReservationOfClientToActivityGroupClasses": return book(request, "preReserva");
            case "updateConfirmationStatusOfReserv": return presence(request);
            case "removeReservationOfClientToActivityGroupClasses": return remove("reserva", request.param("idReservasAtividadesGrupo"), "successRemoveReservationOfClientToActivityGroupClasses");
            case "removePreReservationOfClientToActivityGroupClasses": return remove("preReserva", request.param("idPreReservasAtividadesGrupo"), "successRemovePreReservationOfClientToActivityGroupClasses");
            case "removeClientFromWaitingListOfGroupClass": return remove("listaEspera", request.param("idPreReservasListaEspera"), "successRemoveClientFromWaitingListOfGroupClass");
            case "blockClientMakePreReservationsToGroupClasses": return block(request.param("fk_numSocio"), LocalDate.now().plusDays(Integer.parseInt(request.param("periodInDays"))).toString(), "successBlockClientMakePreReservationsToGroupClasses");
            case "removeBlockClientMakePreReservationsToGroupClasses": return block(request.param("fk_numSocio"), "null", "successRemoveBlockClientMakePreReservationsToGroupClasses");
            case "getHistoricOfReservationsByGroupClass": return history(Integer.parseInt(request.param("fk_idFuncionariosAtividadesGrupo")));
            default: return null;
        }
    }

    static int gymId(JsonObject store, String gymName) {
        for (JsonElement g : store.getAsJsonArray("gyms")) {
            if (g.getAsJsonObject().get("descricao").getAsString().equals(gymName)) return g.getAsJsonObject().get("idGinasio").getAsInt();
        }
        return 0;
    }

    /** Each weekly class of the gym on its day of the week of the selected date, Monday first. */
    private JsonObject classesOfWeek(String gymName, LocalDate selected) {
        int gym = gymId(server.store, gymName);
        LocalDate monday = selected.with(DayOfWeek.MONDAY);
        JsonArray classes = new JsonArray();
        for (int day = 1; day <= 7; day++) {
            String dia = monday.plusDays(day - 1).toString();
            for (JsonElement e : server.store.getAsJsonArray("groupClasses")) {
                JsonObject groupClass = e.getAsJsonObject();
                if (groupClass.get("fk_idGinasio").getAsInt() != gym || groupClass.get("dia_semana").getAsInt() != day) continue;
                JsonObject row = groupClass.deepCopy();
                row.addProperty("dia", dia);
                JsonObject week = ApiGroupClassesCalendar.week(server.store, groupClass.get("id_funcionariosAtividadesGrupo").getAsInt(), dia);
                if (week != null) ApiGroupClassesCalendar.showWeekChanges(server.store, week, row);
                int reservas = 0, online = 0, pre = 0, levantadas = 0;
                for (JsonObject reservation : bookings(server.store, groupClass.get("id_funcionariosAtividadesGrupo").getAsInt(), dia)) {
                    switch (reservation.get("tipo").getAsString()) {
                        case "reserva":
                            if ("2".equals(reservation.get("modoReserva").getAsString())) online++;
                            else reservas++;
                            break;
                        case "preReserva":
                            pre++;
                            if (reservation.has("confirmadPorProf") && reservation.get("confirmadPorProf").getAsInt() == 1) levantadas++;
                            break;
                    }
                }
                row.addProperty("totalReservas", String.valueOf(reservas));
                row.addProperty("totalReservasOnline", String.valueOf(online));
                row.addProperty("totalPreReservas", String.valueOf(pre));
                row.addProperty("totalPreReservasEfetuadas", String.valueOf(pre));
                row.addProperty("totalPreReservasLevantadas", String.valueOf(levantadas));
                classes.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAllGroupClassesMapByEmployee", "1");
        reply.addProperty("canUpdateGroupClassesMap", true);
        reply.addProperty("modoPreReserva", 1);
        reply.add("getAllGroupClassesMapByEmployee", classes);
        reply.addProperty("currDateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        return reply;
    }

    static JsonObject find(JsonObject store, String key, String field, String value) {
        for (JsonElement e : store.getAsJsonArray(key)) {
            if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The bookings of every kind of one class on one day. */
    static List<JsonObject> bookings(JsonObject store, int idClass, String dia) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement r : store.getAsJsonArray("groupClassReservations")) {
            JsonObject booking = r.getAsJsonObject();
            if (booking.get("id_funcionariosAtividadesGrupo").getAsInt() == idClass && booking.get("dataAula").getAsString().equals(dia)) found.add(booking);
        }
        return found;
    }

    private static JsonObject reply(String successKey, int success, String messageKey, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(successKey, String.valueOf(success));
        reply.addProperty("title", "Aulas de grupo");
        if (message != null) reply.addProperty(messageKey, message);
        return reply;
    }

    /**
     * Books count places of one kind (reserva or preReserva) in a class on its day, after the
     * checks: the class exists, the member belongs to its gym, isn't blocked from pre-reserving
     * nor booked already, and places are left. Guests (member 1000000) may book several places.
     * Returns the refusal, or null once booked.
     */
    static String book(JsonObject store, String tipo, JsonObject values, int count, String numFuncionario) {
        JsonObject groupClass = find(store, "groupClasses", "id_funcionariosAtividadesGrupo", values.get("idFuncionariosAtividadesGrupo").getAsString());
        if (groupClass == null) return "A aula não existe.";
        int idClass = groupClass.get("id_funcionariosAtividadesGrupo").getAsInt();
        String dia = values.get("data_atividade").getAsString();
        int numSocio = values.get("fk_numSocio").getAsInt();
        boolean guest = numSocio == 1000000;
        if (!guest) {
            JsonObject client = find(store, "clients", "numSocio", String.valueOf(numSocio));
            if (client == null || client.get("fk_idGinasio").getAsInt() != groupClass.get("fk_idGinasio").getAsInt()) return "O sócio " + numSocio + " não existe neste ginásio.";
            String blockedUntil = client.has("dataBloqueioPreReservasMobile") ? client.get("dataBloqueioPreReservasMobile").getAsString() : "null";
            if (tipo.equals("preReserva") && !blockedUntil.equals("null") && LocalDate.parse(blockedUntil).isAfter(LocalDate.now())) {
                return "O sócio está impedido de fazer pré-reservas até " + blockedUntil + ".";
            }
        }
        int taken = 0;
        for (JsonObject booking : bookings(store, idClass, dia)) {
            if (!booking.get("tipo").getAsString().equals(tipo)) continue;
            if (!guest && booking.get("fk_numSocio").getAsInt() == numSocio) {
                return tipo.equals("reserva") ? "O sócio já tem reserva nesta aula." : "O sócio já tem pré-reserva nesta aula.";
            }
            if (tipo.equals("preReserva") || "1".equals(booking.get("modoReserva").getAsString())) taken++;
        }
        JsonObject week = ApiGroupClassesCalendar.week(store, idClass, dia);
        int capacity = (week != null ? week : groupClass).get(tipo.equals("reserva") ? "lotacaoTotal" : "lotacaoPreReservas").getAsInt();
        if (taken + count > capacity) return "Não há lugares suficientes nesta aula (" + (capacity - taken) + " livres).";
        JsonObject employee = find(store, "employees", "numFuncionario", numFuncionario);
        int id = 9000;
        for (JsonElement r : store.getAsJsonArray("groupClassReservations")) id = Math.max(id, r.getAsJsonObject().get("id").getAsInt());
        for (int i = 0; i < count; i++) {
            JsonObject booking = new JsonObject();
            booking.addProperty("id", ++id);
            booking.addProperty("tipo", tipo);
            booking.addProperty("modoReserva", "1");
            booking.addProperty("id_funcionariosAtividadesGrupo", idClass);
            booking.addProperty("dataAula", dia);
            booking.addProperty("fk_numSocio", numSocio);
            booking.addProperty("data_registo", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            booking.addProperty("confirmadPorProf", 0);
            booking.addProperty("origem", "Backoffice");
            if (employee != null) booking.add("funcionarioAtribuidor", employee.get("nickname"));
            if (values.has("observacoes")) booking.add("observacoes", values.get("observacoes"));
            if (guest) booking.addProperty("nomeSocioConvidado", values.has("nomeSocioConvidado") ? values.get("nomeSocioConvidado").getAsString() : "Convidado");
            store.getAsJsonArray("groupClassReservations").add(booking);
        }
        // A reservation of a member with a pre-reservation confirms (picks up) the pre-reservation.
        if (tipo.equals("reserva") && !guest) {
            for (JsonObject booking : bookings(store, idClass, dia)) {
                if (booking.get("tipo").getAsString().equals("preReserva") && booking.get("fk_numSocio").getAsInt() == numSocio) booking.addProperty("confirmadPorProf", 1);
            }
        }
        return null;
    }

    private JsonObject book(StandInServer.Request request, String tipo) {
        String refused = book(server.store, tipo, request.body, 1, request.numFuncionario);
        if (tipo.equals("preReserva")) return reply("successAddPreReservationOfClientToActivityGroupClasses", refused == null ? 1 : 0, "message", refused);
        return reply("successAddReservationOfClientToActivityGroupClasses", refused == null ? 1 : 0, "messageAddReservationOfClientToActivityGroupClasses", refused);
    }

    private JsonObject presence(StandInServer.Request request) {
        JsonObject booking = find(server.store, "groupClassReservations", "id", request.param("idReservasAtividadesGrupo"));
        if (booking == null || !booking.get("tipo").getAsString().equals("reserva")) {
            return reply("successUpdateConfirmationStatusOfReserv", 0, "message", "A reserva já não existe.");
        }
        booking.addProperty("confirmadPorProf", Integer.parseInt(request.param("confirmadPorProf")));
        return reply("successUpdateConfirmationStatusOfReserv", 1, "message", null);
    }

    private JsonObject remove(String tipo, String id, String successKey) {
        JsonObject booking = find(server.store, "groupClassReservations", "id", id);
        if (booking == null || !booking.get("tipo").getAsString().equals(tipo)) return reply(successKey, 0, "message", "A marcação já não existe.");
        server.store.getAsJsonArray("groupClassReservations").remove(booking);
        return reply(successKey, 1, "message", null);
    }

    /** Blocks a member from pre-reserving until a date, or unblocks with "null". */
    private JsonObject block(String numSocio, String until, String successKey) {
        JsonObject client = find(server.store, "clients", "numSocio", numSocio);
        if (client == null) return reply(successKey, 0, "message", "O sócio não existe.");
        client.addProperty("dataBloqueioPreReservasMobile", until);
        return reply(successKey, 1, "message", null);
    }

    /** The days a class had bookings, newest first, as dd-MM-yyyy. */
    private JsonObject history(int idClass) {
        TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
        for (JsonElement r : server.store.getAsJsonArray("groupClassReservations")) {
            JsonObject booking = r.getAsJsonObject();
            if (booking.get("id_funcionariosAtividadesGrupo").getAsInt() == idClass) days.add(booking.get("dataAula").getAsString());
        }
        JsonArray list = new JsonArray();
        for (String day : days) {
            JsonObject item = new JsonObject();
            item.addProperty("data_atividade", LocalDate.parse(day).format(DAY));
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetHistoricOfReservationsByGroupClass", days.isEmpty() ? "0" : "1");
        reply.add("getHistoricOfReservationsByGroupClass", list);
        return reply;
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /**
     * Page charts/groupClasses/historyAssiduityMobile.php?fk_idFuncionariosAtividadesGrupo=&data_inicio=&data_fim=
     * (dates dd-MM-yyyy): for each day of the class in the range, its reservations and those present.
     */
    String attendanceChartPage(StandInServer.Request request) {
        int idClass = Integer.parseInt(request.param("fk_idFuncionariosAtividadesGrupo"));
        LocalDate from = LocalDate.parse(request.param("data_inicio"), DAY);
        LocalDate to = LocalDate.parse(request.param("data_fim"), DAY);
        TreeMap<LocalDate, int[]> days = new TreeMap<>();
        for (JsonElement r : server.store.getAsJsonArray("groupClassReservations")) {
            JsonObject booking = r.getAsJsonObject();
            LocalDate day = LocalDate.parse(booking.get("dataAula").getAsString());
            if (booking.get("id_funcionariosAtividadesGrupo").getAsInt() != idClass || !booking.get("tipo").getAsString().equals("reserva")
                    || day.isBefore(from) || day.isAfter(to)) continue;
            int[] counts = days.computeIfAbsent(day, d -> new int[2]);
            counts[0]++;
            if (booking.get("confirmadPorProf").getAsInt() == 1) counts[1]++;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Assiduidade da aula ").append(idClass).append("</h1><table><tr><th>Dia</th><th>Reservas</th><th>Presenças</th></tr>");
        days.forEach((day, counts) -> html.append("<tr><td>").append(day.format(DAY)).append("</td><td>").append(counts[0]).append("</td><td>").append(counts[1]).append("</td></tr>"));
        return html.append("</table></body></html>").toString();
    }
}

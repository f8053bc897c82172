// Stand-in for apiCalendarAndSchedule.php of the gym's API (not the real server): the online
// reservation types of a gym and the blocks of one type on a day, with their occupation; one
// block's bookings and entries, adding, confirming and deleting a booking.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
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

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** Bookings start on the half hours of a block. */
    private static final int SLOT_MINUTES = 30;
    /** The member number the app sends for a guest. */
    private static final int GUEST = 1000000;

    private JsonObject find(String key, String field, String value) {
        for (JsonElement e : list(key)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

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

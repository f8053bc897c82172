// Stand-in for apiGroupClasses.php of the gym's API: the week's group classes of a gym, with
// their reservation counts taken from the store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class ApiGroupClasses implements StandInServer.Api {

    private final StandInServer server;

    ApiGroupClasses(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getAllGroupClassesMapByEmployee": return classesOfWeek(request.param("gymName"), LocalDate.parse(request.param("selectedDate")));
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
                int reservas = 0, online = 0, pre = 0, levantadas = 0;
                for (JsonElement r : server.store.getAsJsonArray("groupClassReservations")) {
                    JsonObject reservation = r.getAsJsonObject();
                    if (reservation.get("id_funcionariosAtividadesGrupo").getAsInt() != groupClass.get("id_funcionariosAtividadesGrupo").getAsInt()
                            || !reservation.get("dataAula").getAsString().equals(dia)) continue;
                    switch (reservation.get("tipo").getAsString()) {
                        case "reserva":
                            reservas++;
                            if ("2".equals(reservation.get("modoReserva").getAsString())) online++;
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
}

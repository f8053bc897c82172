// Stand-in for apiImportInfo.php of the gym's API (not the real server): bookings of several
// places at once, in a group class or in a room.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class ApiImportInfo implements StandInServer.Api {

    private final StandInServer server;

    ApiImportInfo(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "addMultipleReservations":
                if ("1".equals(request.param("inputType"))) return addMultipleGroupClassReservations(request);
                if ("2".equals(request.param("inputType"))) return addMultipleGenericReservations(request.body);
                return null;
            default: return null;
        }
    }

    /** {inputRepetitions, inputType "1", inputValues}: inputRepetitions guest places in a group class. */
    private JsonObject addMultipleGroupClassReservations(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        String refused;
        try {
            int count = Integer.parseInt(request.param("inputRepetitions"));
            refused = count < 1 ? "Indique quantos lugares reservar."
                    : ApiGroupClasses.book(server.store, "reserva", request.body.getAsJsonObject("inputValues"), count, request.numFuncionario);
        } catch (NumberFormatException e) {
            refused = "Indique quantos lugares reservar.";
        }
        reply.addProperty("successAddMultipleReservations", refused == null ? "1" : "0");
        reply.addProperty("message", refused == null ? "Reservas efetuadas." : refused);
        return reply;
    }

    /** inputType 2: inputRepetitions places of one room booking (inputValues); more than the block has free are refused. */
    private JsonObject addMultipleGenericReservations(JsonObject body) {
        ApiCalendarAndSchedule calendar = new ApiCalendarAndSchedule(server);
        JsonObject values = body.getAsJsonObject("inputValues");
        int count;
        try {
            count = Integer.parseInt(body.get("inputRepetitions").getAsString().trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1) return ApiCalendarAndSchedule.refusal("successAddMultipleReservations", "Indique quantas reservas quer fazer.");
        int free = calendar.freePlaces(values);
        if (free >= 0 && count > free) {
            return ApiCalendarAndSchedule.refusal("successAddMultipleReservations", "Só há " + free + " lugares livres neste bloco.");
        }
        for (int i = 0; i < count; i++) {
            String refused = calendar.book(values);
            if (refused != null) return ApiCalendarAndSchedule.refusal("successAddMultipleReservations", refused);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successAddMultipleReservations", 1);
        reply.addProperty("title", "Reservas");
        reply.addProperty("message", count + " reservas registadas.");
        return reply;
    }
}

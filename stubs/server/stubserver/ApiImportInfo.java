// Stand-in for apiImportInfo.php of the gym's API (not the real server): bookings of several
// places at once.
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
}

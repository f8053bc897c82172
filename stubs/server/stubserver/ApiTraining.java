// Stand-in for api.php of the gym's API: a member's trainings and the plans an employee can open,
// a plan's contents, starting and finishing a training, the recorded evolutions and their charts,
// and deleting a plan. Plans are those of the plan editor's store (ApiTrainingPlan).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ApiTraining implements StandInServer.Api {

    private final StandInServer server;

    ApiTraining(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getTrainingData": return trainingData(request.param("numSocio"));
            case "getAllTrainingPlanThatProfCanOpen": return plansToOpen(request.param("numSocio"));
            case "getTrainingPlanInformationById": return planInformation(request.param("numSocio"), request.param("id_planoTreino"));
            case "startTrainningPlan": return startTraining(request);
            case "getPlanFinalizationPreview": return finalizationPreview(request);
            case "finishTrainingPlanOfClient": return finishTraining(request);
            case "getHistoricOfEvolutionsByParameterNew": return historic(request);
            case "addEvolutions": return addEvolution(request);
            case "updateEvolutions": return updateEvolution(request);
            case "deleteEvolutions": return deleteEvolution(request);
            case "deleteTrainingPlan": return deleteTrainingPlan(request.param("numSocio"), request.param("fk_idPlanoTreino"));
            default: return null;
        }
    }

    /** The member's trainings, newest first: date, plan letter and finished exercises. */
    private JsonObject trainingData(String numSocio) {
        List<JsonObject> trainings = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray("clientTrainings")) {
            JsonObject training = e.getAsJsonObject();
            if (training.get("numSocio").getAsString().equals(numSocio)) trainings.add(training);
        }
        trainings.sort((a, b) -> b.get("data").getAsString().compareTo(a.get("data").getAsString()));
        JsonArray array = new JsonArray();
        for (JsonObject training : trainings) {
            JsonObject row = new JsonObject();
            row.add("data", training.get("data"));
            row.add("plano", training.get("plano"));
            row.add("exerciciosFinalizados", training.get("exerciciosFinalizados"));
            array.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetTrainingData", 1);
        reply.add("getTrainingData", array);
        return reply;
    }

    /** The member's active training plans: the open one and the one to open, as the client's record names them. */
    private JsonObject plansToOpen(String numSocio) {
        JsonArray plans = new JsonArray();
        JsonObject client = find(array("clients"), "numSocio", numSocio);
        Set<String> ids = new LinkedHashSet<>();
        if (client != null) {
            ids.add(text(client, "id_planoTreino"));
            ids.add(text(client, "id_planoTreinoToOpen"));
        }
        for (String id : ids) {
            JsonObject plan = clientPlan(numSocio, id);
            if (plan != null) {
                JsonObject row = new JsonObject();
                row.add("id_planoTreino", plan.get("idPlanoTreino"));
                row.add("descricao", plan.getAsJsonObject("planInfo").get("descricao"));
                plans.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAllTrainingPlanThatProfCanOpen", 1);
        reply.add("getAllTrainingPlanThatProfCanOpen", plans);
        return reply;
    }

    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private JsonArray array(String key) {
        return server.store.getAsJsonArray(key);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value != null && value.equals(text(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject success(String key, Object value) {
        JsonObject reply = new JsonObject();
        reply.addProperty(key, value.toString());
        return reply;
    }

    /** The client's active plan with this id (the open one or the one to open in the client's record), or null. */
    private JsonObject clientPlan(String numSocio, String idPlano) {
        JsonObject client = find(array("clients"), "numSocio", numSocio);
        if (client == null || idPlano == null || !idPlano.equals(text(client, "id_planoTreino")) && !idPlano.equals(text(client, "id_planoTreinoToOpen"))) return null;
        return planOf(numSocio, idPlano);
    }

    /** The plan's alternatives in their order: the first is letter A, the next B, and so on. */
    private static List<String> alternativesOf(JsonObject plan) {
        List<JsonObject> alternatives = new ArrayList<>();
        plan.getAsJsonArray("planAlternatives").forEach(a -> alternatives.add(a.getAsJsonObject()));
        alternatives.sort(Comparator.comparingInt(a -> a.get("ordem").getAsInt()));
        List<String> names = new ArrayList<>();
        alternatives.forEach(a -> names.add(text(a, "descricaoAlternativa")));
        return names;
    }

    /** The plan's letters. */
    private List<String> lettersOf(String idPlano) {
        List<String> letters = new ArrayList<>();
        JsonObject plan = ApiTrainingPlan.plan(server.store, idPlano);
        for (int i = 0; plan != null && i < alternativesOf(plan).size(); i++) letters.add(String.valueOf((char) ('A' + i)));
        return letters;
    }

    /** A row's fields that an exercise may leave out, empty by default, and its flags, "0" by default. */
    private static final String[] VALUES = {"series", "carga", "repeticoes", "intervalo", "tempo", "velocidade", "inclinacaoNivel", "FCT", "descricao"};
    private static final String[] FLAGS = {"id_along", "numeroMaq", "regCarga", "regRepeticoes", "regCargaRM", "regDistancia", "regCalorias", "regFC", "hasVideo"};
    /** A row's field for each prescription parameter, by its id. */
    private static final String[] PARAMETERS = {null, "series", "repeticoes", "carga", "tempo", "velocidade", "intervalo", "inclinacaoNivel", "FCT"};
    /** A group class's fields, from the catalogue. */
    private static final String[] CLASS_FIELDS = {"duracao", "gasto_calorico", "localAtividade", "nickname", "numFuncionario", "nome_imagem", "descricao_breve", "code", "lotacaoTotal"};

    /**
     * The plan screen's rows of a plan, in order: one per exercise (a set's exercises one by one,
     * equivalents left out) with the letter of its alternative, its type and attributes from the
     * catalogue and its values from its prescription; one per group class.
     */
    private List<JsonObject> exercisesOf(String idPlano) {
        List<JsonObject> rows = new ArrayList<>();
        JsonObject plan = ApiTrainingPlan.plan(server.store, idPlano);
        if (plan == null) return rows;
        List<String> alternatives = alternativesOf(plan);
        Map<String, Integer> sequences = new HashMap<>();
        for (JsonElement e : plan.getAsJsonArray("planElements")) {
            JsonObject element = e.getAsJsonObject();
            int alternative = alternatives.indexOf(text(element, "descricaoAlternativa"));
            if (alternative < 0 || element.has("pais")) continue;
            List<JsonObject> parts = new ArrayList<>();
            if (element.has("setElementsList")) element.getAsJsonArray("setElementsList").forEach(c -> parts.add(c.getAsJsonObject()));
            else parts.add(element);
            for (JsonObject part : parts) {
                JsonObject row = new JsonObject();
                String letter = String.valueOf((char) ('A' + alternative));
                if (text(part, "elementTag").equals("groupClass")) {
                    JsonObject groupClass = find(array("trainingGroupClasses"), "fk_idAtividadesGrupo", text(part, "fk_idAtividadesGrupo"));
                    letter = "Z";
                    row.addProperty("typePlan", "5");
                    row.add("id", part.get("fk_idAtividadesGrupo"));
                    row.addProperty("dia_semana", part.has("diaSemana") ? text(part, "diaSemana") : text(groupClass, "diaSemana"));
                    row.addProperty("hora", (part.has("horas") ? text(part, "horas") : text(groupClass, "horas")) + ":00");
                    for (String field : CLASS_FIELDS) row.add(field, groupClass.get(field));
                    row.addProperty("hasVideo", "0");
                } else {
                    JsonObject exercise = find(array("trainingExercises"), "fk_idExercicios", text(part, "fk_idExercicios"));
                    for (String field : VALUES) row.addProperty(field, exercise.has(field) ? text(exercise, field) : "");
                    for (String field : FLAGS) row.addProperty(field, exercise.has(field) ? text(exercise, field) : "0");
                    for (JsonElement v : part.getAsJsonArray("prescriptionValues")) {
                        int parameter = v.getAsJsonObject().get("fk_idParametrosPrescricaoTreino").getAsInt();
                        if (parameter < PARAMETERS.length) row.add(PARAMETERS[parameter], v.getAsJsonObject().get("valorPrescrito"));
                    }
                    row.addProperty("typePlan", text(exercise, "exerciseMainCategory"));
                    row.addProperty("plano", letter);
                    row.add("id", part.get("fk_idExercicios"));
                }
                row.add("nome", part.get("descricaoElemento"));
                row.addProperty("sequencia", String.valueOf(sequences.merge(letter, 1, Integer::sum)));
                row.addProperty("especificacao", "");
                row.addProperty("observacoes", part.has("observacoes") ? text(part, "observacoes") : "");
                row.add("id_planoExercicio", part.has("setElementId") ? part.get("setElementId") : part.get("elementId"));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The plan's number among the member's plans, oldest first. */
    private int numEsquema(String numSocio, JsonObject plan) {
        int numEsquema = 0;
        for (JsonElement e : array("storedTrainingPlans")) {
            if (planOf(numSocio, text(e.getAsJsonObject(), "idPlanoTreino")) != null
                    && e.getAsJsonObject().get("idPlanoTreino").getAsInt() <= plan.get("idPlanoTreino").getAsInt()) numEsquema++;
        }
        return numEsquema;
    }

    private JsonObject openTraining(String numSocio, String idPlano, String plano) {
        for (JsonElement e : array("openTrainings")) {
            JsonObject t = e.getAsJsonObject();
            if (text(t, "numSocio").equals(numSocio) && text(t, "id_planoTreino").equals(idPlano) && (plano == null || text(t, "plano").equals(plano))) return t;
        }
        return null;
    }

    /** The letter to show first: the open training's, else the one after the last finished training's, else the first. */
    private String defaultLetter(String numSocio, String idPlano) {
        JsonObject open = openTraining(numSocio, idPlano, null);
        if (open != null) return text(open, "plano");
        List<String> letters = lettersOf(idPlano);
        String last = null, lastDate = "";
        for (JsonElement e : array("clientTrainings")) {
            JsonObject t = e.getAsJsonObject();
            if (text(t, "numSocio").equals(numSocio) && text(t, "id_planoTreino").equals(idPlano) && text(t, "data").compareTo(lastDate) >= 0) {
                last = text(t, "plano");
                lastDate = text(t, "data");
            }
        }
        int i = letters.indexOf(last);
        return letters.isEmpty() ? "A" : letters.get(i < 0 ? 0 : (i + 1) % letters.size());
    }

    private JsonObject evolutionType(int idRelacao) {
        return find(array("evolutionTypes"), "idRelacaoEvolucaoGruposTreino", String.valueOf(idRelacao));
    }

    /** The exercise's latest value of each evolution of its group. */
    private JsonArray lastRecords(String numSocio, JsonObject exercise) {
        JsonArray records = new JsonArray();
        for (JsonElement t : array("evolutionTypes")) {
            JsonObject type = t.getAsJsonObject();
            if (!text(type, "idGruposPlanoTreino").equals(text(exercise, "typePlan"))) continue;
            JsonObject latest = null;
            for (JsonElement r : array("evolutionRecords")) {
                JsonObject record = r.getAsJsonObject();
                if (text(record, "numSocio").equals(numSocio) && text(record, "idExercicio").equals(text(exercise, "id"))
                        && record.get("fk_idRelacaoEvolucaoGruposTreino").getAsInt() == type.get("idRelacaoEvolucaoGruposTreino").getAsInt()
                        && (latest == null || text(record, "data").compareTo(text(latest, "data")) >= 0)) latest = record;
            }
            if (latest == null) continue;
            JsonObject row = new JsonObject();
            row.add("id", latest.get("id"));
            row.add("fk_idRelacaoEvolucaoGruposTreino", type.get("idRelacaoEvolucaoGruposTreino"));
            row.add("registo", latest.get("valor"));
            row.add("idEvolucoesTreino", type.get("idEvolucoesTreino"));
            row.add("descricao", type.get("descricao"));
            row.add("iconName", type.get("iconName"));
            row.add("abreviatura", type.get("abreviatura"));
            records.add(row);
        }
        return records;
    }

    /** The exercises of a training with a recorded value in it. */
    private Set<String> doneIn(JsonObject training) {
        Set<String> done = new HashSet<>();
        if (training == null) return done;
        for (JsonElement r : array("evolutionRecords")) {
            JsonObject record = r.getAsJsonObject();
            if (training.get("idTreino").getAsString().equals(text(record, "idTreino"))) done.add(text(record, "idExercicio"));
        }
        return done;
    }

    /** The whole plan: exercises with their last records, evolutions, the plan's data, letters and open trainings. */
    private JsonObject planInformation(String numSocio, String idPlano) {
        JsonObject plan = clientPlan(numSocio, idPlano);
        if (plan == null) return success("successGetTrainingPlanInformationById", 0);
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetTrainingPlanInformationById", 1);
        reply.addProperty("numEsquema", numEsquema(numSocio, plan));
        reply.add("defaultVideoLink", server.store.get("trainingVideoLink"));

        JsonArray exercises = new JsonArray();
        for (JsonObject exercise : exercisesOf(idPlano)) {
            JsonObject row = exercise.deepCopy();
            row.add("lastRecords", lastRecords(numSocio, exercise));
            String letter = text(exercise, "plano");
            boolean done = letter != null && doneIn(openTraining(numSocio, idPlano, letter)).contains(text(exercise, "id"));
            row.addProperty("finalizado", done ? "1" : "0");
            exercises.add(row);
        }
        reply.add("planExercises", exercises);
        reply.add("evolutionsTypes", array("evolutionTypes").deepCopy());
        reply.add("planEvolutionsTypes", array("finalizationTypes").deepCopy());

        JsonObject data = planData(plan);
        JsonObject client = find(array("clients"), "numSocio", numSocio);
        data.add("sexo", client.get("sexo"));
        data.addProperty("idade", String.valueOf(Period.between(LocalDate.parse(text(client, "dataDeNascimento")), LocalDate.now()).getYears()));
        JsonArray dataRows = new JsonArray();
        dataRows.add(data);
        reply.add("getDataTrainingPlan", dataRows);

        JsonArray letters = new JsonArray();
        for (String letter : lettersOf(idPlano)) {
            JsonObject row = new JsonObject();
            row.addProperty("plano", letter);
            letters.add(row);
        }
        reply.add("getNumberTrainingPlans", letters);
        JsonArray open = new JsonArray();
        for (JsonElement e : array("openTrainings")) {
            JsonObject t = e.getAsJsonObject();
            if (text(t, "numSocio").equals(numSocio) && text(t, "id_planoTreino").equals(idPlano)) {
                JsonObject row = new JsonObject();
                row.add("nome", t.get("plano"));
                open.add(row);
            }
        }
        reply.add("getOpenPlans", open);
        reply.addProperty("defaultPlan", defaultLetter(numSocio, idPlano));
        return reply;
    }

    /** The names a plan's data row gives its details (planDetails), empty when the plan has none; and its postural flags, 0 when it has none. */
    private static final String[] DETAILS = {"metodoTreino", "modoAplicacao", "tipoTrabalhoMuscular", "intensidade", "altura", "peso", "frequencia"};
    private static final String[] POSTURE = {"cifose", "hiperlordose", "escleose", "costa_plana", "genorecurvado", "genoflexo", "genovalgo", "genovaro",
            "pe_plano", "pe_cavo", "pe_supinado", "pe_pronado", "pe_abduto", "pe_convergente"};

    /** The plan's data row: its info, its objectives by name, its author, and its details. */
    private JsonObject planData(JsonObject plan) {
        JsonObject info = plan.getAsJsonObject("planInfo");
        JsonObject details = plan.has("planDetails") ? plan.getAsJsonObject("planDetails") : new JsonObject();
        JsonObject data = new JsonObject();
        List<String> objectives = new ArrayList<>();
        for (JsonElement id : info.getAsJsonObject("planGlobalParameters").getAsJsonArray("objetives")) {
            JsonObject objective = find(server.store.getAsJsonObject("trainingPlanConfiguration").getAsJsonArray("objectives"), "id", id.getAsString());
            if (objective != null) objectives.add(text(objective, "descricao"));
        }
        data.addProperty("Objectivo", String.join(", ", objectives));
        JsonObject author = find(array("employees"), "numFuncionario", text(info, "fk_numFuncionarioAtribuidor"));
        data.addProperty("Professor", author == null ? "" : text(author, "nome"));
        data.addProperty("email", author == null ? "" : text(author, "email"));
        data.add("observacoes", info.get("observacoes"));
        data.add("inicio", info.get("dataInicio"));
        data.add("fim", info.get("dataFim"));
        for (String field : DETAILS) data.addProperty(field, details.has(field) ? text(details, field) : "");
        data.add("massa_gorda", details.get("massa_gorda"));
        for (String flag : POSTURE) data.addProperty(flag, details.has(flag) ? details.get(flag).getAsInt() : 0);
        return data;
    }

    /**
     * Opens a training of a letter of one of the client's plans (the default letter when none is
     * given), which becomes the client's open plan; refused while a training of that letter is open.
     */
    private JsonObject startTraining(StandInServer.Request request) {
        String numSocio = request.param("numSocio"), idPlano = request.param("id_planoTreino");
        String plano = request.param("plano") != null ? request.param("plano") : defaultLetter(numSocio, idPlano);
        JsonObject plan = planOf(numSocio, idPlano);
        if (plan == null || !lettersOf(idPlano).contains(plano) || openTraining(numSocio, idPlano, plano) != null) {
            return success("successStartTrainningPlan", 0);
        }
        JsonObject client = find(array("clients"), "numSocio", numSocio);
        client.add("id_planoTreino", plan.get("idPlanoTreino"));
        client.addProperty("numEsquema", numEsquema(numSocio, plan));
        int id = 1;
        for (JsonElement e : array("openTrainings")) id = Math.max(id, e.getAsJsonObject().get("idTreino").getAsInt() + 1);
        for (JsonElement e : array("clientTrainings")) {
            if (e.getAsJsonObject().has("idTreino")) id = Math.max(id, e.getAsJsonObject().get("idTreino").getAsInt() + 1);
        }
        JsonObject training = new JsonObject();
        training.addProperty("idTreino", id);
        training.addProperty("numSocio", numSocio);
        training.addProperty("id_planoTreino", Integer.parseInt(idPlano));
        training.addProperty("plano", plano);
        training.addProperty("inicio", LocalDateTime.now().format(MINUTES));
        training.addProperty("numFuncionario", request.numFuncionario);
        array("openTrainings").add(training);
        return success("successStartTrainningPlan", 1);
    }

    /** What was recorded in the open training of the letter: exercise, evolution and value. */
    private JsonObject finalizationPreview(StandInServer.Request request) {
        JsonObject training = openTraining(request.param("numSocio"), request.param("id_planoTreino"), request.param("plano"));
        if (training == null) return success("successGetPlanFinalizationPreview", 0);
        JsonArray rows = new JsonArray();
        for (JsonElement r : array("evolutionRecords")) {
            JsonObject record = r.getAsJsonObject();
            if (!training.get("idTreino").getAsString().equals(text(record, "idTreino"))) continue;
            JsonObject row = new JsonObject();
            row.add("descricaoExercicio", find(array("trainingExercises"), "fk_idExercicios", text(record, "idExercicio")).get("descricaoElemento"));
            row.add("descricaoEvolucao", evolutionType(record.get("fk_idRelacaoEvolucaoGruposTreino").getAsInt()).get("descricao"));
            row.addProperty("registo", (int) Double.parseDouble(text(record, "valor")));
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetPlanFinalizationPreview", 1);
        reply.add("getPlanFinalizationPreview", rows);
        return reply;
    }

    /** Closes the open training of the letter with the answers given; it joins the client's trainings. */
    private JsonObject finishTraining(StandInServer.Request request) {
        String numSocio = request.param("fk_numSocio"), idPlano = request.param("id_planoTreino");
        JsonObject training = openTraining(numSocio, idPlano, request.param("plano"));
        if (training == null) return success("successFinishTrainingPlanOfClient", 0);
        JsonArray answers = request.body.has("finalizationParams") ? request.body.getAsJsonArray("finalizationParams") : new JsonArray();
        for (JsonElement a : answers) {
            String idEvolucao = text(a.getAsJsonObject(), "idEvolucoesTreino");
            JsonObject type = find(array("finalizationTypes"), "idEvolucoesTreino", idEvolucao);
            if (type == null || !text(a.getAsJsonObject(), "resposta").matches(text(type, "regex"))) {
                return success("successFinishTrainingPlanOfClient", 0);
            }
        }
        for (JsonElement a : answers) {
            JsonObject answer = a.getAsJsonObject().deepCopy();
            answer.add("idTreino", training.get("idTreino"));
            array("trainingFinalizations").add(answer);
        }
        array("openTrainings").remove(training);
        JsonObject done = new JsonObject();
        done.addProperty("numSocio", numSocio);
        done.addProperty("id_planoTreino", Integer.parseInt(idPlano));
        done.add("plano", training.get("plano"));
        done.addProperty("data", LocalDateTime.now().format(MINUTES));
        done.addProperty("exerciciosFinalizados", doneIn(training).size());
        done.add("idTreino", training.get("idTreino"));
        array("clientTrainings").add(done);
        return success("successFinishTrainingPlanOfClient", 1);
    }

    /** The records of one evolution of one exercise of the client, newest first. */
    private JsonObject historic(StandInServer.Request request) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement r : array("evolutionRecords")) {
            JsonObject record = r.getAsJsonObject();
            if (text(record, "numSocio").equals(request.param("fk_numSocio")) && text(record, "idExercicio").equals(request.param("fk_idMaq"))
                    && text(record, "type").equals(request.param("type"))
                    && text(record, "fk_idRelacaoEvolucaoGruposTreino").equals(request.param("fk_idRelacaoEvolucaoGruposTreino"))) records.add(record);
        }
        records.sort((a, b) -> text(b, "data").compareTo(text(a, "data")));
        JsonArray rows = new JsonArray();
        for (JsonObject record : records) {
            JsonObject row = new JsonObject();
            row.add("id", record.get("id"));
            row.add("valor", record.get("valor"));
            row.add("data", record.get("data"));
            row.add("unidade", evolutionType(record.get("fk_idRelacaoEvolucaoGruposTreino").getAsInt()).get("abreviatura"));
            row.add("fk_numFuncionario", record.get("fk_numFuncionario"));
            rows.add(row);
        }
        JsonObject reply = success("successGetHistoricOfEvolutionsByParameter", 1);
        reply.add("getHistoricOfEvolutionsByParameter", rows);
        return reply;
    }

    /** The evolution type of a record, when the value fits its rule and group; else null. */
    private JsonObject checkedType(String idRelacao, String type, String value) {
        JsonObject evolution = find(array("evolutionTypes"), "idRelacaoEvolucaoGruposTreino", idRelacao);
        if (evolution == null || !text(evolution, "idGruposPlanoTreino").equals(type) || value == null || !value.matches(text(evolution, "regex"))) return null;
        return evolution;
    }

    /** Records a value (in the open training of the letter, if any) and answers the goals it reached. */
    private JsonObject addEvolution(StandInServer.Request request) {
        String numSocio = request.param("numSocio"), idExercicio = request.param("idExercicio");
        String idRelacao = request.param("fk_idRelacaoEvolucaoGruposTreino"), value = request.param("registo");
        if (checkedType(idRelacao, request.param("type"), value) == null || idExercicio == null) return success("success", 0);
        int id = 1;
        for (JsonElement r : array("evolutionRecords")) id = Math.max(id, r.getAsJsonObject().get("id").getAsInt() + 1);
        JsonObject training = openTraining(numSocio, request.param("id_planoTreino"), request.param("plano"));
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.addProperty("numSocio", Integer.parseInt(numSocio));
        record.addProperty("idExercicio", idExercicio);
        record.addProperty("fk_idRelacaoEvolucaoGruposTreino", Integer.parseInt(idRelacao));
        record.addProperty("type", Integer.parseInt(request.param("type")));
        record.addProperty("valor", value);
        record.addProperty("data", LocalDateTime.now().format(MINUTES));
        record.addProperty("fk_numFuncionario", Integer.parseInt(request.numFuncionario));
        record.addProperty("id_planoTreino", request.param("id_planoTreino"));
        record.addProperty("plano", request.param("plano"));
        record.add("idTreino", training == null ? null : training.get("idTreino"));
        array("evolutionRecords").add(record);

        JsonArray reached = new JsonArray();
        for (JsonElement g : array("evolutionGoals")) {
            JsonObject goal = g.getAsJsonObject();
            if (text(goal, "numSocio").equals(numSocio) && text(goal, "idExercicio").equals(idExercicio) && text(goal, "fk_idRelacaoEvolucaoGruposTreino").equals(idRelacao)
                    && text(goal, "dataAtingida") == null && Double.parseDouble(value) >= goal.get("valor").getAsDouble()) {
                goal.addProperty("dataAtingida", LocalDate.now().toString());
                JsonObject row = new JsonObject();
                row.add("nomeMeta", goal.get("nomeMeta"));
                row.addProperty("diffDays", ChronoUnit.DAYS.between(LocalDate.parse(text(goal, "dataInicio")), LocalDate.now()));
                reached.add(row);
            }
        }
        JsonObject reply = success("success", 1);
        reply.add("goalsReached", reached);
        return reply;
    }

    private JsonObject updateEvolution(StandInServer.Request request) {
        JsonObject record = find(array("evolutionRecords"), "id", request.param("idRegist"));
        if (record == null || !text(record, "type").equals(request.param("type"))
                || checkedType(text(record, "fk_idRelacaoEvolucaoGruposTreino"), request.param("type"), request.param("value")) == null) {
            return success("successUpdateEvolutions", 0);
        }
        record.addProperty("valor", request.param("value"));
        return success("successUpdateEvolutions", 1);
    }

    private JsonObject deleteEvolution(StandInServer.Request request) {
        JsonObject record = find(array("evolutionRecords"), "id", request.param("idRegist"));
        if (record == null || !text(record, "type").equals(request.param("type"))) {
            JsonObject reply = success("successDeleteEvolutions", 0);
            reply.addProperty("message", "Registo não encontrado.");
            return reply;
        }
        array("evolutionRecords").remove(record);
        JsonObject reply = success("successDeleteEvolutions", 1);
        reply.addProperty("message", "Registo eliminado.");
        return reply;
    }

    /** chartIndex page: the client's values of one evolution of one exercise in the last days. */
    String evolutionChartPage(StandInServer.Request request) {
        int interval = Integer.parseInt(request.param("interval"));
        String since = LocalDate.now().minusDays(interval).toString();
        StringBuilder rows = new StringBuilder();
        for (JsonElement r : array("evolutionRecords")) {
            JsonObject record = r.getAsJsonObject();
            if (text(record, "numSocio").equals(request.param("numSocio")) && text(record, "idExercicio").equals(request.param("idExe"))
                    && text(record, "fk_idRelacaoEvolucaoGruposTreino").equals(request.param("id")) && text(record, "data").compareTo(since) >= 0) {
                rows.append("<tr><td>").append(text(record, "data")).append("</td><td>").append(text(record, "valor")).append("</td></tr>");
            }
        }
        return "<html><body><h1>" + request.param("desc") + " (" + request.param("unidade") + ")</h1><p>Últimos " + interval + " dias</p>"
                + (rows.length() == 0 ? "<p>Sem registos neste período.</p>" : "<table>" + rows + "</table>") + "</body></html>";
    }

    /** charts/index.php: the client's trainings of the plan. */
    String generalChartPage(StandInServer.Request request) {
        StringBuilder rows = new StringBuilder();
        for (JsonElement e : array("clientTrainings")) {
            JsonObject t = e.getAsJsonObject();
            if (text(t, "numSocio").equals(request.param("numSocio")) && text(t, "id_planoTreino").equals(request.param("id_planoTreino"))) {
                rows.append("<li>").append(text(t, "data")).append(" - Plano ").append(text(t, "plano")).append(": ")
                        .append(text(t, "exerciciosFinalizados")).append(" exercícios</li>");
            }
        }
        return "<html><body><h1>Plano de treino " + request.param("id_planoTreino") + "</h1>"
                + (rows.length() == 0 ? "<p>Sem treinos.</p>" : "<ul>" + rows + "</ul>") + "</body></html>";
    }

    /** The member's plan with this id, or null. */
    private JsonObject planOf(String numSocio, String idPlanoTreino) {
        JsonObject plan = ApiTrainingPlan.plan(server.store, idPlanoTreino);
        JsonElement socio = plan == null ? null : plan.getAsJsonObject("planInfo").get("fk_numSocio");
        return socio != null && !socio.isJsonNull() && socio.getAsString().equals(numSocio) ? plan : null;
    }

    /** 1 when deleted; 2 when the plan already has trainings; 0 when the member has no such plan. */
    private JsonObject deleteTrainingPlan(String numSocio, String idPlanoTreino) {
        JsonObject plan = planOf(numSocio, idPlanoTreino);
        int success = plan == null ? 0 : 1;
        for (JsonElement e : server.store.getAsJsonArray("clientTrainings")) {
            if (plan != null && e.getAsJsonObject().get("id_planoTreino").getAsString().equals(idPlanoTreino)) success = 2;
        }
        if (success == 1) server.store.getAsJsonArray("storedTrainingPlans").remove(plan);
        JsonObject reply = new JsonObject();
        reply.addProperty("successDeleteTrainingPlan", success);
        return reply;
    }
}

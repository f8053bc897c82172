// Stand-in for apiTasks.php of the gym's API: task types, the employee's task list, adding and
// editing a task. Also the HTML page GenericWebView opens with a closed task's answers, served
// from the store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class ApiTasks implements StandInServer.Api {

    private final StandInServer server;

    ApiTasks(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement handle(String method, StandInServer.Request request) {
        switch (method) {
            case "getAllTaskTypeByEmployee": return taskTypes();
            case "getAllTasksByEmployee": return tasksOf(request);
            case "addTask": return addTask(request);
            case "updateTask": return updateTask(request);
            default: return null;
        }
    }

    private JsonObject taskTypes() {
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAllTaskTypeByEmployee", 1);
        reply.add("getAllTaskTypeByEmployee", server.store.getAsJsonArray("taskTypes"));
        return reply;
    }

    /** The tasks of the current gym that the employee is responsible for or assigned. */
    private JsonObject tasksOf(StandInServer.Request request) {
        String gym = request.param("fk_idGinasio");
        String employee = request.param("numFuncionario");
        JsonArray list = new JsonArray();
        for (JsonElement e : server.store.getAsJsonArray("tasks")) {
            JsonObject task = e.getAsJsonObject();
            if (!task.get("fk_idGinasio").getAsString().equals(gym)) continue;
            if (!task.get("numFuncionarioResponsavel").getAsString().equals(employee)
                    && !task.get("numFuncionarioAtribuidor").getAsString().equals(employee)) continue;
            list.add(row(task));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("successGetAllTasksByEmployee", 1);
        reply.add("getAllTasksByEmployee", list);
        return reply;
    }

    /** A task joined with its type, client, responsible employee and area. */
    private JsonObject row(JsonObject task) {
        JsonObject row = new JsonObject();
        row.addProperty("idTarefas", task.get("idTarefas").getAsInt());
        row.addProperty("idTipoTarefa", task.get("fk_idTipoTarefa").getAsInt());
        JsonObject type = find("taskTypes", "idTipoTarefa", task.get("fk_idTipoTarefa").getAsString());
        row.addProperty("tipoTarefa", type == null ? "" : type.get("descricao").getAsString());
        row.addProperty("fk_numSocio", task.get("fk_numSocio").getAsInt());
        JsonObject client = find("clients", "numSocio", task.get("fk_numSocio").getAsString());
        row.addProperty("nome", text(client, "nome"));
        row.addProperty("email", text(client, "email"));
        row.addProperty("numeroTelemovel", text(client, "numeroTelemovel"));
        row.addProperty("hasApp", client == null || !client.has("hasApp") ? "0" : client.get("hasApp").getAsString());
        row.addProperty("imagem", "");
        for (String key : new String[]{"data_tarefa", "hora_tarefa", "dataFimTarefa", "observacoes", "dataLembrete"}) {
            row.addProperty(key, text(task, key));
        }
        row.addProperty("idLembretesTarefas", task.has("idLembretesTarefas") ? task.get("idLembretesTarefas").getAsInt() : 0);
        row.addProperty("fk_idStatusGlobalTarefas", task.get("fk_idStatusGlobalTarefas").getAsInt());
        row.addProperty("fk_idStatusTarefa", task.get("fk_idStatusTarefa").getAsInt());
        row.addProperty("archived", task.get("archived").getAsInt());
        row.addProperty("fk_idGinasio", task.get("fk_idGinasio").getAsInt());
        row.addProperty("numFuncionarioResponsavel", task.get("numFuncionarioResponsavel").getAsString());
        JsonObject employee = find("employees", "numFuncionario", task.get("numFuncionarioResponsavel").getAsString());
        row.addProperty("responsavel", text(employee, "nickname"));
        row.addProperty("fk_idAreaResponsavel", task.get("fk_idAreaResponsavel").getAsInt());
        JsonObject area = find("responsibilityAreas", "idAreaResponsavel", task.get("fk_idAreaResponsavel").getAsString());
        row.addProperty("areaResponsabilidade", text(area, "descricao"));
        return row;
    }

    private JsonObject addTask(StandInServer.Request request) {
        JsonObject body = request.body;
        JsonObject reply = new JsonObject();
        String missing = checkTask(body);
        if (missing == null && !body.has("fk_idGinasio")) missing = "fk_idGinasio";
        if (missing != null) {
            reply.addProperty("successAddTask", 0);
            reply.addProperty("title", "Erro");
            reply.addProperty("message", "Falta " + missing + ".");
            return reply;
        }
        JsonArray tasks = server.store.getAsJsonArray("tasks");
        int id = 0;
        for (JsonElement e : tasks) id = Math.max(id, e.getAsJsonObject().get("idTarefas").getAsInt());
        JsonObject task = new JsonObject();
        task.addProperty("idTarefas", id + 1);
        task.addProperty("fk_idTipoTarefa", body.get("fk_idTipoTarefa").getAsInt());
        task.addProperty("fk_numSocio", body.get("fk_numSocio").getAsInt());
        task.addProperty("fk_idGinasio", body.get("fk_idGinasio").getAsInt());
        task.addProperty("data_tarefa", body.get("data_tarefa").getAsString());
        task.addProperty("hora_tarefa", text(body, "hora_tarefa"));
        task.addProperty("dataFimTarefa", text(body, "dataFimTarefa"));
        task.addProperty("numFuncionarioResponsavel", body.has("numFuncionarioResponsavel")
                ? body.get("numFuncionarioResponsavel").getAsString() : request.numFuncionario);
        task.addProperty("numFuncionarioAtribuidor", request.numFuncionario);
        task.addProperty("fk_idStatusGlobalTarefas", 1);
        task.addProperty("fk_idStatusTarefa", 1);
        task.addProperty("archived", 0);
        task.addProperty("observacoes", text(body, "observacoes"));
        task.addProperty("fk_idAreaResponsavel", 1);
        tasks.add(task);
        reply.addProperty("successAddTask", 1);
        reply.addProperty("title", "Tarefa criada");
        reply.addProperty("message", "A tarefa n.º " + (id + 1) + " foi criada.");
        return reply;
    }

    private JsonObject updateTask(StandInServer.Request request) {
        JsonObject body = request.body;
        JsonObject reply = new JsonObject();
        JsonObject task = body.has("idTarefas") ? find("tasks", "idTarefas", body.get("idTarefas").getAsString()) : null;
        String problem = checkTask(body);
        if (task == null || (body.has("temporaryTask") && body.get("temporaryTask").getAsInt() == 1)) problem = "a tarefa";
        if (problem != null) {
            reply.addProperty("successUpdateTask", 0);
            reply.addProperty("title", "Erro");
            reply.addProperty("message", "Falta " + problem + ".");
            return reply;
        }
        task.addProperty("fk_idTipoTarefa", body.get("fk_idTipoTarefa").getAsInt());
        task.addProperty("fk_numSocio", body.get("fk_numSocio").getAsInt());
        task.addProperty("data_tarefa", body.get("data_tarefa").getAsString());
        task.addProperty("hora_tarefa", text(body, "hora_tarefa"));
        task.addProperty("dataFimTarefa", text(body, "dataFimTarefa"));
        reply.addProperty("successUpdateTask", 1);
        reply.addProperty("title", "Tarefa atualizada");
        reply.addProperty("message", "A tarefa n.º " + task.get("idTarefas").getAsInt() + " foi atualizada.");
        return reply;
    }

    /** The first required field that is missing or unknown, or null. */
    private String checkTask(JsonObject body) {
        if (!body.has("fk_idTipoTarefa") || find("taskTypes", "idTipoTarefa", body.get("fk_idTipoTarefa").getAsString()) == null) return "o tipo de tarefa";
        if (!body.has("fk_numSocio") || find("clients", "numSocio", body.get("fk_numSocio").getAsString()) == null) return "o sócio";
        if (text(body, "data_tarefa").isEmpty()) return "a data";
        return null;
    }

    /** Page with the answers of a closed task: inquiries/taskAnswersMobile.php?idTarefas=. */
    String taskAnswersPage(StandInServer.Request request) {
        JsonObject task = find("tasks", "idTarefas", String.valueOf(request.param("idTarefas")));
        StringBuilder html = new StringBuilder("<html><body><h1>Respostas da tarefa ").append(request.param("idTarefas")).append("</h1>");
        if (task == null || !task.has("respostas")) {
            html.append("<p>Sem respostas.</p>");
        } else {
            for (JsonElement e : task.getAsJsonArray("respostas")) {
                JsonObject answer = e.getAsJsonObject();
                html.append("<p><b>").append(text(answer, "pergunta")).append("</b><br>").append(text(answer, "resposta")).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private JsonObject find(String table, String key, String value) {
        JsonArray rows = server.store.getAsJsonArray(table);
        if (rows == null || value == null) return null;
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            if (row.has(key) && row.get(key).getAsString().equals(value)) return row;
        }
        return null;
    }

    private static String text(JsonObject row, String key) {
        return row == null || !row.has(key) || row.get(key).isJsonNull() ? "" : row.get(key).getAsString();
    }
}

// Stand-in for apiTasks.php of the gym's API: task types, the employee's task list, adding and
// editing a task, and the task rows' actions (archive, observations, responsible, cancel, reopen).
// Also the HTML page GenericWebView opens with a closed task's answers and the page
// VirtualGymWebCloseTask opens to finish a task, served from the store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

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
            case "updateTasksArchivedStatus": return archive(request);
            case "addTaskObservation": return addObservation(request);
            case "updateResponsibleOfTask": return updateResponsible(request);
            case "forceToCloseTask": return forceToCloseTask(request);
            case "tasksOperation": return tasksOperation(request);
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

    /** Archives ({"archived":1}) or unarchives ({"archived":0}) the tasks in "tarefas". */
    private JsonObject archive(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        JsonArray ids = request.body.getAsJsonArray("tarefas");
        int archived = request.body.get("archived").getAsInt();
        for (JsonElement id : ids) {
            if (find("tasks", "idTarefas", id.getAsString()) == null) {
                reply.addProperty("successUpdateTasksArchivedStatus", 0);
                return reply;
            }
        }
        for (JsonElement id : ids) find("tasks", "idTarefas", id.getAsString()).addProperty("archived", archived);
        reply.addProperty("successUpdateTasksArchivedStatus", 1);
        return reply;
    }

    /** Appends an entry (nickname, text, date and a dashed line) to the task's observations. */
    private JsonObject addObservation(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        JsonObject task = find("tasks", "idTarefas", request.param("idTarefas"));
        String text = text(request.body, "observacoes");
        if (task == null || text.isEmpty()) {
            reply.addProperty("successAddTaskObservation", 0);
            return reply;
        }
        JsonObject employee = find("employees", "numFuncionario", request.param("fk_numFuncionario"));
        task.addProperty("observacoes", text(task, "observacoes") + text(employee, "nickname") + "\n\n" + text + "\n"
                + new SimpleDateFormat("dd-MM-yyyy | HH:mm").format(new Date()) + "\n------------------------------------\n");
        reply.addProperty("successAddTaskObservation", 1);
        return reply;
    }

    /**
     * Gives task idTarefa to numFuncionarioNovo, who must work in the task's gym; with
     * numFuncionarioGestorCliente, that employee also becomes the client's manager of area
     * fk_idAreaResponsavel.
     */
    private JsonObject updateResponsible(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        JsonObject task = find("tasks", "idTarefas", request.param("idTarefa"));
        JsonObject employee = find("employees", "numFuncionario", request.param("numFuncionarioNovo"));
        if (task == null || employee == null || !employee.getAsJsonArray("gyms").contains(task.get("fk_idGinasio"))) {
            reply.addProperty("successUpdateResponsibleOfTask", 0);
            return reply;
        }
        task.addProperty("numFuncionarioResponsavel", employee.get("numFuncionario").getAsString());
        if (request.param("numFuncionarioGestorCliente") != null) {
            JsonObject client = find("clients", "numSocio", task.get("fk_numSocio").getAsString());
            int area = request.body.get("fk_idAreaResponsavel").getAsInt();
            JsonArray managers = client.getAsJsonArray("managers");
            for (int i = managers.size() - 1; i >= 0; i--) {
                if (managers.get(i).getAsJsonObject().get("fk_idAreaResponsavel").getAsInt() == area) managers.remove(i);
            }
            JsonObject manager = new JsonObject();
            manager.addProperty("fk_idAreaResponsavel", area);
            manager.addProperty("numFuncionario", employee.get("numFuncionario").getAsInt());
            managers.add(manager);
        }
        reply.addProperty("successUpdateResponsibleOfTask", 1);
        return reply;
    }

    /** Cancels the open task idTarefa with status fk_idStatusTask (6 late, 7 on time). */
    private JsonObject forceToCloseTask(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        JsonObject task = find("tasks", "idTarefas", request.param("idTarefa"));
        if (task == null || task.get("fk_idStatusGlobalTarefas").getAsInt() != 1) {
            reply.addProperty("successForceToCloseTask", 0);
            reply.addProperty("title", "Tarefa não cancelada");
            reply.addProperty("message", "A tarefa n.º " + request.param("idTarefa") + " já não está aberta.");
            return reply;
        }
        task.addProperty("fk_idStatusTarefa", Integer.parseInt(request.param("fk_idStatusTask")));
        task.addProperty("fk_idStatusGlobalTarefas", 3);
        task.addProperty("fk_idFuncionarioFinalizou", request.numFuncionario);
        reply.addProperty("successForceToCloseTask", 1);
        reply.addProperty("title", "Tarefa cancelada");
        reply.addProperty("message", "A tarefa n.º " + request.param("idTarefa") + " foi cancelada.");
        return reply;
    }

    /**
     * Operations on a list of tasks. Only operationType 5 (reopen) is known: each task of
     * updateTasksList must be cancelled (3) or asleep (4); it opens again with the date in toUpdate.
     */
    private JsonObject tasksOperation(StandInServer.Request request) {
        JsonObject reply = new JsonObject();
        JsonArray list = request.body.getAsJsonArray("updateTasksList");
        String problem = request.body.getAsJsonObject("operation").get("operationType").getAsInt() == 5 ? null : "Operação desconhecida.";
        for (int i = 0; problem == null && i < list.size(); i++) {
            JsonObject task = find("tasks", "idTarefas", list.get(i).getAsJsonObject().get("idTarefas").getAsString());
            if (task == null || task.get("fk_idStatusGlobalTarefas").getAsInt() < 3) problem = "Só se reabrem tarefas canceladas ou adormecidas.";
        }
        if (problem != null) {
            reply.addProperty("successTasksOperation", 0);
            reply.addProperty("title", "Tarefa não reaberta");
            reply.addProperty("message", problem);
            return reply;
        }
        for (JsonElement e : list) {
            JsonObject item = e.getAsJsonObject();
            JsonObject task = find("tasks", "idTarefas", item.get("idTarefas").getAsString());
            task.addProperty("fk_idStatusGlobalTarefas", 1);
            task.addProperty("fk_idStatusTarefa", 1);
            task.remove("fk_idFuncionarioFinalizou");
            task.addProperty("data_tarefa", item.getAsJsonObject("toUpdate").get("data_tarefa").getAsString());
            task.addProperty("hora_tarefa", text(item.getAsJsonObject("toUpdate"), "hora_tarefa"));
        }
        reply.addProperty("successTasksOperation", 1);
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

    /**
     * The page that finishes a task: FinishTask/<numFuncionario>/<idTarefa>/8/<token> (the path is in
     * the parameter "path"; the token is the path's, as the WebView sends no header). A GET shows a
     * form for the responsible employee of an open task; its POST stores the answer, closes the task
     * and reports "1##message" on the console, as the app reads it. Otherwise the page reports -1.
     */
    String finishTaskPage(StandInServer.Request request) {
        String[] path = request.param("path").split("/");
        JsonObject task = path.length == 5 ? find("tasks", "idTarefas", path[2]) : null;
        String problem = null;
        if (path.length != 5 || !path[1].equals(server.tokens.get(path[4]))) problem = "Sessão expirada.";
        else if (task == null || task.get("fk_idStatusGlobalTarefas").getAsInt() != 1) problem = "A tarefa já não está aberta.";
        else if (!task.get("numFuncionarioResponsavel").getAsString().equals(path[1])) problem = "Só o responsável finaliza a tarefa.";
        if (problem != null) return consolePage("-1##" + problem);
        String resposta = request.param("resposta");
        if (resposta == null) {
            return "<html><body><form method=\"post\"><label>Resultado<textarea name=\"resposta\"></textarea></label>"
                    + "<button type=\"submit\">Finalizar</button></form></body></html>";
        }
        if (resposta.trim().isEmpty()) return consolePage("0##Escreve o resultado da tarefa.");
        JsonArray respostas = new JsonArray();
        JsonObject answer = new JsonObject();
        answer.addProperty("pergunta", "Resultado");
        answer.addProperty("resposta", resposta);
        respostas.add(answer);
        task.add("respostas", respostas);
        task.addProperty("fk_idStatusGlobalTarefas", 2);
        task.addProperty("fk_idStatusTarefa", 5);
        task.addProperty("data_conclusao", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        task.addProperty("fk_idFuncionarioFinalizou", path[1]);
        return consolePage("1##A tarefa n.º " + path[2] + " foi finalizada.");
    }

    private static String consolePage(String message) {
        return "<html><body><script>console.log(\"" + message + "\");</script></body></html>";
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

// Stand-in for the customised week-view fork's WeekViewEvent (see the class comment).
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Stand-in for the customised week-view fork's WeekViewEvent, which no registry serves. It
 * replaces the served 1.2.6 class (build/aapt.sh leaves that one out) and is written from its
 * callers: the served WeekView (the two constructors, the getters and setColor) and the calendar,
 * which keeps each event's details in a map of Strings (setTaskDetails / getTaskDetails).
 */
public class WeekViewEvent {

    /**
     * Two events are equal here only if they are the same object, because this stub defines no
     * equals or hashCode; the public 1.2.6 WeekViewEvent counts two events as equal when this id
     * matches.
     */
    private long mId;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private String mName;
    private String mLocation;
    private int mColor;
    private HashMap<String, String> taskDetails = new HashMap<>();

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this(id, name, null, startTime, endTime);
    }

    // WeekView uses this one to split an event that spans several days.
    public WeekViewEvent(long id, String name, String location, Calendar startTime, Calendar endTime) {
        this.mId = id;
        this.mName = name;
        this.mLocation = location;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public long getId() {
        return mId;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * The event's details, by key; the caller may add more.
     */
    public HashMap<String, String> getTaskDetails() {
        return taskDetails;
    }

    /**
     * Details of a task ("T", or "TT" for a temporary one).
     */
    public void setTaskDetails(String type, String idTipoTarefa, String tipoTarefa, String nome, String numSocio, String gestor,
                               String statusTarefa, String corTarefa, String responsavel, String idConfirmacao, String corConfirmacao,
                               String observacoes, String dataFinalTarefa, String idTarefa, String data_tarefa, String hora_tarefa,
                               String showDateTime, String numFuncionarioResponsavel, String cargoResponsavel, String temCodigo,
                               String temPt, String temDataHora, String finalizarMobile, String codigo, String fk_idStatusTarefa,
                               String numeroTelemovel, String email, String hasApp, String profiles, String idStatusClientes,
                               String dataInscricao, String dataUltimaEntrada, String dataDeNascimento, String isPT, String archived) {
        taskDetails.put("type", type);
        taskDetails.put("idTipoTarefa", idTipoTarefa);
        taskDetails.put("tipoTarefa", tipoTarefa);
        taskDetails.put("nome", nome);
        taskDetails.put("numSocio", numSocio);
        taskDetails.put("gestor", gestor);
        taskDetails.put("statusTarefa", statusTarefa);
        taskDetails.put("corTarefa", corTarefa);
        taskDetails.put("responsavel", responsavel);
        taskDetails.put("idConfirmacao", idConfirmacao);
        taskDetails.put("corConfirmacao", corConfirmacao);
        taskDetails.put("observacoes", observacoes);
        taskDetails.put("dataFinalTarefa", dataFinalTarefa);
        taskDetails.put("idTarefa", idTarefa);
        taskDetails.put("data_tarefa", data_tarefa);
        taskDetails.put("hora_tarefa", hora_tarefa);
        taskDetails.put("showDateTime", showDateTime);
        taskDetails.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        taskDetails.put("cargoResponsavel", cargoResponsavel);
        taskDetails.put("temCodigo", temCodigo);
        taskDetails.put("temPt", temPt);
        taskDetails.put("temDataHora", temDataHora);
        taskDetails.put("finalizarMobile", finalizarMobile);
        taskDetails.put("codigo", codigo);
        taskDetails.put("fk_idStatusTarefa", fk_idStatusTarefa);
        taskDetails.put("numeroTelemovel", numeroTelemovel);
        taskDetails.put("email", email);
        taskDetails.put("hasApp", hasApp);
        taskDetails.put("profiles", profiles);
        taskDetails.put("idStatusClientes", idStatusClientes);
        taskDetails.put("dataInscricao", dataInscricao);
        taskDetails.put("dataUltimaEntrada", dataUltimaEntrada);
        taskDetails.put("dataDeNascimento", dataDeNascimento);
        taskDetails.put("isPT", isPT);
        taskDetails.put("archived", archived);
    }

    /**
     * Details of a blocked period ("B").
     */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String titulo, String observacoes,
                               String employees, String taskTypes, String scheduleTypes, String id) {
        taskDetails.put("type", type);
        taskDetails.put("idtipoHorario", idtipoHorario);
        taskDetails.put("tipoHorario", tipoHorario);
        taskDetails.put("titulo", titulo);
        taskDetails.put("observacoes", observacoes);
        taskDetails.put("employees", employees);
        taskDetails.put("taskTypes", taskTypes);
        taskDetails.put("scheduleTypes", scheduleTypes);
        taskDetails.put("id", id);
    }

    /**
     * Details of an employee's schedule entry ("AG").
     */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String nickname, String titulo,
                               String cargoResponsavel, String numFuncionarioResponsavel, String observacoes) {
        taskDetails.put("type", type);
        taskDetails.put("idtipoHorario", idtipoHorario);
        taskDetails.put("tipoHorario", tipoHorario);
        taskDetails.put("nickname", nickname);
        taskDetails.put("titulo", titulo);
        taskDetails.put("cargoResponsavel", cargoResponsavel);
        taskDetails.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        taskDetails.put("observacoes", observacoes);
    }
}

package com.syrevan.EVOCHealthClub.library;

/**
 * One option of a dynamic filter (a task type, a role, an employee, a gym ...), with the flag
 * that says whether it is ticked.
 * The same object carries the permissions of a task type or a schedule type, as the calendar and
 * the task list read them from the filter tables.
 */
public class Filtro {

    public Integer id;
    public String desc;
    public boolean active;

    // Schedule types (relacaoFiltrosTipoHorario): may the user create, edit or remove one, the raw
    // permission values (0 none, 1 own only, 2 anyone) and how many days back each is allowed.
    public boolean add, edit, remove;
    public int addInt, editInt, removeInt;
    public int addTime, editTime, removeTime;

    // Task types (relacaoFiltrosTipoTarefa): 0 none, 1 the responsible employee only, 2 anyone.
    public Integer addTask = 0, editTaskHour = 0, editTaskEmp = 0, cancelTask = 0, reopenTask = 0;

    // Task types that are main tasks with date and time may be blocked in a schedule block.
    public boolean blockable = false;

    public Filtro(Integer id, String desc, boolean active) {
        this.id = id;
        this.desc = desc;
        this.active = active;
    }
}

package com.syrevan.EVOCHealthClub.library;

/**
 * One filter type of the dynamic filters. A type with a table name lists its options (Filtro) in
 * the screens' maps under that name. A type whose table name is the text "null" has no options:
 * its value is in filterResult, in the form its widgetTypeTag describes (see DinamicFilterDialog)
 * or free text.
 */
public class TipoFiltros {

    public int idTiposFiltro;
    public String descricao;
    public String tableName;
    public String widgetTypeTag;
    public boolean active;
    // Never null: the screens compare it with "" before reading it.
    public String filterResult = "";

    public TipoFiltros(int idTiposFiltro, String descricao, String tableName, String widgetTypeTag) {
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
        this.widgetTypeTag = widgetTypeTag;
    }
}

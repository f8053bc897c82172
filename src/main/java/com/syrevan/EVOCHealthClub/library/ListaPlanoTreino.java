package com.syrevan.EVOCHealthClub.library;

public class ListaPlanoTreino {

    private static ListaPlanoTreino singletonInstance;

    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }

    public void removeSingletonInstance() {
        singletonInstance = null;
    }
}

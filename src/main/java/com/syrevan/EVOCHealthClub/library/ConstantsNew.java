package com.syrevan.EVOCHealthClub.library;

public class ConstantsNew {

    public static boolean canUpdateClubPreDefinedPlans = false;
}

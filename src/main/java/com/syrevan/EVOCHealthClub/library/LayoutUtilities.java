package com.syrevan.EVOCHealthClub.library;

public class LayoutUtilities {

    public static int languageProduction = 0;
}

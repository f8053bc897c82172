package com.syrevan.EVOCHealthClub.library;

public class ConstantsNew {

    public static boolean canUpdateClubPreDefinedPlans = false;

    /**
     * Base of the exercise images; an exercise's s3Filepath is appended to it.
     */
    public static final String IMAGE_EXERCISES_URL = "https://cdn.fitnessapp.example/";

    /**
     * Result codes of the block details screen: whether the caller must reload the block.
     */
    public static final int OPEN_BLOCK_DETAILS_NO_RELOAD = 3001;
    public static final int OPEN_BLOCK_DETAILS_RELOAD = 3002;

    /**
     * Request code of the reservation suggestions opened from the calendar.
     */
    public static final int PRE_RESERVES_REQUEST_CODE = 3003;
}

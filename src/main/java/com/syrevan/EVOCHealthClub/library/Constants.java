/*
 * Holds the app's fixed values: the server base address and gym names, endpoint paths (most with a
 * preset method query), absolute image and chart addresses, plan-type labels, two tables of
 * integer limits, content types and a preferences name. Every member is static, so values are
 * shared across the process and read without an instance. Only the exercise-images address and the
 * base address can be replaced at startup, through JVM system properties. The remaining methods
 * take a Context and gym names and return nothing.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;

public class Constants {

	public static final String AMAZON_GYM_NAME = "EVOCHealthClub";
	/**
	 * Read once when the class initializes: if the system property evoc.imagesUrl is set, its
	 * value is used, otherwise the fixed CDN path is used, and later property changes have no
	 * effect. The user, employee and group-class image addresses below are plain literals and do
	 * not follow this override.
	 */
	public static final String AMAZON_IMAGES_URL = System.getProperty("evoc.imagesUrl", "https://cdn.fitnessapp.example/images/EVOCHealthClub/exercises/");
	public static final String AMAZON_USER_IMAGES_URL = "https://cdn.fitnessapp.example/images/EVOCHealthClub/users/";
	public static final String AMAZON_USER_IMAGES_URL_PROF = "https://cdn.fitnessapp.example/images/EVOCHealthClub/users/employees/";
	public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://cdn.fitnessapp.example/images/EVOCHealthClub/group_classes/mobile/";
	
	public static final String BASE_URL = System.getProperty("evoc.baseUrl", "https://"+AMAZON_GYM_NAME.toLowerCase()+".fitnessapp.example/");  
	/**
	 * Has no method query, unlike most paths here, so a caller must add its own ?method=... before
	 * any other parameters.
	 */
	public static final String TRAINING_PLAN_URL = "api.php";
	/**
	 * Starts with a slash, unlike the api.php paths; PRINT_API_TRAINING_PLAN_URL is the same
	 * script with no method preset.
	 */
	public static final String PRINT_TRAINING_PLAN_URL = "/pdf.php?method=generateTrainingPlanInPDF";
	public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
	/**
	 * These paths already carry ?method=, so any extra parameters must be joined with & rather
	 * than a second ?.
	 */
	public static final String EVOLUTION_CARDIO_URL = "api.php?method=addCardioEvolutions";
	public static final String EVOLUTION_BODYBUILDING_URL = "api.php?method=addBodyBuildingEvolutions";
	public static final String EVOLUTION_FUNCTIONALTRAINING_URL = "api.php?method=addFunctionalTrainingEvolutions";
	public static final String LOGIN_URL = "apiUsers.php?method=loginUserEmployee";
	public static final String REGIST_URL = "apiUsers.php?method=insertUser";
	/**
	 * Unlike the apiX.php paths, these three name whole scripts in a separate folder and carry no
	 * method query.
	 */
	public static final String UPDATE_USER_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile.php";
	public static final String UPDATE_USER_PHOTO_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
	public static final String CREATE_USER_URL = "aws_sdk/aws-php-sample/sample_upload_mobile.php";
	public static final String GCM_ADD_REGID_URL = "apiPushNotifications.php?method=addEmployeeGCM";
	public static final String USERS_URL = "apiUsers.php";
	
	public static final String TASKS_URL = "apiTasks.php";
	public static final String URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS = "api.php?method=updateRegistInHistoricOfEvolutions";
	
	/**
	 * Full addresses over plain http on a fixed host, so overriding evoc.baseUrl leaves these
	 * three unchanged; the general and group-class history chart addresses are built from BASE_URL
	 * instead.
	 */
	public static final String URL_MUSCULACAO_CHARTS = "http://www.fitnessapp.example/EVOCHealthClub/charts/areaChart/indexMusculacao.php";
	public static final String URL_CARDIO_CHARTS = "http://www.fitnessapp.example/EVOCHealthClub/charts/areaChart/indexCardio.php";
	public static final String URL_TREINOFUNCIONAL_CHARTS = "http://www.fitnessapp.example/EVOCHealthClub/charts/areaChart/indexTreinoFuncional.php";
	public static final String URL_GERAL_CHARTS = Constants.BASE_URL + "charts/index.php";
	
	public static final String URL_GROUP_CLASSES_HISTORY_CHARTS = Constants.BASE_URL + "charts/groupClasses/historyAssiduityMobile.php";
	 
	public static final int GREEN_COLOR = 155;
	public static final int RED_COLOR = 155;
	public static final int BLUE_COLOR = 155;
	
    /**
     * Exact upper-case labels, one containing Ç, so string matching against them is case- and
     * accent-sensitive, and the source encoding must preserve that character.
     */
    public static final String TIPO_PLANO_MUSCULACAO = "MUSCULAÇÃO";
    public static final String TIPO_PLANO_TREINO_FUNCIONAL = "TREINO FUNCIONAL";
    public static final String TIPO_PLANO_CARDIO = "CARDIO FITNESS";
    public static final String TIPO_PLANO_ALONGAMENTOS = "ALONGAMENTOS";
    
    /**
     * Limits come in sets keyed by the suffix 25 to 65, each set holding E, B, G and W values; for
     * each letter the values never decrease as the suffix grows, e.g. E runs 10, 15, 18, 20, 21.
     */
    public static final int MAX_E_MG_25 = 10;
    public static final int MAX_B_MG_25 = 24;
    public static final int MAX_G_MG_25 = 16;
    public static final int MAX_W_MG_25 = 20;
    
    public static final int MAX_E_MG_35 = 15;
    public static final int MAX_B_MG_35 = 24;
    public static final int MAX_G_MG_35 = 20;
    public static final int MAX_W_MG_35 = 22;
    
    public static final int MAX_E_MG_45 = 18;
    public static final int MAX_B_MG_45 = 29;
    public static final int MAX_G_MG_45 = 23;
    public static final int MAX_W_MG_45 = 25;
    
    public static final int MAX_E_MG_55 = 20;
    public static final int MAX_B_MG_55 = 30;
    public static final int MAX_G_MG_55 = 25;
    public static final int MAX_W_MG_55 = 27;
    
    public static final int MAX_E_MG_65 = 21;
    public static final int MAX_B_MG_65 = 30;
    public static final int MAX_G_MG_65 = 25;
    public static final int MAX_W_MG_65 = 27;
    
    /**
     * The W_ sets mirror the plain sets suffix for suffix and letter for letter, and every W_
     * value is higher than its plain counterpart, e.g. W_MAX_E_MG_25 is 19 against 10. Keep both
     * tables in step when editing either.
     */
    public static final int W_MAX_E_MG_25 = 19;
    public static final int W_MAX_B_MG_25 = 31;
    public static final int W_MAX_G_MG_25 = 25;
    public static final int W_MAX_W_MG_25 = 28;
    
    public static final int W_MAX_E_MG_35 = 20;
    public static final int W_MAX_B_MG_35 = 33;
    public static final int W_MAX_G_MG_35 = 25;
    public static final int W_MAX_W_MG_35 = 29;
    
    public static final int W_MAX_E_MG_45 = 23;
    public static final int W_MAX_B_MG_45 = 36;
    public static final int W_MAX_G_MG_45 = 29;
    public static final int W_MAX_W_MG_45 = 32;
    
    public static final int W_MAX_E_MG_55 = 25;
    public static final int W_MAX_B_MG_55 = 38;
    public static final int W_MAX_G_MG_55 = 31;
    public static final int W_MAX_W_MG_55 = 34;
    
    public static final int W_MAX_E_MG_65 = 26;
    public static final int W_MAX_B_MG_65 = 38;
    public static final int W_MAX_G_MG_65 = 32;
    public static final int W_MAX_W_MG_65 = 35;
    
	
	/**
	 * The same four plan types as the TIPO_PLANO labels, written as ASCII identifiers without
	 * spaces or accents.
	 */
	public static final String CLASS_PLANO_CARDIO = "CardioFitness";
	public static final String CLASS_PLANO_MUSCULACAO = "Musculacao";
	public static final String CLASS_PLANO_TREINO_FUNCIONAL = "TreinoFuncional"; 
	public static final String CLASS_PLANO_ALONGAMENTOS = "Alongamentos";
	
	//TASKS
	public static final String TASKS_UPDATE_OBSERVATIONS = "apiTasks.php?method=updateObservationOfTask";
	/**
	 * Task actions share the apiTasks.php script named by TASKS_URL and differ only in the method
	 * query.
	 */
	public static final String CLOSE_TASK = "apiTasks.php?method=closeTask";
	public static final String CANCEL_TASK = "apiTasks.php?method=forceToCloseTask";
	public static final String UPDATE_RESPONSIBLE_OF_TASK = "apiTasks.php?method=updateResponsibleOfTask";

	public static final String PREFS_NAME = "com.ovg_manager";
	public static final String CONTENT_TYPE_PDF = "application/pdf";
	public static final String CONTENT_TYPE_JSON = "application/json";
	
	public static final String URL_FINALIZE_TRAINING_PLAN = "api.php?method=finishTrainingPlanOfClient";
	
	//----------------------------------------------------------------------------------------------
	/* Características do Ginásio */
	//----------------------------------------------------------------------------------------------
	
	public static final String GYM_NAME = "Sample Gym";
	/**
	 * GYM_NAME_SHORT, WEB_SERVICES_GYM_NAME and AMAZON_GYM_NAME are separate literals with equal
	 * text, so changing one does not change the others; only AMAZON_GYM_NAME feeds the default
	 * BASE_URL.
	 */
	public static final String GYM_NAME_SHORT = "EVOCHealthClub";
	public static final String WEB_SERVICES_GYM_NAME = "EVOCHealthClub";
	
	public static final String GETALLGYMSOFEMPLOYEES = "apiUsers.php?method=getAllGymsOfEmployees";
	public static final String URL_GET_ALL_GROUP_CLASSES_FUNC = "apiGroupClasses.php?method=getAllGroupClassesMapByEmployee";
	public static final String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";
	public static final String URL_GROUP_CLASSES_BLOCK_CLIENT = "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses";
	public static final String URL_GROUP_CLASSES_REMOVE_RESERVE = "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";
	public static final String URL_GROUP_CLASSES_REMOVE_PRE_RESERVE = "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses";
	public static final String URL_GET_HISTORY_ALL_GROUP_CLASSES_FROM_ID = "apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass";
	
	
	/**
	 * Unlike the other fields this is not final, and arrays are mutable, so any code can replace
	 * the reference or edit its entries, and every reader in the process sees the change. It holds
	 * one entry; the trailing comma is legal in Java array initializers.
	 */
	public static String[] VERIFY_GYM_GROUP_CLASSES_PRESENCE = { 
		"Arena",
		};
	
	public static final String URL_GET_LAST_PHYSICALCONDICTION = "apiUsers.php?method=getLastPhysicConditionEvaluation";

	
	/**
	 * All notification calls go through apiUsers.php and are told apart only by their method
	 * query.
	 */
	public static final String URL_GET_ALL_NOTIFICATIONS = "apiUsers.php?method=getAllNotificationsOfEmployee";
	public static final String URL_GET_NUMBER_OF_NOTIFICATIONS = "apiUsers.php?method=getNumberOfUnreadNotificationsOfEmployee";
	public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT = "apiUsers.php?method=getAllNotificationDetailsOfEmployeeBySubject";
	public static final String URL_POST_SEND_NOTIFICATION = "apiUsers.php?method=sendNotificationToClientOrEmployee";
	public static final String URL_POST_SEND_MULTIPLE_NOTIFICATION = "apiUsers.php?method=sendNotificationToMultipleClients";
	public static final String URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE = "apiUsers.php?method=deleteNotificationOfClientOrEmployee";
	public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION = "apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject";
	public static final String URL_NOTIFICATION_READED = "apiUsers.php?method=setNotificationAsReaded";
	public static final String URL_GET_DETAILS_NOTIFICATIONS = "apiUsers.php?method=getAllNotificationDetails";
	
	
	/**
	 * The gym-name fields are final, so neither overload can reassign them.
	 */
	public static void updateGymName(Context context, String gymName,
			String gymShortName) {
	}

	private static void showAlertDialogMessage(Context context, 
			String title, String message) {
	}

	/**
	 * This overload adds a web-services name, matching WEB_SERVICES_GYM_NAME alongside GYM_NAME
	 * and GYM_NAME_SHORT.
	 */
	public static void updateGymName(Context context, String gymName,
			String gymShortName, String webServicesGymName) {
	}


	
}

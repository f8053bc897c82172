/*
 * Loads one member's training plan from the REST API and spreads the JSON reply over the shared
 * ListaPlanoTreino singleton, the "com.ovg_manager" SharedPreferences file and two static fields.
 * loadTrainingPlan sends the request; on a successful reply it runs three parsers in a fixed order
 * (exercises, plan details, plan list and daily rotation), and each runs only if the one before
 * returned true. The last parser reports success through Observer.initPlan, and any failure along
 * the way reports initPlan(false, 'A'). A reply whose "status" field is outside 200–299 saves the
 * request arguments, registers this loader as a TokenObserver and asks for a new token.
 * onTokenChange then either replays the saved request or sends the user back to login.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymMainLoginActivity;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed in must be an Activity, because both the token refresh call and the logout
 * path in onTokenChange cast it to Activity.
 */
public class TrainingPlanLoader implements TokenObserver {
    private Observer observer;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Static, so it is shared by every loader. Each parse of a plan overwrites it with the reply's
     * defaultVideoLink.
     */
    public static String defaultVideoLink = "";
    /**
     * Points at the singleton plan; loadTrainingPlan fetches it again before every request.
     */
    private ListaPlanoTreino planoTreino;
    /**
     * numEsquema from the last successful reply; it is also saved as a string in prefs.
     */
    private Integer numEsquemaInt;
    /**
     * Set to 1 while a rejected request waits for a new token, and null otherwise; onTokenChange
     * replays only when it is 1.
     */
    private Integer requestToReload = null;
    /**
     * Arguments of the rejected request, kept so onTokenChange can replay it; cleared after the
     * replay.
     */
    private Integer numSocioToReload= null;
    private Integer id_planoTreinoToReload= null;
    /**
     * Assigned only when a token refresh is started, so it stays null until the first rejected
     * reply.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Static list of open plan names; null until getTrainingPlans succeeds once, then replaced by
     * a fresh list on each success.
     */
    public static ArrayList<String> openPlans;

    /**
     * Only stores references; no request is made until loadTrainingPlan is called.
     */
    public TrainingPlanLoader(Observer observer, Context context) {
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        this.observer = observer;
        this.context = context;
        // Same preferences file that the request, the parsers and the logout path read and write.
        prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }


    /**
     * Asynchronous: it returns at once, and the outcome arrives later through the observer's
     * initPlan, either from the handler below or from a replay after a token refresh.
     */
    public void loadTrainingPlan(final Integer numSocio, final Integer id_planoTreino){
        // Removes the singleton and asks for it again, so this field refers to whatever instance
        // the singleton holds from now on, before any reply is parsed.
        planoTreino.removeSingletonInstance();
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        RequestParams params = new RequestParams();
        params.put("numSocio", String.valueOf(numSocio));
        params.put("id_planoTreino", id_planoTreino);
        // If no employee number has been saved, an empty string is sent.
        params.put("numFuncionario", prefs.getString("numFuncionario",""));

        // Copies the stored token into RestClient's static field on every call. A replay after a
        // refresh therefore picks up the new token. If none was saved, the literal default
        // "accessToken" is used.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // A network error or an HTTP status outside the success range goes to onFailure; every
        // other reply is handled in onSuccess.
        RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // If decoding fails, s stays empty. The JSONObject parse of it then throws, and
                // the second try below reports initPlan(false, 'A').
                String s = "";

                try {
                    s = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // This first parse only looks for an API-level status; a parse error here is just
                // printed, and the second parse decides the outcome.
                try {
                    JSONObject response = new JSONObject(s);
                    if(response.has("status")){
                        // Only a reply that has a "status" field is checked. For example, status
                        // 401 starts a token refresh, while status 200 or no status field falls
                        // through to normal parsing.
                        if(response.getInt("status")<200 || response.getInt("status")>299){
                            // The loader registers itself before the refresh starts, so it is
                            // already listening when onTokenChange is called.
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(TrainingPlanLoader.this);
                            // These saved values let onTokenChange call loadTrainingPlan again
                            // with the same member and plan.
                            requestToReload = 1;
                            numSocioToReload = numSocio;
                            id_planoTreinoToReload = id_planoTreino;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((Activity) context, context,null);
                            // Parsing is skipped, and the observer gets nothing for this attempt.
                            // Its result comes from the replay, or the user is sent to login.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The reply is parsed again; a missing key or malformed JSON here ends in
                // initPlan(false, 'A').
                try {
                    JSONObject response = new JSONObject(s);

                    // The reply's success flag must equal 1. Any other value reports failure, and
                    // a missing flag throws, which also reports failure.
                    if (Integer.valueOf(response.getInt("successGetTrainingPlanInformationById")) == 1) {
                        numEsquemaInt = response.getInt("numEsquema");
                        // numEsquema and id_planoTreino are saved before the exercises are parsed,
                        // so they stay in prefs even if a later step fails.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("numEsquema", String.valueOf(numEsquemaInt));
                        editor.putString("id_planoTreino", String.valueOf(id_planoTreino));
                        editor.apply();
                        // Short-circuit chain: plan details are parsed only after the exercises
                        // succeed, and the plan list only after both.
                        boolean resultSucessoPlano = preencherExerciciosPlanoTreino(s);
                        if (resultSucessoPlano) {
                            //Preencher dados inicio fim plano treino
                            resultSucessoPlano = preencherDadosPlanoTreino(s);
                        }
                        // On success getTrainingPlans itself calls initPlan(true, ...).
                        // initPlan(false, 'A') is therefore sent here only when one of the three
                        // steps returned false.
                        resultSucessoPlano = resultSucessoPlano ? getTrainingPlans(s) : resultSucessoPlano;
                        if (!resultSucessoPlano) {
                            observer.initPlan(false, 'A');
                        }
                    }
                    else {
                        observer.initPlan(false, 'A');
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    observer.initPlan(false, 'A');
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Transport or HTTP-level failure: no token refresh is tried, and failure is
                // reported with the default letter 'A'.
                observer.initPlan(false, 'A');
            }
        });
    }


    /**
     * Fills the singleton with one typed entry per element of planExercises, then the evolution
     * types grouped by training group, then the optional end-of-plan evolution types. A
     * JSONException at any point returns false. Entries already inserted stay in the singleton.
     */
    private boolean preencherExerciciosPlanoTreino(String s){
        try {

            // defaultVideoLink is required; if it is missing, the whole parse returns false before
            // any exercise is read.
            defaultVideoLink = new JSONObject(s).getString("defaultVideoLink");
            SubPlanoTreino treino;
            JSONArray response = new JSONObject(s).getJSONArray("planExercises");

            for (int i = 0; i < response.length(); i++) {

                JSONObject responseObj = response.getJSONObject(i);

                treino = null;

                // typePlan arrives as a string and picks the entry class: 1 TreinoFuncional, 2
                // CardioFitness, 3 Musculacao, 4 Alongamentos, 5 AulasGrupo. Any other number
                // leaves treino null, so nothing is inserted for that element.
                switch (Integer.parseInt(responseObj.getString("typePlan"))) {
                    case 1:

                        String letraPlanoFuncional = responseObj.getString("plano");

                        // Case 1 has its own catch, but it also returns false, so a missing field
                        // ends the whole parse just as in the other cases.
                        try {
                            // Only the first character of plano is kept; for example "B" becomes
                            // 'B'.
                            char planoFuncional = letraPlanoFuncional.charAt(0);
                            String nomeUnidadeFuncional = responseObj.getString("nome");
                            String sequenciaFuncional = responseObj.getString("sequencia");
                            String numSeriesFuncional = responseObj.getString("series");
                            String cargaFuncional = responseObj.getString("carga");
                            String repeticoesFuncional = responseObj.getString("repeticoes");
                            String intervaloFuncional = responseObj.getString("intervalo");
                            String especificacaoFuncional = responseObj.getString("especificacao");
                            String id_exercicioFuncional = responseObj.getString("id");
                            String descricaoFuncional = responseObj.getString("descricao");
                            String tempoFuncional = responseObj.getString("tempo");
                            String observacoesFuncional = responseObj.getString("observacoes");
                            String regCargaFuncional = responseObj.getString("regCarga");
                            String regRepFuncional = responseObj.getString("regRepeticoes");

                            treino = new TreinoFuncional(planoFuncional, nomeUnidadeFuncional, sequenciaFuncional, numSeriesFuncional, cargaFuncional, repeticoesFuncional, intervaloFuncional, "", especificacaoFuncional, id_exercicioFuncional, descricaoFuncional, tempoFuncional, observacoesFuncional, regCargaFuncional, regRepFuncional);
                            // Each entry is inserted as soon as it is built, before its last
                            // records and flags are set below.
                            planoTreino.insereExercicio(treino);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }

                        break;
                    case 2:

                        String letraPlanoCardio = responseObj.getString("plano");

                        char plano = letraPlanoCardio.charAt(0);
                        String nomeUnidade = responseObj.getString("nome");
                        String sequencia = responseObj.getString("sequencia");
                        String tempo = responseObj.getString("tempo");
                        String velocidade = responseObj.getString("velocidade");
                        String inclinNivel = responseObj.getString("inclinacaoNivel");
                        String FCT = responseObj.getString("FCT");
                        String especificacao = responseObj.getString("especificacao");
                        String id_exercicio = responseObj.getString("id");
                        String observacoes = responseObj.getString("observacoes");
                        String regDistancia = responseObj.getString("regDistancia");
                        String regCalorias = responseObj.getString("regCalorias");
                        String regFC = responseObj.getString("regFC");

                        // Cardio entries carry speed, incline and heart-rate fields instead of
                        // series, load and repetitions.
                        treino = new CardioFitness(plano, nomeUnidade, sequencia, tempo, velocidade, inclinNivel, FCT, "", especificacao, id_exercicio, observacoes, regDistancia, regCalorias, regFC);
                        planoTreino.insereExercicio(treino);

                        break;
                    case 3:

                        String letraPlanoMusculacao = responseObj.getString("plano");

                        char planoMusculacao = letraPlanoMusculacao.charAt(0);
                        String nomeUnidadeMusculacao = responseObj.getString("nome");
                        String sequenciaMusculacao = responseObj.getString("sequencia");
                        String numSeriesMusculacao = responseObj.getString("series");
                        String cargaMusculacao = responseObj.getString("carga");
                        String repeticoesMusculacao = responseObj.getString("repeticoes");
                        String intervaloMusculacao = responseObj.getString("intervalo");
                        String especificacaoMusculacao = responseObj.getString("especificacao");
                        String id_exercicioMusculacao = responseObj.getString("id");
                        String descricaoMusculacao = responseObj.getString("descricao");
                        String id_alongMusculacao = responseObj.getString("id_along");
                        String numeroMaqMusculacao = responseObj.getString("numeroMaq");
                        String observacoesMusculacao = responseObj.getString("observacoes");
                        String regCargaMusculacao = responseObj.getString("regCarga");
                        String regCargaRMMusculacao = responseObj.getString("regCargaRM");

                        // Musculacao also takes id_along and numeroMaq, which the functional type
                        // does not read.
                        treino = new Musculacao(planoMusculacao, nomeUnidadeMusculacao, sequenciaMusculacao, numSeriesMusculacao, cargaMusculacao, repeticoesMusculacao, intervaloMusculacao, "", especificacaoMusculacao, id_exercicioMusculacao, descricaoMusculacao, id_alongMusculacao, numeroMaqMusculacao, observacoesMusculacao, regCargaMusculacao, regCargaRMMusculacao);
                        planoTreino.insereExercicio(treino);

                        break;
                    case 4:

                        String letraPlanoAlongamento = responseObj.getString("plano");

                        char planoAlongamento = letraPlanoAlongamento.charAt(0);
                        String nomeUnidadeAlongamento = responseObj.getString("nome");
                        String sequenciaAlongamento = responseObj.getString("sequencia");
                        String numSeriesAlongamento = responseObj.getString("series");
                        String tempoAlongamento = responseObj.getString("tempo");
                        String especificacaoAlongamento = responseObj.getString("especificacao");
                        String id_exercicioAlongamento = responseObj.getString("id");
                        String descricaoAlongamento = responseObj.getString("descricao");
                        String observacoesAlongamento = responseObj.getString("observacoes");

                        // Stretching entries take neither load, repetitions nor interval.
                        treino = new Alongamentos(planoAlongamento, nomeUnidadeAlongamento, sequenciaAlongamento, numSeriesAlongamento, tempoAlongamento, "", especificacaoAlongamento, id_exercicioAlongamento, descricaoAlongamento, observacoesAlongamento);
                        planoTreino.insereExercicio(treino);

                        break;
                    case 5:

                        // Group classes read no plano field; they are filed below under the fixed
                        // letter 'Z'.
                        String nomeAula = responseObj.getString("nome");
                        String sequenciaAula = responseObj.getString("sequencia");
                        String diaSemana = responseObj.getString("dia_semana");
                        String hora = responseObj.getString("hora");
                        String duracao = responseObj.getString("duracao");
                        String gastoCalorico = responseObj.getString("gasto_calorico");
                        String localAtividade = responseObj.getString("localAtividade");
                        String nickname = responseObj.getString("nickname");
                        String numFuncionario = responseObj.getString("numFuncionario");
                        String nome_imagem = responseObj.getString("nome_imagem");
                        String descricao_breve = responseObj.getString("descricao_breve");
                        String code = responseObj.getString("code");
                        String lotacaoTotal = responseObj.getString("lotacaoTotal");
                        String especificacaoAula = responseObj.getString("especificacao");
                        String id_exercicioAula = responseObj.getString("id");
                        String observacoesAula = responseObj.getString("observacoes");

                        treino = new AulasGrupo('Z', nomeAula, sequenciaAula, diaSemana, hora, duracao, gastoCalorico, localAtividade, nickname, numFuncionario, nome_imagem, descricao_breve, code, lotacaoTotal, especificacaoAula, id_exercicioAula, observacoesAula);
                        planoTreino.insereExercicio(treino);

                        break;
                } //Fim switch

                // lastRecords is read for every element, even an unknown type, so a missing array
                // fails the whole parse.
                JSONArray responseLastRecords = responseObj.getJSONArray("lastRecords");

                // Records, the video flag, finalizado and id_planoExercicio are attached only to
                // entries that were built, so elements of an unknown type are read but dropped.
                if (treino != null) {
                    for (int j = 0; j < responseLastRecords.length(); j++) {
                        // Each record is read as a JSON object, and its numeric fields must parse
                        // as ints.
                        JSONObject respRecord = (JSONObject) responseLastRecords.get(j);
                        Integer id = respRecord.getInt("id");
                        Integer fk_idRelacaoEvolucaoGruposTreino = respRecord.getInt("fk_idRelacaoEvolucaoGruposTreino");
                        String registo = respRecord.getString("registo");
                        Integer idEvolucoesTreino = respRecord.getInt("idEvolucoesTreino");
                        String descricao = respRecord.getString("descricao");
                        String iconName = respRecord.getString("iconName");
                        String abreviatura = respRecord.getString("abreviatura");

                        SubPlanoTreino.Record record = new SubPlanoTreino.Record(id, fk_idRelacaoEvolucaoGruposTreino, registo, idEvolucoesTreino, descricao, iconName, abreviatura);
                        treino.addLastRecord(record);
                    }
                    // hasVideo is passed on as the raw string.
                    treino.setVideo(responseObj.getString("hasVideo"));
                    // Only the exact string "1" marks the exercise as finished; "0", "true" or
                    // "null" all give false.
                    treino.setFinalizado(responseObj.getString("finalizado").equals("1"));
                    treino.setId_planoExercicio(Integer.parseInt(responseObj.getString("id_planoExercicio")));
                }
            }

            // evolutionsTypes is required, even when planExercises is empty.
            JSONArray evolutionsTypes = new JSONObject(s).getJSONArray("evolutionsTypes");
            EvolucaosPlanoTreino evolucao;
            // Groups evolution types by idGruposPlanoTreino and keeps reply order within each
            // group. For example, entries with group ids 3, 5, 3 give {3: [first, third], 5:
            // [second]}.
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino = new HashMap<>();

            for (int i = 0; i < evolutionsTypes.length(); i++) {

                JSONObject newEvolutionType = evolutionsTypes.getJSONObject(i);

                Integer idGruposPlanoTreino = newEvolutionType.getInt("idGruposPlanoTreino");
                Integer idRelacaoEvolucaoGruposTreino = newEvolutionType.getInt("idRelacaoEvolucaoGruposTreino");
                String descricaoGrupoTreino = newEvolutionType.getString("descricaoGrupoTreino");
                String chartIndex = newEvolutionType.getString("chartIndex");
                Integer idEvolucoesTreino = newEvolutionType.getInt("idEvolucoesTreino");
                String descricao = newEvolutionType.getString("descricao");
                String iconName = newEvolutionType.getString("iconName");
                String abreviatura = newEvolutionType.getString("abreviatura");
                String tipoResposta = newEvolutionType.getString("tipoResposta");
                String regex = newEvolutionType.getString("regex");

                evolucao = new EvolucaosPlanoTreino(idRelacaoEvolucaoGruposTreino, idGruposPlanoTreino, descricaoGrupoTreino, chartIndex, idEvolucoesTreino, descricao, iconName, abreviatura, tipoResposta, regex);

                // The first time a group id is seen, its list is created; later entries for that
                // id are appended to it.
                if(evolucoesPlanoTreino.containsKey(idGruposPlanoTreino)){
                    evolucoesPlanoTreino.get(idGruposPlanoTreino).add(evolucao);
                } else {
                    evolucoesPlanoTreino.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    evolucoesPlanoTreino.get(idGruposPlanoTreino).add(evolucao);
                }
            }

            // The whole map is handed to the singleton at once, after all entries have been read.
            planoTreino.setEvolucoesPlanoTreino(evolucoesPlanoTreino);


            // planEvolutionsTypes is optional. When it is absent, nothing is added and the parse
            // still succeeds.
            if(new JSONObject(s).has("planEvolutionsTypes")) {
                JSONArray planEvolutionsTypes = new JSONObject(s).getJSONArray("planEvolutionsTypes");
                EvolucaosPlanoTreino evolucaoFinalizarPlano;

                for (int i = 0; i < planEvolutionsTypes.length(); i++) {

                    JSONObject planEvolutionsType = planEvolutionsTypes.getJSONObject(i);
                    Integer idEvolucoesTreino = planEvolutionsType.getInt("idEvolucoesTreino");
                    String descricaoEvol = planEvolutionsType.getString("descricao");
                    String abreviatura = planEvolutionsType.getString("abreviatura");
                    String tipoResposta = planEvolutionsType.getString("tipoResposta");
                    String regex = planEvolutionsType.getString("regex");

                    evolucaoFinalizarPlano = new EvolucaosPlanoTreino(idEvolucoesTreino, descricaoEvol, abreviatura, tipoResposta, regex);
                    // These are appended one at a time to the singleton's list of end-of-plan
                    // evolutions.
                    planoTreino.addEvolucoesFinalizarPlanoTreino(evolucaoFinalizarPlano);

                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Copies the plan's header data (goal, coach, body measures, pathologies, dates) into prefs.
     * Without a getDataTrainingPlan key it writes nothing and returns true. With several entries,
     * each one overwrites the same keys, so the last one wins.
     */
    private boolean preencherDadosPlanoTreino(String s){

        try {

            JSONArray response = new JSONArray();

            if(new JSONObject(s).has("getDataTrainingPlan")) {
                response = new JSONObject(s).getJSONArray("getDataTrainingPlan");
            }

            for (int i = 0; i < response.length(); i++) {

                JSONObject responseObj = response.getJSONObject(i);
                // A JSON null comes back from getString as the text "null" and is stored as "---".
                String massa_gorda = responseObj.getString("massa_gorda") == null || responseObj.getString("massa_gorda").equalsIgnoreCase("null") ? "---" : responseObj.getString("massa_gorda");

                // The text starts with resource TrainingPlanLoader_1, gets one resource appended
                // for each flag equal to 1, and ends with ".". For example, cifose=1 with all
                // other flags 0 gives TrainingPlanLoader_1 + TrainingPlanLoader_2 + ".".
                String patologias = "";
                try {
                    patologias = context.getString(R.string.TrainingPlanLoader_1);
                    if (Integer.parseInt(responseObj.getString("cifose")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_2);
                    }
                    if (Integer.parseInt(responseObj.getString("hiperlordose")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_3);
                    }
                    if (Integer.parseInt(responseObj.getString("escleose")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_4);
                    }
                    if (Integer.parseInt(responseObj.getString("costa_plana")) == 1){
                        patologias +=context.getString(R.string.TrainingPlanLoader_5);
                    }
                    if (Integer.parseInt(responseObj.getString("genorecurvado")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_6);
                    }
                    if (Integer.parseInt(responseObj.getString("genoflexo")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_7);
                    }
                    if (Integer.parseInt(responseObj.getString("genovalgo")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_8);
                    }
                    if (Integer.parseInt(responseObj.getString("genovaro")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_9);
                    }
                    if (Integer.parseInt(responseObj.getString("pe_plano")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_10);
                    }
                    if (Integer.parseInt(responseObj.getString("pe_cavo")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_11);
                    }
                    if (Integer.parseInt(responseObj.getString("pe_supinado")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_12);
                    }
                    if (Integer.parseInt(responseObj.getString("pe_pronado")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_13);
                    }
                    if (Integer.parseInt(responseObj.getString("pe_abduto")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_14);
                    }
                    if (Integer.parseInt(responseObj.getString("pe_convergente")) == 1){
                        patologias += context.getString(R.string.TrainingPlanLoader_15);
                    }


                    patologias += ".";
                } catch (Exception e) {
                    // Any exception, such as a missing flag or a flag that is not a number like
                    // "null", replaces the whole text with the no_pathologies resource.
                    patologias = context.getString(R.string.no_pathologies);
                }

                SharedPreferences.Editor editor = prefs.edit();
                // Values are stored ready for display, with a leading space and units. For
                // example, altura "175" becomes " 175cm" and frequencia "3" becomes " 3x p/
                // semana".
                editor.putString("programaTreino", "Programa de "+ responseObj.getString("Objectivo"));
                editor.putString("emailProf", responseObj.getString("email"));
                editor.putString("metodoTreino", " "+responseObj.getString("metodoTreino"));
                editor.putString("modoAplicacao", " "+responseObj.getString("modoAplicacao"));
                editor.putString("tipoTrabalhoMuscular", " "+responseObj.getString("tipoTrabalhoMuscular"));
                editor.putString("intensidade", " "+responseObj.getString("intensidade"));
                editor.putString("altura", " "+responseObj.getString("altura")+"cm");
                editor.putString("peso", " "+responseObj.getString("peso")+"Kg");
                editor.putString("massa_gorda", massa_gorda);
                editor.putString("frequenciaTreino", " "+responseObj.getString("frequencia")+"x p/ semana");
                editor.putString("observacoesTreino", " "+responseObj.getString("observacoes"));
                editor.putString("professor", " "+responseObj.getString("Professor"));
                // The plan type is always stored as this fixed text, whatever the reply contains.
                editor.putString("tipoPlanoTreino", "MUSCULAÇÃO");
                editor.putString("inicioPlano", responseObj.getString("inicio"));
                editor.putString("fimPlano", responseObj.getString("fim"));
                editor.putString("patologias", patologias);
                editor.putString("idade", responseObj.getString("idade"));
                editor.putString("sexo", responseObj.getString("sexo"));

                // apply updates the in-memory prefs at once and writes to disk in the background.
                editor.apply();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }



    /**
     * Saves the list of plan letters, moves the daily plan rotation forward, refreshes openPlans
     * and then reports success with the reply's default plan letter. A missing required array
     * returns false, but prefs written before that point stay written.
     */
    private boolean getTrainingPlans(String s){
        StringBuilder letterPlan = new StringBuilder();
        String letter;
        try {
            JSONArray response = new JSONObject(s).getJSONArray("getNumberTrainingPlans");
            StringBuilder listUnmodifiedPlanStringBuilder = new StringBuilder();
            for (int i = 0; i < response.length(); i++) {

                JSONObject respObj = response.getJSONObject(i);

                // Builds two lists. For plano values "A" and "B", listOfPlans becomes "PLANO
                // A;PLANO B;" and letterPlan becomes "A;B;".
                listUnmodifiedPlanStringBuilder.append("PLANO "+ respObj.getString("plano"));
                listUnmodifiedPlanStringBuilder.append(";");

                letterPlan.append(respObj.getString("plano") + ";");
            }
            // This editor is reused below, so later puts are saved by the commit calls further
            // down.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("listOfPlans", listUnmodifiedPlanStringBuilder.toString());
            editor.apply();

            // The date is stored and compared as dd-MM-yyyy text, so the rotation step depends
            // only on the calendar day.
            String today = (String) DateFormat.format("dd-MM-yyyy", new Date().getTime());
            String lastTrainingPlanDate = prefs.getString("LastTrainingPlanDate", "");
            // On the first run, today's date is stored. The branch below then runs only if
            // LastTrainingPlan has never been set.
            if(lastTrainingPlanDate.length()==0){
                editor.putString("LastTrainingPlanDate", today);
                editor.commit();
                lastTrainingPlanDate = today;
            }

            // The rotation moves forward at most once per calendar day, or whenever
            // LastTrainingPlan is missing.
            if(!lastTrainingPlanDate.equalsIgnoreCase(today) || !prefs.contains("LastTrainingPlan")) {
                editor.putString("LastTrainingPlanDate", today);

                String currentLastTrainingPlan = prefs.getString("LastTrainingPlan", "");
                // With no saved last plan, only planoTreinoMenu is set to "A". LastTrainingPlan
                // itself is not written here.
                if (currentLastTrainingPlan.length() == 0) {
                    editor.putString("planoTreinoMenu", "A");
                    editor.commit();
                } else {
                    // Moves to the plan after the saved one, comparing letters case-insensitively.
                    // With plans "A;B;C", a saved "B" becomes "C" and a saved "C" wraps to "A". If
                    // the saved letter is not in the list, only the date changes.
                    String[] plans = letterPlan.toString().split(";");
                    for (int i = 0; i < plans.length; i++) {

                        if (plans[i].equalsIgnoreCase(currentLastTrainingPlan)) {
                            if (i == (plans.length - 1)) {
                                //O plano começa do inicio
                                editor.putString("LastTrainingPlan", plans[0]);
                            } else {
                                editor.putString("LastTrainingPlan", plans[i + 1]);
                            }
                        }
                    }
                }
                // commit writes synchronously, including the new LastTrainingPlanDate.
                editor.commit();
            }


            // getOpenPlans is required; if it is missing, this returns false after the prefs above
            // have already been saved.
            JSONArray openPlansArray = new JSONObject(s).getJSONArray("getOpenPlans");
            openPlans = new ArrayList<>();
            for (int i = 0; i < openPlansArray.length(); i++) {
                JSONObject openPlansObj = openPlansArray.getJSONObject(i);
                openPlans.add(openPlansObj.getString("nome"));
            }

            // The first character of defaultPlan is sent to the observer, or 'A' when the key is
            // absent. The observer is told before true is returned, so loadTrainingPlan does not
            // report failure afterwards.
            if(new JSONObject(s).has("defaultPlan")) {
                letter = new JSONObject(s).getString("defaultPlan");
                observer.initPlan(true, letter.charAt(0));
            }
            else {
                observer.initPlan(true, 'A');
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * State 1 means a new token is available, and the saved request is replayed once before the
     * saved state is cleared. Any other state clears the plan and the stored password, then
     * returns to login, finishing the context's Activity.
     */
    @Override
    public void onTokenChange(Integer state) {
        if (state == 1) {
            if (requestToReload != null && requestToReload == 1) {
                Integer numSocioToReloadFinal = numSocioToReload;
                Integer id_planoTreinoToReloadFinal = id_planoTreinoToReload;
                // The replay happens only if both saved arguments are present. If it is rejected
                // again, loadTrainingPlan saves them again and starts another refresh.
                if(numSocioToReloadFinal != null && id_planoTreinoToReloadFinal!= null) {
                    loadTrainingPlan(numSocioToReload,id_planoTreinoToReload);
                    numSocioToReload = null;
                    id_planoTreinoToReload = null;
                }
            }
            // Cleared even when no replay happened, so a later notification with state 1 does not
            // repeat the request.
            requestToReload = null;
        }
        else {
            // The plan is dropped before leaving, so no stale exercises remain after logout.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit().remove("password").commit();
            Intent intent = new Intent(context, VirtualGymMainLoginActivity.class);
            // If the login screen is already in the task, FLAG_ACTIVITY_CLEAR_TOP clears the
            // activities above it instead of adding a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity)context).finish();
        }
    }

    /**
     * Receives the outcome of a load. false always comes with 'A'; true comes with the first
     * letter of the reply's defaultPlan, or 'A' when there is none.
     */
    public interface Observer{
        void initPlan( Boolean result, char response);
    }
}

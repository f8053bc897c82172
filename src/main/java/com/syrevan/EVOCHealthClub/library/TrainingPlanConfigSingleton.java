package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gym's training-plan configuration, loaded once from the server: the default plan length,
 * the default alternatives and phases offered to a new plan, the objectives and the training
 * materials. The first getSingletonInstance(activity, callBack, numFuncionario) starts the load
 * and returns null; callBack.singletonCreated tells when it ended.
 */
public class TrainingPlanConfigSingleton {

    private static TrainingPlanConfigSingleton singletonInstance;
    private static Loader loader;

    /** Default plan length, in days. */
    public int prolongamentoPlanoTreino;
    public ArrayList<Item> defaultPlanAlternatives = new ArrayList<Item>();
    public ArrayList<Item> defaultPlanPhases = new ArrayList<Item>();
    public ArrayList<Item> objectives = new ArrayList<Item>();
    public ArrayList<Item> trainingMaterials = new ArrayList<Item>();

    /**
     * The loaded configuration, or null while it is not loaded.
     */
    public static TrainingPlanConfigSingleton getSingletonInstance() {
        return singletonInstance;
    }

    /**
     * The loaded configuration; null when it still has to be loaded, and then callBack hears
     * the outcome.
     */
    public static TrainingPlanConfigSingleton getSingletonInstance(Activity activity, CallBack callBack, String numFuncionario) {
        if (singletonInstance != null)
            return singletonInstance;
        if (loader == null) {
            loader = new Loader(activity, numFuncionario);
            loader.callBacks.add(callBack);
            loader.load();
        } else if (!loader.callBacks.contains(callBack)) {
            loader.callBacks.add(callBack);
        }
        return null;
    }

    /**
     * The descriptions of the items of one list ("objectives", "defaultPlanAlternatives",
     * "defaultPlanPhases" or "trainingMaterials") with these ids, in the order of ids and joined
     * by ", ". Unknown ids are left out.
     */
    public String getStringsByArrayAndIds(String arrayName, ArrayList<Integer> ids) {
        ArrayList<Item> array;
        switch (arrayName) {
            case "objectives":
                array = objectives;
                break;
            case "defaultPlanAlternatives":
                array = defaultPlanAlternatives;
                break;
            case "defaultPlanPhases":
                array = defaultPlanPhases;
                break;
            case "trainingMaterials":
                array = trainingMaterials;
                break;
            default:
                return "";
        }
        ArrayList<String> strings = new ArrayList<String>();
        if (ids != null) {
            for (Integer id : ids) {
                for (Item item : array) {
                    if (item.id != null && item.id.equals(id)) {
                        strings.add(item.desc);
                        break;
                    }
                }
            }
        }
        return TextUtils.join(", ", strings);
    }

    /**
     * Reads the configuration reply. Throws when a required part is missing.
     */
    static TrainingPlanConfigSingleton fromJSON(JSONObject json) throws JSONException {
        TrainingPlanConfigSingleton config = new TrainingPlanConfigSingleton();
        config.prolongamentoPlanoTreino = json.getInt("prolongamentoPlanoTreino");
        readItems(json.getJSONArray("defaultPlanAlternatives"), config.defaultPlanAlternatives);
        readItems(json.getJSONArray("defaultPlanPhases"), config.defaultPlanPhases);
        readItems(json.getJSONArray("objectives"), config.objectives);
        readItems(json.getJSONArray("trainingMaterials"), config.trainingMaterials);
        return config;
    }

    private static void readItems(JSONArray array, ArrayList<Item> items) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            items.add(new Item(0, o.getInt("id"), o.getString("descricao")));
        }
    }

    public interface CallBack {
        void singletonCreated(Boolean success);
    }

    /**
     * Fetches the configuration; an expired token is renewed once and the request replayed.
     */
    private static class Loader implements TokenObserver {
        private Activity activity;
        private String numFuncionario;
        private ArrayList<CallBack> callBacks = new ArrayList<CallBack>();
        private Subject mAccessTokenUtilities;
        private boolean tokenRenewed;

        Loader(Activity activity, String numFuncionario) {
            this.activity = activity;
            this.numFuncionario = numFuncionario;
        }

        void load() {
            RequestParams params = new RequestParams();
            params.put("fk_numFuncionario", numFuncionario);
            RestClient.currentToken = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.get("apiTrainingPlan.php?method=getTrainingPlanConfiguration", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("status")) {
                            if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                                if (tokenRenewed) {
                                    finish(null);
                                    return;
                                }
                                tokenRenewed = true;
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(Loader.this);
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(activity, activity, null);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject json = new JSONObject(response);
                        if (Integer.parseInt(json.getString("successGetTrainingPlanConfiguration")) == 1) {
                            finish(fromJSON(json));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish(null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    finish(null);
                }
            });
        }

        @Override
        public void onTokenChange(Integer result) {
            if (result == 1)
                load();
            else
                finish(null);
        }

        private void finish(TrainingPlanConfigSingleton config) {
            singletonInstance = config;
            loader = null;
            for (CallBack callBack : callBacks)
                callBack.singletonCreated(config != null);
        }
    }

    /**
     * One named thing of a training plan, identified by id within its kind (tag): a plan
     * alternative, a phase ("fase"), a set ("set"), an exercise ("exercise"), an equivalent
     * exercise ("exerciseEq"), a group class ("groupclasses"), a prescription parameter (""), an
     * "add element" placeholder ("ghost"), or a configuration entry. Containers hold their
     * children in subItems. Serializable: lists of items travel between screens as extras.
     */
    public static class Item implements Serializable {
        public int idMainCategory;
        public Integer id;
        public String desc;
        public String tag;

        public ArrayList<Integer> objetives;
        public ArrayList<Integer> parameters;
        public ArrayList<Item> subItems;
        public ArrayList<Integer> materials = new ArrayList<Integer>();
        public HashMap<String, String> otherParams = new HashMap<String, String>();

        /** Phase and set that hold the element, and the element's id in the saved plan. */
        public Integer idFase;
        public Integer idConjunto;
        public Integer elementId;

        public String observacoes;
        /** A set's rounds, round duration and rest between rounds. */
        public int nRondas;
        public int durRondas;
        public int intRondas;
        /** A prescription parameter's value. */
        public String result;

        public boolean addParameter;
        public boolean hasDifferentValues;
        public boolean addParametersToMultipleChange;

        private boolean colapsed = true;

        public Item(int idMainCategory, Integer id, String desc) {
            this(idMainCategory, id, desc, "");
        }

        public Item(int idMainCategory, Integer id, String desc, String tag) {
            this.idMainCategory = idMainCategory;
            this.id = id;
            this.desc = desc;
            this.tag = tag;
        }

        public boolean isColapsed() {
            return colapsed;
        }

        public void setColapsed(boolean colapsed) {
            this.colapsed = colapsed;
        }

        /**
         * A copy that shares nothing changeable with this item: its lists and its children are
         * copied too.
         */
        @Override
        public Item clone() {
            Item item = new Item(idMainCategory, id, desc, tag);
            item.objetives = objetives == null ? null : new ArrayList<Integer>(objetives);
            item.parameters = parameters == null ? null : new ArrayList<Integer>(parameters);
            if (subItems != null) {
                item.subItems = new ArrayList<Item>();
                for (Item subItem : subItems)
                    item.subItems.add(subItem.clone());
            }
            item.materials = materials == null ? null : new ArrayList<Integer>(materials);
            item.otherParams = otherParams == null ? null : new HashMap<String, String>(otherParams);
            item.idFase = idFase;
            item.idConjunto = idConjunto;
            item.elementId = elementId;
            item.observacoes = observacoes;
            item.nRondas = nRondas;
            item.durRondas = durRondas;
            item.intRondas = intRondas;
            item.result = result;
            item.addParameter = addParameter;
            item.hasDifferentValues = hasDifferentValues;
            item.addParametersToMultipleChange = addParametersToMultipleChange;
            item.colapsed = colapsed;
            return item;
        }
    }
}

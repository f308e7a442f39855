package com.pririra.global.demo;

import android.content.Context;

import com.pririra.util.FileManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class retrieve cqservicelist.cfg data.
 */
public class FCCServiceList {

    /*
     * The format of the CQ Service List file should be as shown below.
     *
     * "service_list": [
     *      {  "launcher_id": "32081",
     *         "service_url": "<service URL>",
     *         "service_title": "FCC R&D PoC",
     *         "service_description": "FCC R&D PoC\nFor you and for others",
     *         "mdn_size": "10",
     *         "log_email": "<e-mail address>"
     *      }
     * ]
     */
    public static final String KEY_SERVICE_LIST = "service_list";
    public static final String KEY_SERVICE_TITLE = "service_title";
    public static final String KEY_SERVICE_DESCRIPTION = "service_description";
    public static final String KEY_SERVICE_URL = "service_url";
    public static final String KEY_LAUNCHER_ID = "launcher_id";
    public static final String KEY_MDN_SIZE = "mdn_size";
    public static final String KEY_LOG_EMAIL = "log_email";

    private static final String CQ_SERVICE_LIST_FILE = "cqservicelist.cfg";

    private Context context;
    private JSONObject jsonObject = null;
    private boolean existData;

    /** Constructor **/
    public FCCServiceList(Context mContext) {
        context = mContext;

        // loadData return true if stored data is available. So, 'exists' is set in the context of loadData.
        existData = loadData();

        if (existData == false) {
            init();
        }
    }

    public boolean exists () {
        return existData;
    }

    /**
     * Clear Service List data
     */
    public void clear() {
        jsonObject=null;
    }

    /**
     * Return number of service.
     *
     * @return number
     *      If data is empty, return 0
     */
    public int numberOfService () {
        int n = 0;
        if (jsonObject == null) {
            return n;
        }
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(KEY_SERVICE_LIST);
            n = jsonArray.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * Return Service Title data.
     *
     * @return data
     *      If data is empty, return empty string.
     */
    public String getServiceTitle (int index) {
        return getValue(index, KEY_SERVICE_TITLE);
    }

    /**
     * Return Service Description data.
     *
     * @return data
     *      If data is empty, return empty string.
     */
    public String getServiceDescription (int index) {
        return getValue(index, KEY_SERVICE_DESCRIPTION);
    }

    /**
     * Return Service URL data.
     *
     * @return data
     *      If data is empty, return empty string.
     */
    public String getServiceURL (int index) {
        return getValue(index, KEY_SERVICE_URL);
    }

    /**
     * Return Launcher ID data.
     *
     * @return data
     *      If data is empty, return empty string.
     */
    public String getLauncherID (int index) {
        return getValue(index, KEY_LAUNCHER_ID);
    }

    /**
     * Return MDN Size data.
     *
     * @return data
     *      If data is empty, return empty string.
     */
    public String getMDNSize (int index) {
        return getValue(index, KEY_MDN_SIZE);
    }

    /**
     * Return Log EMail data.
     *
     * @return data
     *      If data is empty, return empty string.
     */
    public String getLogEMail (int index) {
        return getValue(index, KEY_LOG_EMAIL);
    }

    private String getValue(int index, String key) {
        String result = "";
        if (jsonObject == null) {
            return result;
        }
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(KEY_SERVICE_LIST);
            if (jsonArray.length() > index) {
                JSONObject jsonChild = jsonArray.getJSONObject(index);
                result = jsonChild.getString(key);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void init() {
    }

    private boolean loadData() {
        boolean result = false;

        clear(); //clear existing data

        FileManager fm = new FileManager(context, CQ_SERVICE_LIST_FILE);
        if (fm.existFile()) {
            try {
                jsonObject = new JSONObject(fm.readData().toString());
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean deleteData() {
        FileManager fm = new FileManager(context, CQ_SERVICE_LIST_FILE);
        return (fm.existFile()? fm.deleteFile(): true);
    }
}

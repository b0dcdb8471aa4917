package com.ixdaro;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an SDK result to a Unity game object as {"code": the constant's ordinal, "msg": msg}.
 * The default callback has no game object and only logs the result.
 */
public class SDKCallback {
    private static final String TAG = "SDKCallback";

    private String gameObject;
    private String method;

    public SDKCallback() {
    }

    public SDKCallback(String gameObject, String method) {
        this.gameObject = gameObject;
        this.method = method;
    }

    public void invokeWithMsg(Enum<?> code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code.ordinal());
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (gameObject == null) {
            Log.i(TAG, json.toString());
        } else {
            UnityPlayer.UnitySendMessage(gameObject, method, json.toString());
        }
    }
}

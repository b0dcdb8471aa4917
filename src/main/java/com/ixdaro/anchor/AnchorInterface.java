/*
 * Static entry points that report anchor outcomes through one shared SDKCallback, with
 * initialisation reporting success and showing reporting NotSupport.
 */
package com.ixdaro.anchor;

import com.ixdaro.SDKCallback;

public class AnchorInterface {

    public enum AnchorResultCode{
        None,
        NotSupport,
        AnchorInitSuccess,
        AnchorInitFailed,
        AnchorSuccess,
        AnchorFailed,
        AnchorClose,
    }

    /**
     * Replaced on each setAnchorCallback call, so results go to the most recently set target.
     */
    private static SDKCallback anchorCallback;

    static {
        // A default target lets init and show report before any target is set.
        anchorCallback = new SDKCallback();
    }
    public static void initAnchor(){
        anchorCallback.invokeWithMsg(AnchorResultCode.AnchorInitSuccess, "Anchor Init Success!");
    }

    public static void setAnchorCallback(String gameObject, String method){
        anchorCallback = new SDKCallback(gameObject, method);
    }

    public static void showAnchor(String infoStr){
        anchorCallback.invokeWithMsg(AnchorResultCode.NotSupport, "Not Support Anchor!");
    }

    public static void pauseAnchor(){

    }

    public static void resumeAnchor(){

    }
}

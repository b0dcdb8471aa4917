package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it only prints the
 * message that a Unity game object would receive.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}

package com.ralrilix.se_v2.services;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State shared with HttpClientServiceK: what it resolved to play and what it reads of the player.
 */
public class ControlKK {
    /**
     * The personal playlist entries, id to name; HttpClientServiceK reads them through toString(),
     * as {id=name, id=name}.
     */
    public static Map<String, String> playerExtras = new LinkedHashMap<>();
    /**
     * These are null until something sets them. Only pendingTitle starts as "", so it can be
     * compared without a null check.
     */
    public static String pendingSong;
    /**
     * The track picked last, so that the next pick can avoid it.
     */
    public static String pendingTitle = "";
    public static String currentSong;
    public static String songList;
    public static String historyLog;
    public static boolean pendingSave;
    public static int remoteVersion;
}

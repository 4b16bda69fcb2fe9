package com.lanberio.paassdk.utils;

/**
 * Fixed SDK values.
 */
public class DBConstant {

    /**
     * Playback mirrors, tried in order. Built once from the server URL when the class loads.
     */
    public static final String[] DBY_PLAYBACK_URLS = {DbyEngineConstant.server() + "/mirror1", DbyEngineConstant.server() + "/mirror2"};
}

package com.lanberio.paassdk.bean;

/**
 * The declaration order fixes ordinal(), so reordering the constants changes those values.
 */
public enum VideoState{
    INIT,//初始化
    STOP,//停止
    FIRST_FRAME//第一帧
}

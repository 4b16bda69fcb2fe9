package com.lanberio.paassdk.callback;

/*
回调统一定义规格
* */
public interface ResultCallback {
}

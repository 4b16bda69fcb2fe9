package com.lanberio.duobeiyunpaasdemo.live;

import android.content.Context;

import com.lanberio.duobeiyunpaasdemo.live.impl.DbyLivestrategy;

/**
 * Builds the strategy for a line. Both lines run on the same engine.
 */
public class LivestrategyFactory {

    public static Livestrategy getLiveStrategyInstance(int line, Context context) {
        return new DbyLivestrategy(context);
    }
}

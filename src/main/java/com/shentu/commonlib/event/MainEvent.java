/*
 * Immutable value object: the constructor fixes both fields once and the getters only read them,
 * so one posted event reads the same in every subscriber.
 */
package com.shentu.commonlib.event;

/**
 * EventBus 消息: type 1 模拟器检测结果
 */
public class MainEvent {
    private final int type;
    private final boolean isEmulator;

    public MainEvent(int type, boolean isEmulator) {
        this.type = type;
        this.isEmulator = isEmulator;
    }

    public int getType() {
        return type;
    }

    public boolean isEmulator() {
        return isEmulator;
    }
}

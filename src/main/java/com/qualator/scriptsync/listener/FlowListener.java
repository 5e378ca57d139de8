package com.qualator.scriptsync.listener;

import com.qualator.scriptsync.flow.Flow;

/**
 * Receives the end of a flow: completion with result and data, or failure with a marker and the
 * flow.
 */
public interface FlowListener {
    /**
     * 流转结束
     * @param result    流转结果
     * @param data      传递数据
     */
    void flowComplete(int result, byte[] data);

    /**
     * 流转失败
     * @param marker    标识
     * @param flow      失败流
     */
    void flowFail(int marker, Flow flow);
}

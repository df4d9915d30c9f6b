/*
 * Groups the callback interfaces the socket manager uses to report results to its caller. Where
 * the manager fires the integer callbacks, 0 means success and 1 means failure.
 */
package com.qualetia.lan;

import org.json.JSONObject;

public class WidgetNetInter {

    /**
     * 创建接口回调
     */
    public interface createSocketInterface {
        void onCreateSocketCallback(int result);
    }

    /**
     * 关闭接口回调
     */
    public interface CloseSocketInterface {
        void onCloseCallback(int result);
    }

    /**
     * UDP接收数据的回调供实现
     */
    public interface UdpDataInterface {
        /**
         * UDP data arrives as a JSONObject, while TCP data arrives as a String.
         */
        void onDataCallback(JSONObject result);
    }

    /**
     * 发送数据的回调供实现
     */
    public interface SendDataInterface {
        void onSendDataCallback(int result);
    }

    /**
     * TCP连接的回调供实现
     */
    public interface TcpConectInterface {
        void onTcpConnectCallback(int result);
    }

    /**
     * TCP有返回的状态回调供实现
     */
    public interface TcpStatusInterface {
        void onTcpStatusCallback(int result);
    }

    /**
     * TCP收到数据的回调供实现
     */
    public interface TcpDataInterface {
        void onDataCallback(String result);
    }
    /**
     * 桥接对象未找到时的回调供实现
     */
    public interface BridgeNotFoundInterface{
        void onBridgeNotFound();
    }
}

/*
 * Keeps one shared registry of TCP and UDP socket wrappers, keyed by random integer ids, and runs
 * their network work on short-lived threads. A caller creates a socket to get an id. It then
 * passes that id, with a JSON parameter object, to send, connect or write. Results come back
 * through the callback interfaces as 0 for success or 1 for failure, on the worker thread unless
 * reading the parameters fails first. Creating and sending succeed only while the connection type
 * checked through the stored Context equals Wi-Fi. The charset sits in a static field of the
 * socket class, so all sockets share it.
 */
package com.qualetia.lan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.qualetia.WidgetUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.zywx.wbpalmstar.base.BUtility;

/**
 * socket的管理类
 */
@SuppressLint({"UseSparseArrays"})
public class WidgetEUExSocketMgr {


    // Stored from the first getInstance call only; later calls with another Context do not replace
    // it, and it is used for every Wi-Fi check.
    private Context mContext = null;
    // Maps each id returned by createUDP or createTCP to its socket; entries leave only through
    // closeSocket, close or disable. It is a plain HashMap used on the calling thread, while each
    // worker thread uses the socket fetched before it started.
    private HashMap<Integer, WidgetEUExSocket> objectMap; //socket对象的集合

    // Type codes handed to the socket constructor and compared in close, where any value other
    // than F_TYEP_TCP is handled the UDP way.
    public static final int F_TYEP_TCP = 0;
    public static final int F_TYEP_UDP = 1;

    private static WidgetEUExSocketMgr euExSocketMgr = null;

    private WidgetEUExSocketMgr(Context context) {
        this.mContext = context;
        objectMap = new HashMap<>();
    }

    // Lazily creates the single instance under a lock on the class, so concurrent first calls
    // build only one manager.
    public static WidgetEUExSocketMgr getInstance(Context context) {
        synchronized (WidgetEUExSocketMgr.class) {
            if (euExSocketMgr == null) {
                euExSocketMgr = new WidgetEUExSocketMgr(context);
            }
        }
        return euExSocketMgr;
    }

    /**
     * 创建UDP服务
     *
     * @param port
     * @param charsetType
     * @param callback
     */
    public int createUDP(int port, int charsetType, final WidgetNetInter.UdpDataInterface callback) {

        // Port 0 is refused up front, so a UDP socket always needs an explicit port.
        if (port == 0) {
            return -1;
        }

        // Only charsetType 2 changes the shared charset (to gbk); other values keep whatever was
        // set before.
        setCharset(String.valueOf(charsetType));
        final int socketId = getRandomId();
        // A drawn id that is already taken is not redrawn: creation fails with -1, just as it does
        // off Wi-Fi.
        if (!objectMap.containsKey(socketId) && NetType.NET_CONNECT_WIFI == WidgetUtil.checkConnectType(mContext)) {
            // Refuses a second UDP socket on a local port already held in the map; entries without
            // a UDP socket are passed over by the null check.
            for (Iterator<Integer> iterator = objectMap.keySet().iterator(); iterator.hasNext(); ) {
                Integer key = iterator.next();
                MulticastSocket udpSocket = objectMap.get(key).getUDPSocket();
                if (udpSocket != null && udpSocket.getLocalPort() == port) {
                    Log.i("uexSocketMgr_qjp", "=====000");
                    return -1;
                }
            }
            WidgetEUExSocket socket = new WidgetEUExSocket(socketId, F_TYEP_UDP, port, this, socketId, charsetType, mContext);
            // A wrapper that yields no UDP socket is dropped rather than registered.
            if (socket.getUDPSocket() == null) {
                Log.i("uexSocketMgr_qjp", "=====111");
                return -1;
            }
            socket.udpOnDataCallback = callback;
            objectMap.put(socketId, socket);
            return socketId;
        }
        return -1;
    }

    /**
     * 发送UDP数据
     *
     * @param socketId  socket的标识
     * @param params    发送需要的数据
     * @param sendCb    发送时的回调
     */
    public void send(final int socketId, final JSONObject params, final WidgetNetInter.SendDataInterface sendCb) {
        // host, port and data are required, because a missing key makes getString throw and the
        // catch below reports 1 on the calling thread; timeout defaults to "0".
        try {
            String host = params.getString(HOST);
            String port = params.getString(PORT);
            String data = params.getString(DATA);
            String timeout = params.optString(TIMEOUT, "0");
            // The socket is looked up before the thread starts, so the worker keeps this reference
            // even if the id is removed in the meantime.
            WidgetEUExSocket socket = objectMap.get(socketId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (socket != null) {
                        socket.setTimeOut(timeout);
                        socket.setInetAddressAndPort(host, port, false);
                        boolean result = socket.sendData(data);
                        // Success needs both Wi-Fi at completion time and a true result from
                        // sendData; if either fails, 1 is reported.
                        if (NetType.NET_CONNECT_WIFI == WidgetUtil.checkConnectType(mContext) && result) {
                            sendCb.onSendDataCallback(0);
                        } else {
                            sendCb.onSendDataCallback(1);
                        }
                    } else {
                        sendCb.onSendDataCallback(1);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendCb.onSendDataCallback(1);
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * 开启TCP的客户端
     *
     * @param socketId  socket的标识
     * @param params    连接需要的数据
     * @param tcpConectCallback  连接时的回调
     */
    public void connect(final int socketId, final JSONObject params, final WidgetNetInter.TcpConectInterface tcpConectCallback) {
        try {
            String host = params.getString(HOST);
            String port = params.getString(PORT);
            // The default connect timeout of 30000 goes to Socket.connect as milliseconds, where 0
            // would mean no limit.
            int timeout = params.optInt(TIMEOUT, 30000);
            Log.i("uexSocketMgr_qjp", "====host:" + host + " port:" + port + " timeout:" + timeout);
            WidgetEUExSocket socket = objectMap.get(socketId);
            new Thread() {

                @Override
                public void run() {
                    if (socket != null) {
                        try {
                            Log.i("uexSocketMgr_qjp", "=====do connect");
                            // A failed connect, or a port that is not a valid number, is only
                            // logged; the outcome is decided by isConnected below.
                            socket.getTCPsocket().connect(new InetSocketAddress(host, Integer.parseInt(port)), timeout);
                        } catch (IOException | IllegalArgumentException e) {
                            e.printStackTrace();
                            Log.i("uexSocketMgr_qjp", "=====do connect e:" + e.toString());
                        }
                        // Callback 0 fires before onMessage starts on this same worker thread; an
                        // unknown id or a failed connect reports 1, and each callback is skipped
                        // when null.
                        if (socket.getTCPsocket().isConnected()) {
                            if (tcpConectCallback != null) {
                                tcpConectCallback.onTcpConnectCallback(0);
                            }
                            socket.onMessage();
                        } else {
                            if (tcpConectCallback != null) {
                                tcpConectCallback.onTcpConnectCallback(1);
                            }
                        }
                    } else {
                        if (tcpConectCallback != null) {
                            tcpConectCallback.onTcpConnectCallback(1);
                        }
                    }

                }

            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (tcpConectCallback != null) {
                tcpConectCallback.onTcpConnectCallback(1);
            }
        }
    }

    /**
     * 发送TCP数据
     *
     * @param socketId  socket的标识
     * @param params    发送需要的数据
     * @param sendCb    发送时的回调
     */
    public void write(final int socketId, final JSONObject params, final WidgetNetInter.SendDataInterface sendCb) {
        try {
            // Only data is required here; timeout defaults to "50000" and becomes the TCP read
            // timeout in milliseconds through setSoTimeout.
            final String data = params.getString(DATA);
            final String timeout = params.optString(TIMEOUT, String.valueOf(50000));
            WidgetEUExSocket socket = objectMap.get(socketId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (socket != null) {
                        try {
                            socket.getTCPsocket().setSoTimeout(Integer.parseInt(timeout));
                            // An unconnected socket is reported through its own status callback
                            // with 1, and sendCb is not called at all in that case.
                            if (!socket.getTCPsocket().isConnected()) {
                                if (socket.tcpOnStatusCallback != null) {
                                    socket.tcpOnStatusCallback.onTcpStatusCallback(1);
                                }
                                return;
                            }
                            boolean result = socket.sendData(data);
                            // Same success rule as send: Wi-Fi at completion plus a true sendData
                            // result give 0, anything else gives 1.
                            if (NetType.NET_CONNECT_WIFI == WidgetUtil.checkConnectType(mContext) && result) {
                                if (sendCb != null) {
                                    sendCb.onSendDataCallback(0);
                                }
                            } else {
                                if (sendCb != null) {
                                    sendCb.onSendDataCallback(1);
                                }
                            }
                        } catch (SocketException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (sendCb != null) {
                            sendCb.onSendDataCallback(1);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (sendCb != null) {
                sendCb.onSendDataCallback(1);
            }
        }
    }

    /**
     * 创建socket
     *
     * @param charsetType        编码类型
     * @param tcpOnStatusCallback socket状态的回调
     * @param tcpOnDataCallback   socket收到数据时的回调
     */
    public int createTCP(int charsetType, final WidgetNetInter.TcpStatusInterface tcpOnStatusCallback
            , final WidgetNetInter.TcpDataInterface tcpOnDataCallback) {
        setCharset(String.valueOf(charsetType));
        final int socketId = getRandomId();
        if (!objectMap.containsKey(socketId) && NetType.NET_CONNECT_WIFI == WidgetUtil.checkConnectType(mContext)) {
            // Built with local port 0 and the same kind of random id as createUDP.
            WidgetEUExSocket socket = new WidgetEUExSocket(socketId, F_TYEP_TCP, 0, this, socketId, charsetType, mContext);
            // A missing TCP socket returns -1 without calling the status callback, unlike the
            // id-clash or non-Wi-Fi case below.
            if (socket.getTCPsocket() == null) {
                return -1;
            }
            socket.tcpOnStatusCallback = tcpOnStatusCallback;
            socket.tcpOnDataCallback = tcpOnDataCallback;
            objectMap.put(socketId, socket);
            return socketId;
        }
        // Reached on an id clash or when not on Wi-Fi; the status callback gets 1 synchronously,
        // before -1 is returned.
        tcpOnStatusCallback.onTcpStatusCallback(1);
        return -1;
    }

    // Maps the numeric type from the create calls onto the static charset shared by all sockets;
    // only "2" is recognised, so createTCP(2, ...) switches every socket to gbk.
    private void setCharset(String charsetType) {
        if ("2".equals(charsetType)) {
            WidgetEUExSocket.charset = "gbk";
        }
    }

    /**
     * 关闭socket
     *
     * @param params  需要关闭的socket的标识
     */
    public void closeSocket(String[] params) {
        String socketid = params[0];
        // A non-numeric id is ignored silently; params must hold at least one element.
        if (!BUtility.isNumeric(socketid)) {
            return;
        }
        int socketId = Integer.parseInt(socketid);
        // Removing before closing means a repeated call with the same id finds nothing and does
        // nothing.
        WidgetEUExSocket socket = objectMap.remove(socketId);
        if (socket != null) {
            socket.onClose();
            socket.close();
        }
    }

    /**
     * 关闭socket
     *
     * @param socketId            socket的标识
     * @param type                socket的类型
     * @param closeSocketCallback socket关闭的回调
     */
    public void close(int socketId, int type, WidgetNetInter.CloseSocketInterface closeSocketCallback) {
        // The entry is removed even when closing fails, so a failed close cannot be retried by id.
        WidgetEUExSocket socket = objectMap.remove(socketId);
        if (socket != null) {
            // For TCP the callback mirrors the boolean from close(); for any other type only
            // onClose runs and 0 is reported.
            if (type == F_TYEP_TCP) {
                socket.onClose();
                if (socket.close()) {
                    if (closeSocketCallback != null) {
                        closeSocketCallback.onCloseCallback(0);
                    }
                } else {
                    if (closeSocketCallback != null) {
                        closeSocketCallback.onCloseCallback(1);
                    }
                }
            } else {
                socket.onClose();
                if (closeSocketCallback != null) {
                    closeSocketCallback.onCloseCallback(0);
                }
            }
        } else {
            // Unknown or already-closed ids report 1.
            if (closeSocketCallback != null) {
                closeSocketCallback.onCloseCallback(1);
            }
        }
    }

    /**
     * 设置超时
     *
     * @param params  socket的标识和超时时间
     */
    public void setTimeOut(String[] params) {
        // Expects exactly [socketId, timeout]; any other length, a non-numeric id or an unknown id
        // is ignored, and the timeout string is passed on unchecked.
        if (params.length != 2) {
            return;
        }
        String socketid = params[0];
        String timeout = params[1];
        if (!BUtility.isNumeric(socketid)) {
            return;
        }
        int socketId = Integer.parseInt(socketid);
        WidgetEUExSocket socket = objectMap.get(socketId);
        if (socket != null) {
            socket.setTimeOut(timeout);
        }
    }

    /**
     * 设置编码
     *
     * @param inOpCode  编码名称
     */
    public void setCharset(String[] inOpCode) {
        // Null or empty input keeps the current charset; otherwise the first name is stored as
        // given in the static field shared by all sockets.
        if (null == inOpCode) {
            return;
        } else if (inOpCode.length > 0) {
            WidgetEUExSocket.charset = inOpCode[0];
        }
    }

    /**
     * 获取随机Id
     */
    public static int getRandomId() {
        // Returns 0 to 99999; for example, Math.random() = 0.123456 gives 12345.6, truncated to
        // 12345. Zero is a possible id, and drawing an id that is still live makes creation fail.
        int max = 10000 * 10;
        double random = Math.random();
        return (int) (random * max);
    }

    // Closes every registered socket and empties the map; no callbacks run, and onClose is not
    // called here, unlike in close.
    public void disable() {

        if (objectMap != null) {
            for (Iterator<Integer> iterator = objectMap.keySet().iterator(); iterator.hasNext(); ) {
                Integer key = iterator.next();
                WidgetEUExSocket socket = objectMap.get(key);
                socket.close();
            }
            objectMap.clear();
        } else {
            return;
        }
    }

    // JSON keys read from the params objects of send, connect and write.
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String DATA = "data";
    public static final String TIMEOUT = "timeout";
    // Same text as the literal log tag used throughout the manager.
    public static final String tag = "uexSocketMgr_qjp";
}

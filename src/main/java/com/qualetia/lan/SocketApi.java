/*
 * Finds the home's gateway on the local Wi-Fi network and keeps an encrypted TCP link to it for
 * sending payloads. A UDP broadcast carrying the home's mesh identifiers goes out through the
 * shared socket manager. A reply of type GW with a matching identifier closes the UDP socket and
 * opens TCP. The gateway's first plaintext frame yields a random session key; an encrypted ack
 * follows, heartbeats start and any buffered payload is sent. Socket handles, the session key, the
 * buffered payload and its callbacks live in fields of one shared instance, and Timer tasks and
 * main-thread handlers drive the retries.
 */
package com.qualetia.lan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualetia.HomeInfo;
import com.qualetia.WidgetUtil;
import com.qualetia.aes.WidgetEUExSkyAES;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance, so every caller shares the same socket handles, session key and
 * timers.
 */
public class SocketApi {
    private static SocketApi socketApi = null;       //单例
    private static final String tag = "SocketApi qjp";
    /**
     * With the value 1, ScanBridge sends a single broadcast and gives up on its next tick, one
     * interval later.
     */
    private final int SCAN_BRIDGE_MAX_TIME = 1;     //udp循环查找网关，最大次数
    /**
     * Reset to 0 by startScanBridge and incremented on each ScanBridge tick.
     */
    private int scanBridgeTime = 0;               //当前请求次数
    private final int scanBridgeInterval = 1000;  //每次请求的间隔时间

    /**
     * -1 means no UDP socket. It is set from createUDP's return value and goes back to -1 only in
     * the close callback or in disableLan, so it can stay set briefly after closeUdp is called.
     */
    private int udpTarget = -1;       //udp连接标记
    /**
     * -1 means no TCP socket. Both sendData methods test it to choose between writing and
     * reconnecting, and it returns to -1 only in the close callback or in disableLan.
     */
    private int tcpTarget = -1;       //tcp连接标记
    private static final int UDP_PORT = 41580; //udp端口
    private static final int TCP_PORT = 41578; //tcp端口
    private static final int TCP_TIMEOUT = 5000; //tcp超时时间
    /**
     * Public and static, so a change affects the next broadcast sent by any ScanBridge tick.
     */
    public static String broadcastHost = "255.255.255.255"; //udp广播地址(可设置)

    private Timer mTimer = null;      //udp定时任务,1000ms执行一次

    /**
     * The current broadcast task, replaced on each startScanBridge and cancelled together with
     * mTimer.
     */
    private ScanBridge mTask = null;

    //tcp发送心跳包
    private Timer keepTcpTimer = null;
    private KeepTCPAliveTask keepTCPTask = null;
    /**
     * Assigned only when the gateway's plaintext handshake is decrypted. The encrypted sendData
     * path requires it to be non-empty.
     */
    private String rad_key = ""; //随机密钥

    /**
     * Counts heartbeats since the last startKeepTcpAliveTimer; the task stops itself once the
     * count reaches 2.
     */
    private int heartBeatCount = 0;  //循环发送TCP心跳包次数

    //tcp 的flag符
    public static final int ST_TCP_FLAG_S = 0;            //明文
    public static final int ST_TCP_FLAG_ENC = 1;          //密文
    public static final int ST_TCP_FLAG_EACK = 2;         //加密ack
    public static final int ST_TCP_FLAG_NACK = 3;         //明文ack (拼包用)
    public static final int ST_TCP_FLAG_SREQ = 4;         //明文查询
    public static final int ST_TCP_FLAG_EHEARTBEAT = 5;   //加密心跳包
    /**
     * Selector strings for getData; any other value makes getData return null.
     */
    private static final String FLAG_EACK = "eack";
    private static final String FLAG_HEART_BEAT = "heartbeat";

    /**
     * Guards initLan so createUdp runs once, until disableLan clears the flag.
     */
    private boolean isInit = false;   //是否初始化

    private Context context;
    /**
     * Static and built from the Context given to the constructor. Every socket create, send,
     * write, connect and close goes through it using integer handles.
     */
    private static WidgetEUExSocketMgr euexSocketMgr; //详见WidgetEUExSocketMgr.java

    /**
     * Payload held while no usable TCP link exists. The handshake resends it only if bridgeCb is
     * also set, then clears it.
     */
    private String bufData = null;
    /**
     * Result callback for the buffered payload; it also receives error 1 when the TCP data parse
     * throws or the connection drops.
     */
    private WidgetNetInter.SendDataInterface bufCb = null;
    /**
     * Called when a scan gives up. It must also be non-null before a buffered payload is retried.
     */
    private WidgetNetInter.BridgeNotFoundInterface bridgeCb = null;
    /**
     * Starts true and is set false only by a timed-out scan; isHaveBridge can reset it.
     */
    private boolean haveBridge = true;
    /**
     * The last home passed to sendData. Its mesh identifiers filter gateway replies and its net ID
     * decrypts the session key, so it must be set before a scan tick or a UDP reply is handled.
     */
    private HomeInfo homeInfo = null;

    private WifiManager manager = null;
    /**
     * Created in initWifi, acquired in startScanBridge and released in disableLan.
     */
    private WifiManager.MulticastLock multicastLock = null;

    private Timer keepUdpTimer = null;
    /**
     * Retry task that calls createUdp every 2 s while on Wi-Fi and no UDP socket exists.
     */
    private KeepUdpTask keepUdpTask = null;

    /**
     * Private so that instances come only from getInstance. The Wi-Fi service and the socket
     * manager are resolved here once.
     */
    private SocketApi(Context mContext) {
        this.context = mContext;
        initWifi(this.context);
        euexSocketMgr = WidgetEUExSocketMgr.getInstance(mContext);
    }

    /**
     * Creates the instance lazily on the first call; later calls ignore their Context argument.
     */
    public static SocketApi getInstance(Context context) {
        if (socketApi == null) {
            socketApi = new SocketApi(context);
        }
        return socketApi;
    }

    /**
     * Gets the WifiManager from the given Context and prepares a multicast lock without acquiring
     * it.
     */
    private void initWifi(Context context) {
        manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = manager.createMulticastLock("uexSkyWifi");
    }

    //初始化局域网服务
    public void initLan() {

        // A second call while initialised only logs. disableLan clears the flag, so a later call
        // restarts discovery.
        if (!isInit) {
            isInit = true;
            createUdp();
        } else {
            Log.i(tag, "=========have initLan");
        }
    }

    /**
     * 创建UDP连接（发送UDP广播，寻找相同的MeshNet查找网关）
     */
    private void createUdp() {

        // Every timer is stopped before a new UDP socket is made, so afterwards at most one scan,
        // UDP retry or heartbeat schedule exists; the code below restarts whichever it needs.
        stopScanBridge();
        stopKeepUdpTimer();
        stopKeepTcpAliveTimer();

        /****-------寻找本局域网网关的MeshNet,如果找到则退出循环----------****/
        long time1 = System.currentTimeMillis();

        Log.i(tag, "@@@@ init lan now @@@@");
        // Each datagram arrives as a JSON object whose data field holds the sender's JSON text.
        udpTarget = euexSocketMgr.createUDP(UDP_PORT, 0, new WidgetNetInter.UdpDataInterface() {
            @Override
            public void onDataCallback(JSONObject data) {

                Log.i(tag, "createUDP ondata:" + data.toString() + " time:" + System.currentTimeMillis());

                JSONObject obj = null;
                try {
                    obj = new JSONObject(data.optString("data"));

                    String type = obj.optString("type");
                    String meshNet = obj.optString("meshNet");
                    // A gateway may report its identifier under meshNet2 instead, so an empty
                    // meshNet falls back to that field.
                    if (meshNet.equals("")) {
                        meshNet = obj.optString("meshNet2");
                    }

                    Log.i(tag, "@@@ type:" + type + " meshNet:" + meshNet + " tcpTarget:" + tcpTarget);
                    Log.i(tag, "@@@ homeInfo:" + homeInfo.toString());

                    // Accepts only a reply of type GW whose identifier equals either of the home's
                    // identifiers, and only while no TCP socket exists, so replies arriving after
                    // a match are ignored.
                    if (type.equals("GW")
                            && (meshNet.equals(homeInfo.getMeshNet()) || meshNet.equals(homeInfo.getMeshNet2()))
                            && tcpTarget == -1) {

                        haveBridge = true;
                        long time2 = System.currentTimeMillis();
                        Log.i(tag, "=====network @@@@ find gw now...take:" + (time2 - time1));
                        // Scanning and the UDP socket end as soon as a gateway matches; the TCP
                        // handshake then decides whether scanning must resume.
                        stopScanBridge();
                        closeUdp();
                        if (tcpTarget == -1) {
                            tcpTarget = euexSocketMgr.createTCP(2, new WidgetNetInter.TcpStatusInterface() {
                                @Override
                                public void onTcpStatusCallback(int error) {
                                    Log.i(tag, "=====network onTcpStatusCallback error:" + error);
                                    if (error == 1) {
                                        closeTcp();
                                    }
                                }
                            }, new WidgetNetInter.TcpDataInterface() {
                                @Override
                                public void onDataCallback(String data) {
                                    try {
                                        JSONObject obj = new JSONObject(data);
                                        // analyzeData splits the frame into flag1 and data fields;
                                        // only flag1 0, the plaintext handshake, changes any state
                                        // here.
                                        JSONObject aes_res = WidgetEUExSkyAES.analyzeData(obj.optString("data"));

                                        if (aes_res.getInt("flag1") == ST_TCP_FLAG_S) {
                                            // The net ID goes through Integer.parseInt and back to
                                            // a string, which drops leading zeros: "0042" becomes
                                            // the key "42". A non-numeric ID throws and lands in
                                            // the catch below.
                                            rad_key = WidgetEUExSkyAES.AESDecodeWithData(aes_res.optString("data1"), "" + Integer.parseInt(homeInfo.getNetID()));
                                            // The second field, decrypted with the new session
                                            // key, must equal one of the home's mesh identifiers
                                            // for the gateway to be accepted.
                                            String meshNet_mesh = WidgetEUExSkyAES.AESDecodeWithData(aes_res.optString("data2"), rad_key);

                                            if (meshNet_mesh.equals(homeInfo.getMeshNet()) || meshNet_mesh.equals(homeInfo.getMeshNet2())) {
                                                // The encrypted ack confirms the session key before
                                                // heartbeats and payloads use it.
                                                sendData(getData(FLAG_EACK), false, null);
                                                Log.i(tag, "connect gw now...");
                                                startKeepTcpAliveTimer();
                                                Log.i(tag, "=====network @@@@ tcp ready...take:" + (System.currentTimeMillis() - time2));
                                                // 先调用发送方法，再调用创建连接的，所以这里第一次调用
                                                if (bufData != null && bridgeCb != null) {
                                                    Log.i(tag, "=====network @@@ sendData bufData");
                                                    String tempData = bufData;
                                                    bufData = null;
                                                    //重新尝试发送
                                                    sendData(homeInfo, tempData, false, false, bufCb, bridgeCb);
                                                }
                                            } else {
                                                // A mismatched gateway is dropped. Scanning resumes
                                                // on the UDP handle if it is still set; otherwise
                                                // the UDP retry timer rebuilds the socket.
                                                closeTcp();
                                                if (udpTarget != -1) {
                                                    startScanBridge(udpTarget);
                                                } else {
                                                    startKeepUdpTimer();
                                                }
                                            }

                                        } else if (aes_res.getInt("flag1") == ST_TCP_FLAG_ENC) {
                                            Log.i(tag, "=====ST_TCP_FLAG_ENC");
                                        } else if (aes_res.getInt("flag1") == ST_TCP_FLAG_EACK) {
                                            Log.i(tag, "0110=======aes_res.flag1 == this.LAN_FLAG.ST_TCP_FLAG_EACK");
                                        }
                                    } catch (Exception e) {
                                        Log.i(tag, "onDataCallback e:" + e.toString());
                                        e.printStackTrace();
                                        if (bufCb != null) {
                                            bufCb.onSendDataCallback(1);
                                        }
                                    }
                                }
                            });
                            if (tcpTarget != -1) {
                                Log.i(tag, "create tcp success");
                                //创建TCP连接
                                data.put("timeout", TCP_TIMEOUT);
                                data.put("port", TCP_PORT);//TCP端口
                                euexSocketMgr.connect(tcpTarget, data, new WidgetNetInter.TcpConectInterface() {
                                    @Override
                                    public void onTcpConnectCallback(int error) {
                                        Log.i(tag, "onTcpConnectCallback error:" + error + " tcpTarget:" + tcpTarget);
                                        // On disconnect, the pending callback receives error 1
                                        // once and is dropped, then the TCP socket is closed.
                                        if (error == 1) {  //1断开;
                                            if (tcpTarget != -1) {
                                                Log.i(tag, "onTcp euexSocketMgr.close now");
                                                if (bufCb != null) {
                                                    bufCb.onSendDataCallback(1);
                                                    bufCb = null;
                                                }
                                                closeTcp();
                                            }
                                        }
                                    }
                                });
                            } else {
                                Log.i(tag, "create tcp error");
                            }
                        }
                    } else {
                        Log.i(tag, "other udp broadcast...tcp:" + tcpTarget);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Log.i(tag, "createUDP udpTarget:" + udpTarget);
        // A failed UDP create starts the 2 s retry timer; otherwise broadcasting begins on the new
        // handle.
        if (udpTarget == -1) {
            //开启定时任务,直到创建成功
            startKeepUdpTimer();
        } else {
            //----循环发送广播，找到网关，退出循环----------------
            Log.i(tag, "=====network @@@@ ScanBridge @@@@ time1:" + time1);
            startScanBridge(udpTarget);
        }
    }

    //开启TCP心跳包定时任务
    private void startKeepTcpAliveTimer() {

        // Restarting resets the count, so each handshake or send yields two heartbeats, at 2 s and
        // at 12 s; the task stops itself at 22 s.
        stopKeepTcpAliveTimer();
        heartBeatCount = 0;
        keepTcpTimer = new Timer();
        keepTCPTask = new KeepTCPAliveTask();
        keepTcpTimer.schedule(keepTCPTask, 2000, 10000);
    }

    private void stopKeepTcpAliveTimer() {

        // Cancels and drops both the Timer and its task, so a call when nothing is running does
        // nothing.
        if (keepTcpTimer != null) {
            keepTcpTimer.cancel();
            keepTcpTimer = null;
        }
        if (keepTCPTask != null) {
            keepTCPTask.cancel();
            keepTCPTask = null;
        }
    }

    /**
     * The parameter shadows the field; the task keeps the handle it was given.
     */
    private void startScanBridge(int udpTarget) {

        Log.i(tag, "startScanBridge=======:" + System.currentTimeMillis());
        // MulticastLock counts acquires by default, so the isHeld check keeps a single hold to
        // match the one release in disableLan.
        if (!multicastLock.isHeld()) {
            multicastLock.acquire();
        }
        stopScanBridge();
        mTimer = new Timer();
        mTask = new ScanBridge(udpTarget);
        scanBridgeTime = 0;

        // The first tick runs immediately, then one runs every scanBridgeInterval ms.
        mTimer.schedule(mTask, 0, scanBridgeInterval);
    }

    private void stopScanBridge() {

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    //循环发送定时任务
    class ScanBridge extends TimerTask {

        private int udpTarget = -1;

        public ScanBridge(int udpTarget) {

            this.udpTarget = udpTarget;
        }

        public void run() {

            // The post-increment compares the old count. With a maximum of 1, tick one sees 0 and
            // broadcasts; tick two, at 1000 ms, sees 1 and gives up.
            if (scanBridgeTime++ >= SCAN_BRIDGE_MAX_TIME) {
                Log.i(tag, "startScanBridge=======timeout:" + System.currentTimeMillis());
                haveBridge = false;
                // disableLan cancels this task's own timer and closes everything before the
                // bridge-not-found callback runs on the Timer thread.
                disableLan();
                if (bridgeCb != null) {
                    bridgeCb.onBridgeNotFound();
                }
                return;
            } else {
                Log.i(tag, "startScanBridge=======start:" + System.currentTimeMillis() + " homeInfo:" + homeInfo.toString());
                // The request carries both home identifiers so a gateway can match either one. The
                // outer object gives the broadcast host and UDP port for the manager's send.
                JSONObject rs = new JSONObject();
                JSONObject rc = new JSONObject();
                try {
                    rs.put("type", "user");
                    rs.put("data", "request");
                    rs.put("meshNet", homeInfo.getMeshNet());
                    rs.put("meshNet2", homeInfo.getMeshNet2());

                    rc.put("host", broadcastHost);
                    rc.put("port", UDP_PORT);
                    rc.put("data", rs.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                euexSocketMgr.send(udpTarget, rc, new WidgetNetInter.SendDataInterface() {
                    @Override
                    public void onSendDataCallback(int error) {
                        Log.i(tag, "=====network ScanBridge udp send flag:" + error + " time:" + System.currentTimeMillis());
                    }
                });
            }
            Log.i(tag, "ScanBridge=======scanBridgeTime:" + scanBridgeTime);
        }
    }

    /**
     * The outer flag names the frame type. The inner body {op: ack, code: 0} is encrypted with the
     * session key and that same flag.
     */
    private JSONObject getData(String flag) {

        JSONObject sendData = null;
        if (flag.equals(FLAG_EACK)) {
            sendData = new JSONObject();
            // 回传eack命令
            try {
                sendData.put("flag", ST_TCP_FLAG_EACK);
                JSONObject temp = new JSONObject();
                temp.put("op", "ack");
                temp.put("code", 0);
                sendData.put("data", WidgetEUExSkyAES.AESEncode(temp.toString(), rad_key, ST_TCP_FLAG_EACK));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (flag.equals(FLAG_HEART_BEAT)) {
            sendData = new JSONObject();
            //回传心跳包
            try {
                sendData.put("flag", ST_TCP_FLAG_EHEARTBEAT);
                JSONObject temp = new JSONObject();
                temp.put("op", "ack");
                temp.put("code", 0);
                sendData.put("data", WidgetEUExSkyAES.AESEncode(temp.toString(), rad_key, ST_TCP_FLAG_EHEARTBEAT));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return sendData;
    }

    /**
     * 创建TCP并发送数据
     *
     * @param bufData 缓存数据，网络断开时发送
     * @param cb 发送结果回调
     * @param bridgeCb 找不到网关回调
     */
    public void sendData(HomeInfo homeInfo, String bufData, boolean close, boolean keepLanOpen, WidgetNetInter.SendDataInterface cb, WidgetNetInter.BridgeNotFoundInterface bridgeCb) {

        //如果已经有tcp连接好，则直接发送
        if (tcpTarget != -1 && !rad_key.equals("")) {
            // Reached only with a TCP handle and a session key, meaning the handshake has
            // completed.
            Log.i(tag, "=====network=====sendData===1");

            //如果切换了网络，使Socket重新创建
            if (this.homeInfo != null && homeInfo != null
                    && (!this.homeInfo.getMeshNet().equals(homeInfo.getMeshNet()) || !this.homeInfo.getMeshNet2().equals(homeInfo.getMeshNet2()))) {
                // A different mesh identifier means the home changed. Both sockets are closed and
                // their handles reset at once, without waiting for the close callbacks, and the
                // payload and callbacks are buffered for the new handshake.
                closeTcp();
                closeUdp();
                tcpTarget = -1;
                udpTarget = -1;
                this.homeInfo = homeInfo;
                this.bufData = bufData;
                this.bufCb = cb;
                this.bridgeCb = bridgeCb;
                createUdp();
            } else {

                this.homeInfo = homeInfo;
                // Each send restarts the heartbeat schedule, so two heartbeats follow every
                // payload.
                startKeepTcpAliveTimer();

                // The payload is encrypted with flag 1 and wrapped as the data field. Once it is
                // written, any buffered payload and its callback are cleared.
                sendData(getEncJsonObject(WidgetEUExSkyAES.AESEncode(bufData, rad_key, ST_TCP_FLAG_ENC)), close, new WidgetNetInter.SendDataInterface() {
                    @Override
                    public void onSendDataCallback(int error) {

                        if (null != cb) {
                            cb.onSendDataCallback(error);
                        }
                        if (null != bufCb) {
                            bufCb = null;
                        }
                        if (null != SocketApi.this.bufData) {
                            SocketApi.this.bufData = null;
                        }
                    }
                });
            }

        } else {

            this.homeInfo = homeInfo;
            // With keepLanOpen the payload waits for the handshake. Without it, the caller
            // receives error 1 at once and nothing is buffered, though reconnecting still starts
            // below.
            if (keepLanOpen) {
                this.bufData = bufData;
                this.bufCb = cb;
                this.bridgeCb = bridgeCb;
            } else {
                this.bufData = null;
                this.bridgeCb = null;
                if (cb != null) {
                    cb.onSendDataCallback(1);
                }
            }

            if (tcpTarget == -1) {
                if (udpTarget == -1) {
                    Log.i(tag, "=====network======sendData===createUdp");
                    createUdp();
                } else {
                    Log.i(tag, "=====network======sendData===startScanBridge");
                    startScanBridge(udpTarget);
                }
            } else {
                // A TCP handle without a key means the handshake has not completed. Both sockets
                // are closed and discovery restarts 100 ms later on the main thread.
                Log.i(tag, "=====network======sendData===rad_key empty");
                closeUdp();
                closeTcp();
                Handler tcpSendHandler = new Handler(Looper.getMainLooper());
                tcpSendHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createUdp();
                    }
                }, 100);
            }
        }
    }

    /**
     * Wraps the ciphertext as the data field, the shape that sendData(JSONObject...) reads.
     */
    private JSONObject getEncJsonObject(String data) {
        JSONObject result = new JSONObject();
        try {
            result.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void sendData(JSONObject msg, boolean close, WidgetNetInter.SendDataInterface cb) {

        Log.i(tag, "=====network@@@ sendData JSONObject @@@close:" + close);
        // Only the data field of msg is written, with the fixed 5 s timeout; any other fields are
        // dropped.
        if (tcpTarget != -1) {
            JSONObject sendMsg = new JSONObject();
            try {
                sendMsg.put("data", msg.opt("data"));
                sendMsg.put("timeout", TCP_TIMEOUT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 内部处理收到回复
            euexSocketMgr.write(tcpTarget, sendMsg, new WidgetNetInter.SendDataInterface() {
                @Override
                public void onSendDataCallback(final int error) {
                    // The result is delivered 50 ms later on the main looper, after the link is
                    // closed if close was requested.
                    Handler tcpSendHandler = new Handler(Looper.getMainLooper());
                    tcpSendHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag, "=====network@@@ closeTcp @@@close:" + close + " error:" + error);
                            if (close) {
                                Log.i(tag, "=====network@@@ closeTcp @@@");
                                closeTcp();
                            }
                            if (null != cb) {
                                cb.onSendDataCallback(error);
                            }
                        }
                    }, 50);

                }
            });
        } else {
            // Without a TCP handle, the caller gets error 1 immediately and discovery restarts;
            // the message is not buffered.
            Log.i(tag, "=====sendData===4");
            if (cb != null) {
                cb.onSendDataCallback(1);
            }
            Log.i(tag, "====sendData createUdp=====");
            createUdp();
        }
    }

    //关闭TCP连接
    private void closeTcp() {

        // The handle becomes -1 only when the manager's close callback fires, so tcpTarget can
        // stay set briefly after this returns.
        if (tcpTarget != -1) {
            euexSocketMgr.close(tcpTarget, WidgetEUExSocketMgr.F_TYEP_TCP, new WidgetNetInter.CloseSocketInterface() {
                @Override
                public void onCloseCallback(int error) {
                    Log.i(tag, "onTcp onCloseCallback error:" + error);
                    tcpTarget = -1;
                }
            });
        }
    }

    //关闭UDP连接
    private void closeUdp() {

        // Passes 0 as the type argument where closeTcp passes F_TYEP_TCP.
        if (udpTarget != -1) {
            euexSocketMgr.close(udpTarget, 0, new WidgetNetInter.CloseSocketInterface() {

                @Override
                public void onCloseCallback(int error) {
                    Log.i(tag, "=====network closeUDP time:" + System.currentTimeMillis());
                    udpTarget = -1;
                }
            });
        }
    }

    //关闭UDP定时器
    private void stopKeepUdpTimer() {

        if (keepUdpTimer != null) {
            keepUdpTimer.cancel();
            keepUdpTimer = null;
        }
        if (keepUdpTask != null) {
            keepUdpTask.cancel();
            keepUdpTask = null;
        }
    }

    class KeepUdpTask extends TimerTask {
        public void run() {
            Log.i(tag, "=====KeepUdpTask1");
            // Acts only on Wi-Fi; on other networks the timer keeps ticking every 2 s without
            // doing anything.
            if (WidgetUtil.checkConnectType(context) == NetType.NET_CONNECT_WIFI) {
                Log.i(tag, "=====KeepUdpTask2");
                if (udpTarget == -1) {
                    Log.i(tag, "=====KeepUdpTask3");
                    // createUdp cancels this timer and starts a new one only if creation fails
                    // again.
                    createUdp();
                } else {
                    Log.i(tag, "=====KeepUdpTask4");
                    // A UDP handle exists, so retrying stops.
                    stopKeepUdpTimer();
                }
            }
            Log.i(tag, "=====KeepUdpTask5");
        }
    }

    //开启UDP定时器
    private void startKeepUdpTimer() {

        stopKeepUdpTimer();
        keepUdpTimer = new Timer();
        keepUdpTask = new KeepUdpTask();
        // First run after 10 ms, then at a fixed rate of once every 2000 ms.
        keepUdpTimer.scheduleAtFixedRate(keepUdpTask, 10, 2000);
    }

    //判断是否能找到网关
    public boolean isHaveBridge(boolean clean) {

        // Returns the result of the last scan. With clean true the flag resets to true, so later
        // calls report a gateway until another scan times out.
        boolean result = this.haveBridge;
        if (clean) {
            this.haveBridge = true;
        }
        return result;
    }

    public void disableLan() {

        if (multicastLock != null) {
            // Wrapped because MulticastLock.release throws when the lock is not held, for example
            // when no scan ever acquired it.
            try {
                multicastLock.release();
            } catch (Exception e) {
            }
        }
        stopScanBridge();
        stopKeepUdpTimer();
        stopKeepTcpAliveTimer();
        // After the manager is disabled, the handles are reset directly without close callbacks,
        // and isInit is cleared so initLan can run again.
        euexSocketMgr.disable();
        udpTarget = -1;
        tcpTarget = -1;
        isInit = false;
    }

    //keepTCPAlive
    class KeepTCPAliveTask extends TimerTask {

        @Override
        public void run() {
            // Two heartbeats per schedule; a tick that finds no TCP handle still counts toward the
            // two.
            if (heartBeatCount < 2) {
                Log.i(tag, "======send heart beat.....");
                if (tcpTarget != -1) {
                    sendData(getData(FLAG_HEART_BEAT), false, null);
                }
                heartBeatCount++;
            } else {
                Log.i(tag, "======stop heart beat.....");
                stopKeepTcpAliveTimer();
            }

        }
    }

    /**
     * Returns the current session key, which is empty before the first handshake.
     */
    public String getRandKey() {
        return rad_key;
    }

    //WIFI网络变动后重新查找网关
    public void keepTcpAliveNow(Context context) {

        // On Wi-Fi with no TCP handle, discovery resumes: a new UDP socket if none exists,
        // otherwise a rescan on the existing one. An existing TCP link is left alone.
        if (WidgetUtil.checkConnectType(context) == NetType.NET_CONNECT_WIFI) {
            Log.i(tag, "======wifiChange===tcpTarget:" + tcpTarget + " udpTarget:" + udpTarget);
            if (tcpTarget == -1) {
                if (udpTarget == -1) {
                    Log.i(tag, "======wifiChange===createUdp");
                    createUdp();
                } else {
                    Log.i(tag, "======wifiChange===startScanBridge");
                    startScanBridge(udpTarget);
                }
            }
        }
    }

}

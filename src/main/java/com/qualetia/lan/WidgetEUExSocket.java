/*
 * Wraps one UDP or TCP socket for WidgetEUExSocketMgr. A UDP socket is bound in the constructor,
 * and a background thread receives its datagrams and hands each to udpOnDataCallback as JSON with
 * host, port and data. A TCP socket starts unconnected; once connected elsewhere, onMessage reads
 * it on the caller's thread, passes decoded text to tcpOnDataCallback, and reports status 1 to
 * tcpOnStatusCallback if the link ends without onClose. sendData encodes text with the shared
 * charset and sends it as a datagram to the address from setInetAddressAndPort, or writes it to
 * the TCP stream. onClose raises the closing flag before closing, so both receive loops stop
 * quietly.
 */
package com.qualetia.lan;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个socket（UDP或TCP），由WidgetEUExSocketMgr创建和管理
 */
public class WidgetEUExSocket {

    // Shared by every socket, for sending and for decoding what is received; the mgr sets it to
    // gbk for charsetType 2 or to any name given through its setCharset.
    public static String charset = "UTF-8";

    // Set by the mgr right after construction; the receiving threads read them.
    public volatile WidgetNetInter.UdpDataInterface udpOnDataCallback = null;
    public volatile WidgetNetInter.TcpStatusInterface tcpOnStatusCallback = null;
    public volatile WidgetNetInter.TcpDataInterface tcpOnDataCallback = null;

    /**
     * Used here only in log messages.
     */
    private int socketId;
    /**
     * Compared only with F_TYEP_UDP; every other value is handled as TCP.
     */
    private int type;
    private MulticastSocket udpSocket = null;
    private Socket tcpSocket = null;

    // Where sendData sends UDP datagrams, set by setInetAddressAndPort.
    private InetAddress inetAddress = null;
    /**
     * Stays -1 until setInetAddressAndPort succeeds; sendData checks inetAddress, not this.
     */
    private int remotePort = -1;

    // Set by onClose, so the receiving loops end without reporting a dropped link.
    private volatile boolean isClosing = false;

    /**
     * The size of each receive buffer: TCP text is delivered in chunks of whatever a single read
     * returns, up to this many bytes, so one message may arrive across several callbacks.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * @param id          socket的标识
     * @param type        WidgetEUExSocketMgr.F_TYEP_TCP 或 F_TYEP_UDP
     * @param port        UDP绑定的端口（TCP不用）
     * @param mgr         管理类
     * @param id2         socket的标识（mgr传入与id相同的值）
     * @param charsetType 编码类型（mgr已据此设置charset）
     * @param context     上下文
     */
    public WidgetEUExSocket(int id, int type, int port, WidgetEUExSocketMgr mgr, int id2, int charsetType, Context context) {
        this.socketId = id;
        this.type = type;
        if (type == WidgetEUExSocketMgr.F_TYEP_UDP) {
            try {
                // MulticastSocket enables SO_REUSEADDR before binding, so the port can be bound
                // again when the mgr re-creates the socket.
                udpSocket = new MulticastSocket(port);
                // Lets the socket send to broadcast addresses.
                udpSocket.setBroadcast(true);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(tag, "=====udp bind port:" + port + " e:" + e.toString());
                // Non-null only when the bind worked but setBroadcast failed, so the port is
                // released again.
                if (udpSocket != null) {
                    udpSocket.close();
                }
                udpSocket = null;
                // Returns without starting the receive thread; udpSocket stays null, so sendData
                // answers false for this socket.
                return;
            }
            // Started only after the bind and setBroadcast have both succeeded.
            startUdpReceive();
        } else {
            // Left unconnected; WidgetEUExSocketMgr.connect connects it.
            tcpSocket = new Socket();
        }
    }

    public MulticastSocket getUDPSocket() {
        return udpSocket;
    }

    public Socket getTCPsocket() {
        return tcpSocket;
    }

    /**
     * 设置超时（毫秒，0为不超时）
     */
    public void setTimeOut(String timeout) {
        try {
            // A value that is not a number is logged and leaves the timeouts unchanged; a timeout
            // ends a blocked UDP receive or TCP read, and both receive loops treat that as no data
            // and keep waiting.
            int ms = Integer.parseInt(timeout);
            if (udpSocket != null) {
                udpSocket.setSoTimeout(ms);
            }
            if (tcpSocket != null) {
                tcpSocket.setSoTimeout(ms);
            }
        } catch (NumberFormatException | IOException e) {
            Log.i(tag, "=====setTimeOut:" + timeout + " e:" + e.toString());
        }
    }

    /**
     * 设置UDP发送的目标地址和端口
     *
     * @param host 目标地址
     * @param port 目标端口
     * @param flag 调用方传false，未使用
     */
    public void setInetAddressAndPort(String host, String port, boolean flag) {
        try {
            // Resolves a host name or parses a literal address; if this or the port fails, both
            // fields are reset, so sendData refuses UDP until a later call succeeds.
            inetAddress = InetAddress.getByName(host);
            remotePort = Integer.parseInt(port);
        } catch (IOException | NumberFormatException e) {
            Log.i(tag, "=====setInetAddressAndPort host:" + host + " port:" + port + " e:" + e.toString());
            inetAddress = null;
            remotePort = -1;
        }
    }

    /**
     * 发送数据：UDP发往setInetAddressAndPort设置的地址，TCP写入已连接的流
     *
     * @return 是否发送成功
     */
    public boolean sendData(String data) {
        try {
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so the method returns false.
            byte[] bytes = data.getBytes(charset);
            if (type == WidgetEUExSocketMgr.F_TYEP_UDP) {
                if (udpSocket == null || inetAddress == null) {
                    return false;
                }
                // A remotePort outside 0..65535 makes DatagramPacket throw
                // IllegalArgumentException, which is caught below.
                udpSocket.send(new DatagramPacket(bytes, bytes.length, inetAddress, remotePort));
            } else {
                // isConnected stays true after a connected socket is closed, so a closed socket
                // gets past this check and fails at the write instead.
                if (tcpSocket == null || !tcpSocket.isConnected()) {
                    return false;
                }
                OutputStream out = tcpSocket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(tag, "=====sendData id:" + socketId + " e:" + e.toString());
            return false;
        }
    }

    /**
     * 读取已连接的TCP流，在调用的线程上一直读到连接断开或关闭
     */
    public void onMessage() {
        if (tcpSocket == null) {
            return;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream in = tcpSocket.getInputStream();
            // isClosing is only checked between reads; a read blocked on the stream ends when
            // close() closes the socket, which raises an IOException.
            while (!isClosing) {
                int len;
                try {
                    len = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    // A read timeout only means nothing came in time; the link is still up.
                    continue;
                }
                // -1 means the peer has closed its side.
                if (len == -1) {
                    break;
                }
                String text = new String(buffer, 0, len, charset);
                Log.i(tag, "=====tcp onMessage id:" + socketId + " data:" + text);
                // Read once into a local, because the mgr may replace the volatile field from
                // another thread.
                WidgetNetInter.TcpDataInterface callback = tcpOnDataCallback;
                if (callback != null) {
                    callback.onDataCallback(text);
                }
            }
        } catch (IOException e) {
            Log.i(tag, "=====tcp onMessage id:" + socketId + " e:" + e.toString());
        }
        // Reached on end of stream or on an IO error; after onClose the flag suppresses the status
        // report.
        if (!isClosing) {
            // The link dropped without onClose being called.
            Log.i(tag, "=====tcp link dropped id:" + socketId);
            WidgetNetInter.TcpStatusInterface callback = tcpOnStatusCallback;
            if (callback != null) {
                // Status 1 is the code this class reports for a dropped link.
                callback.onTcpStatusCallback(1);
            }
        }
    }

    private void startUdpReceive() {
        final MulticastSocket socket = udpSocket;
        new Thread() {

            @Override
            public void run() {
                byte[] buffer = new byte[BUFFER_SIZE];
                // Ends on onClose or once the socket is closed; closing also makes a blocked
                // receive throw, which reaches the break.
                while (!isClosing && !socket.isClosed()) {
                    // A new packet each pass resets its length to the full buffer; the byte array
                    // is shared, so the data is decoded before the next receive.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (IOException e) {
                        Log.i(tag, "=====udp receive id:" + socketId + " e:" + e.toString());
                        break;
                    }
                    try {
                        JSONObject result = new JSONObject();
                        result.put("host", packet.getAddress().getHostAddress());
                        result.put("port", packet.getPort());
                        // Decodes only the bytes received, using the packet's offset and length.
                        result.put("data", new String(packet.getData(), packet.getOffset(), packet.getLength(), charset));
                        WidgetNetInter.UdpDataInterface callback = udpOnDataCallback;
                        if (callback != null) {
                            callback.onDataCallback(result);
                        } else {
                            Log.i(tag, "=====udp no callback, dropped:" + result.toString());
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }.start();
    }

    /**
     * 停止接收并关闭socket
     */
    public void onClose() {
        // Set before closing, so a loop woken by the exception from the close sees it and skips
        // the dropped-link report.
        isClosing = true;
        close();
    }

    /**
     * 关闭socket
     *
     * @return 是否关闭成功
     */
    public boolean close() {
        boolean result = true;
        // The result reflects only the TCP close, because closing a MulticastSocket throws no
        // checked exception.
        if (udpSocket != null) {
            udpSocket.close();
        }
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    private static final String tag = "uexSocket_qjp";
}

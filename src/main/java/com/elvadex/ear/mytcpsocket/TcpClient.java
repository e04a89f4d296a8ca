/*
 * Opens a TCP connection on a new thread and turns socket events into calls to abstract callbacks
 * that a subclass supplies. connect() stores the address and starts run(). run() drops any earlier
 * transceiver, connects with a 2 s timeout, and starts a SocketTransceiver. That transceiver reads
 * a message type and a result code from each received block before passing the block on. The
 * connect flag is set once the transceiver starts and cleared by its disconnect callback, and
 * getTransceiver() returns null while the flag is clear.
 */
package com.elvadex.ear.mytcpsocket;

import com.elvadex.ear.tools.ConvertUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class TcpClient implements Runnable {

    private String hostIP;
    private int port;
    /**
     * volatile because run() and the transceiver's callbacks change it on other threads while
     * callers read it.
     */
    private volatile boolean connect = false;
    private SocketTransceiver transceiver;

    /**
     * Returns at once; the result arrives later through onConnect or onConnectFailed on the new
     * thread.
     */
    public void connect(String ip, int port) {
        this.hostIP = ip;
        this.port = port;

        new Thread(this).start();
    }

    @Override
    public void run() {
        Socket socket = null;
        try {
            disconnect();

            // 连接：指定具体地址和端口
            InetSocketAddress endpointAddress = new InetSocketAddress(hostIP, port);

            socket = new Socket();
            socket.connect(endpointAddress, 2000);

            transceiver = new SocketTransceiver(socket) {
                @Override
                public void onReceive(InetAddress socketAddress, byte[] data, int length) {
                    // 2个字节组成一个int值
                    byte[] msgtype = new byte[2];
                    System.arraycopy(data, 2, msgtype, 0, 2);
                    int msg_type = ConvertUtil.byteArrayToInt(msgtype);

                    byte[] byte_lenth = new byte[2];
                    System.arraycopy(data, 4, byte_lenth, 0, 2);
                    int lenth = ConvertUtil.byteArrayToInt(byte_lenth);

                    byte[] res = new byte[2];
                    System.arraycopy(data, 6, res, 0, 2);
                    int res_code = ConvertUtil.byteArrayToInt(res);

                    L.i("tcp socket run recv: ", "msg_type:"+msg_type+"  lenth: "+lenth+"   res_code: "+res_code+"    byte_lenth: "+length);
                    TcpClient.this.onReceive(this, msg_type, res_code, data, 0, length);
                }

                @Override
                public void onDisconnect(InetAddress socketAddress) {
                    TcpClient.this.connect = false;

                    TcpClient.this.onDisconnect(this);
                }
            };
            transceiver.start();
            connect = true;

            onConnect(transceiver);

        } catch (Exception e) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            onConnectFailed();
        }
    }

    public void disconnect() {
        if (transceiver != null) {
            transceiver.stop();
            transceiver = null;
        }
    }

    public boolean isConnected() {
        return connect;
    }

    public SocketTransceiver getTransceiver() {
        if (isConnected()) {
            return transceiver;
        } else {
            return null;
        }
    }

    public abstract void onConnect(SocketTransceiver transceiver);

    public abstract void onConnectFailed();

    public abstract void onDisconnect(SocketTransceiver transceiver);

    public abstract void onReceive(SocketTransceiver transceiver, int msg_type , int res_code ,byte[] data, int offset, int length);
}

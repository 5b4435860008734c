/*
 * Resolves a host name to all of its addresses and opens a non-blocking TCP connection to each one
 * on the given port, timing how long each takes to connect. Connects still pending after the first
 * attempt share one Selector, and the loop runs until every registered channel has reported or a
 * 20-second select finds nothing ready. Each channel is closed as soon as it connects, so only
 * connect latency is measured. The addresses that connected are sorted fastest first and passed to
 * the callback as IP strings on this worker thread; the callback gets null when none connected.
 */
package rc.letshow.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rc.letshow.common.utils.LogUtil;

public class PingSortHostsTask extends Thread{
    private static final String TAG = PingSortHostsTask.class.getSimpleName();
    private String mPingAddress;
    private int mPort;
    /**
     * Hosts whose connect completed, in completion order until sorted; only the run thread touches
     * this list.
     */
    private List<TargetHost> availableHostList = new ArrayList<>();

    /**
     * Optional; when set it is called once at the very end of run, even after a resolve failure.
     */
    private OnPingCallback mOnPingCallback;

    public PingSortHostsTask(String address, int port){
        mPingAddress = address;
        mPort = port;
    }

    public void setOnPingCallback(OnPingCallback callback){
        mOnPingCallback = callback;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so this inherited call does nothing.
        super.run();

        try{
            // An unresolvable name throws here and lands in the outer catch, which leads to the
            // callback getting null.
            InetAddress[] allAddress = InetAddress.getAllByName(mPingAddress);
            if(allAddress != null){
                Selector selector = Selector.open();

                // Counts channels still waiting for OP_CONNECT; the select loop below ends when it
                // reaches zero.
                int regN = 0;
                for(InetAddress addr : allAddress){
                    TargetHost target = new TargetHost(addr, mPort);
                    SocketChannel channel = null;
                    try{
                        channel = SocketChannel.open();
                        target.channel = channel;
                        channel.configureBlocking(false);

                        // The start time is taken just before connect so the measured delay covers
                        // only the connection attempt.
                        target.connectStart = System.currentTimeMillis();
                        // A non-blocking connect may finish at once, typically for a local
                        // address; such a host is recorded without ever touching the selector.
                        if(target.channel.connect(target.address)){
                            target.connectFinish = System.currentTimeMillis();
                            channel.close();
                            availableHostList.add(target);
                            LogUtil.d(TAG, "connect finish before select:%s", target.address.getAddress().getHostAddress());
                        }else{
                            // The TargetHost is attached to the key so the select loop can recover
                            // its timestamps and address.
                            target.channel.register(selector, SelectionKey.OP_CONNECT, target);
                            regN++;
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                        if(target.channel != null){
                            try{
                                target.channel.close();
                            }catch(Exception e1){
                            }
                        }
                    }
                }

                while(regN > 0) {
                    try {
                        // Waits at most 20000 ms for any pending connect; a return of 0 means none
                        // became ready in that time, and any hosts still pending are left out of
                        // the result.
                        if (selector.select(1000 * 20) > 0) {
                            Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                            while (iterator.hasNext()) {
                                SelectionKey key = iterator.next();
                                // The selector never clears its selected-key set itself, so the
                                // key must be removed or it would be handled again on the next
                                // pass.
                                iterator.remove();
                                TargetHost host = (TargetHost) key.attachment();
                                SocketChannel channel = (SocketChannel) key.channel();
                                try {
                                    // finishConnect completes the handshake and throws an
                                    // IOException when the connection was refused or failed; such
                                    // hosts are closed and not recorded.
                                    if (channel.finishConnect()) {
                                        LogUtil.d(TAG, "select finish:%s", host.address.getAddress().getHostAddress());
                                        key.cancel();
                                        host.connectFinish = System.currentTimeMillis();
                                        channel.close();
                                        availableHostList.add(host);
                                    }
                                } catch (IOException e) {
                                    LogUtil.d(TAG, "select exception:%s", host.address.getAddress().getHostAddress());
                                    channel.close();
                                }
                                // Each ready key settles one registered host, whether it connected
                                // or threw.
                                regN--;
                            }
                        } else {
                            LogUtil.e(TAG, "select timeout");
                            //跳出循环，等待超时
                            break;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                selector.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Sorting by connect delay puts the fastest host first.
        if(availableHostList.size() > 1){
            Collections.sort(availableHostList);
        }

        if(mOnPingCallback != null){
            String[] hosts = null;
            // hosts stays null when nothing connected, so the callback must handle a null array.
            if(availableHostList.size() > 0 ){
                hosts = new String[availableHostList.size()];
                for(int i=0;i<hosts.length;i++){
                    hosts[i] = availableHostList.get(i).address.getAddress().getHostAddress();
                }

            }
            mOnPingCallback.onPing(hosts);
        }
    }

    public static interface OnPingCallback{
        void onPing(String[] hosts);
    }

    private static class TargetHost implements Comparable<TargetHost>{
        public InetSocketAddress address;
        public SocketChannel channel;

        public long connectStart;
        /**
         * Starts at Long.MAX_VALUE so a host that never finished would have a huge delay and sort
         * last; only finished hosts are added to the list, though.
         */
        public long connectFinish = Long.MAX_VALUE;

        public TargetHost(InetAddress address, int port){
            this.address = new InetSocketAddress(address, port);
        }

        @Override
        public int compareTo(TargetHost another) {
            // Delay in milliseconds from connect start to completion.
            long delay1 = connectFinish - connectStart;
            long delay2 = another.connectFinish - another.connectStart;

            long result = delay1 - delay2;
            // The long difference is folded to -1, 0 or 1 rather than cast to int, which could
            // overflow; for delays of 30 and 120, the result is -90, which gives -1, so the 30 ms
            // host sorts first.
            return result > 0 ? 1 : (result < 0 ? -1 : 0);
        }
    }
}

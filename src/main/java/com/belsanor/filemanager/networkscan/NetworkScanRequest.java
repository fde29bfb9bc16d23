package com.belsanor.filemanager.networkscan;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes the hosts a.b.c.d to a.b.c.last with a TCP connect to each port and reports to the
 * handler last set: 5 with the host in obj when a port is open, 2 after each host, 1 at the end.
 * There is one shared instance. Each run takes a new generation, so killAll or a newer run stops
 * an older one at its next probe; a killed run sends nothing more, because the handler may now
 * belong to a newer run.
 */
public class NetworkScanRequest implements Runnable {

    private static final int CONNECT_TIMEOUT = 200;

    private static NetworkScanRequest instance = null;

    private int part1;
    private int part2;
    private int part3;
    private int part4;
    private int endingPart4;
    private int[] ports;
    private volatile Handler handler;
    private volatile boolean running = false;
    private volatile int generation = 0;

    public static synchronized NetworkScanRequest getInstance() {
        if (instance == null) {
            instance = new NetworkScanRequest();
        }
        return instance;
    }

    public void setHostParts(int part1, int part2, int part3, int part4) {
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
        this.part4 = part4;
    }

    public void setEndingHostPart4(int endingPart4) {
        this.endingPart4 = endingPart4;
    }

    public void setPortList(int[] ports) {
        this.ports = ports;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void killAll() {
        generation++;
        running = false;
    }

    @Override
    public void run() {
        final int myGeneration;
        synchronized (this) {
            myGeneration = ++generation;
            running = true;
        }
        final String prefix = part1 + "." + part2 + "." + part3 + ".";
        for (int d = part4; d <= endingPart4 && generation == myGeneration; d++) {
            final String host = prefix + d;
            for (int port : ports) {
                if (generation != myGeneration) {
                    break;
                }
                if (isOpen(host, port) && generation == myGeneration) {
                    send(5, host);
                    break;
                }
            }
            if (generation == myGeneration) {
                send(2, null);
            }
        }
        synchronized (this) {
            if (generation != myGeneration) {
                return;
            }
            running = false;
        }
        send(1, null);
    }

    private void send(int what, String host) {
        handler.obtainMessage(what, host).sendToTarget();
    }

    private static boolean isOpen(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

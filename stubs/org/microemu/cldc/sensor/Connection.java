/*
 * Feeds X-axis readings to a sensor listener: a daemon thread reads standard input, turns each
 * integer line into one single-value Data on channel "X", and skips lines that do not parse.
 */
package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's accelerometer, opened by MicroEmulator for "sensor:" URLs: each line
 * typed on the emulator's standard input is one X-axis reading (an integer), handed to the
 * listener as Data of channel "X".
 */
public class Connection implements ClosedConnection, SensorConnection, Runnable {

    private DataListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        Thread reader = new Thread(this, "accelerometer");
        reader.setDaemon(true);
        reader.start();
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                final int value;
                try {
                    value = Integer.parseInt(line.trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                Data reading = new Data() {
                    public ChannelInfo getChannelInfo() {
                        return new ChannelInfo() {
                            public String getName() {
                                return "X";
                            }
                        };
                    }

                    public int[] getIntValues() {
                        return new int[] {value};
                    }
                };
                listener.dataReceived(this, new Data[] {reading}, false);
            }
        } catch (IOException e) {
        }
    }

    public void close() {
    }
}

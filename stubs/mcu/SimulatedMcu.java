/*
 * Stand-in for the robot module's MCU (a device): a simulated bootloader on the other end of
 * the CH340 driver stand-in and the serial-port stand-in. It answers the app's frames from
 * what it receives: 5A A5, length (low, high), command or package number, data, XOR of all before.
 */
package mcu;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SimulatedMcu {
    private static final int CMD_UPDATE_REQUEST = 0x87;
    private static final int CMD_UPDATE_ANSWER = 0x88;
    private static final int CMD_SET_CAN_ID = 0x89;
    private static final int CMD_REQUEST_VERSION = 0x9D;
    private static final int CMD_VERSION_ANSWER = 0x9E;
    private static final int CMD_UPDATE_FINISH = 0xF7;
    private static final int CMD_UPDATE_RESULT = 0xF8;

    /** The number of one package that the line garbles once, so that its XOR fails; -1 for none. */
    public static volatile int garbledPackage = -1;

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final int[] version = new int[3];
    private byte canId;
    private boolean inBootloader;
    private int totalPackages;
    private int nextPackage;
    private boolean inOrder;

    public SimulatedMcu() {
        String[] parts = System.getProperty("mcu.version", "1.0.0").split("\\.");
        for (int i = 0; i < version.length; i++) {
            version[i] = Integer.parseInt(parts[i]);
        }
    }

    /** Takes one frame from the app; a frame with a bad head, length or XOR goes unanswered. */
    public synchronized void receive(byte[] data, int length) {
        if (length < 7 || (data[0] & 0xFF) != 0x5A || (data[1] & 0xFF) != 0xA5
                || (data[2] & 0xFF) + (data[3] & 0xFF) * 256 != length) {
            return;
        }
        int command = data[4] & 0xFF;
        if (command < 0x7F) {
            receivePackage(command, data[length - 1] == xor(data, length - 1));
            return;
        }
        if (data[6] != xor(data, 6)) {
            return;
        }
        switch (command) {
            case CMD_SET_CAN_ID:
                canId = data[5];
                break;
            case CMD_REQUEST_VERSION:
                reply(CMD_VERSION_ANSWER, version[0], version[1], version[2]);
                break;
            case CMD_UPDATE_REQUEST:
                if (!inBootloader) {
                    inBootloader = true;
                    reply(CMD_UPDATE_ANSWER, 0x00);
                } else {
                    totalPackages = data[5] & 0xFF;
                    nextPackage = 0;
                    inOrder = true;
                    reply(CMD_UPDATE_ANSWER, 0x01);
                }
                break;
            case CMD_UPDATE_FINISH:
                boolean complete = inBootloader && inOrder && nextPackage == totalPackages;
                inBootloader = false;
                reply(CMD_UPDATE_RESULT, complete ? 0x01 : 0x00);
                break;
            default:
                break;
        }
    }

    private void receivePackage(int number, boolean checked) {
        if (!inBootloader) {
            return;
        }
        if (number == garbledPackage) {
            garbledPackage = -1;
            checked = false;
        }
        if (checked) {
            if (number == nextPackage) {
                nextPackage++;
            } else {
                inOrder = false;
            }
        }
        reply(number, checked ? 0x01 : 0x02);
    }

    /** The next answer, waiting briefly for one; 0 when there is none. */
    public int send(byte[] buffer, int offset, int length) throws InterruptedException {
        byte[] frame = replies.poll(20, TimeUnit.MILLISECONDS);
        if (frame == null) {
            return 0;
        }
        int n = Math.min(frame.length, length);
        System.arraycopy(frame, 0, buffer, offset, n);
        return n;
    }

    private void reply(int command, int... values) {
        byte[] frame = new byte[values.length + 6];
        frame[0] = 0x5A;
        frame[1] = (byte) 0xA5;
        frame[2] = (byte) frame.length;
        frame[4] = (byte) command;
        for (int i = 0; i < values.length; i++) {
            frame[5 + i] = (byte) values[i];
        }
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        replies.add(frame);
    }

    private static byte xor(byte[] data, int length) {
        byte result = 0;
        for (int i = 0; i < length; i++) {
            result ^= data[i];
        }
        return result;
    }
}

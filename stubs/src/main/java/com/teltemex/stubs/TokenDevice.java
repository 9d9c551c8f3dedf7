/*
 * Stand-in for the CGBC Bluetooth LE crypto token, which can't be had here: a BluetoothDevice under
 * Robolectric's Bluetooth shadows that publishes the token's GATT service and answers the SDK's
 * framed, CRC-8 checked and AES-256 encrypted commands from its own thread: reader information,
 * session-key synchronisation, a plain secure element, an in-memory file system and environment
 * variables.
 */
package com.teltemex.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TokenDevice {
    public static final UUID SERVICE = UUID.fromString("A63928C5-F337-4181-9412-09B8A6D8826F");
    public static final UUID WRITE = UUID.fromString("563E2883-5C3A-41DA-8E02-15640AE703E6");
    public static final UUID NOTIFY = UUID.fromString("5609A734-12C2-49E9-9EDD-6EBA3FDEDC92");
    public static final UUID CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** AID of the one applet its secure element holds. */
    public static final byte[] APPLET_AID = {(byte) 0xF0, 0x54, 0x4F, 0x4B, 0x45, 0x4E};
    public static final byte[] ATR = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01, 0x54, 0x4F, 0x4B, 0x45, 0x4E, 0x2D, 0x53, 0x45};
    public static final String SERIAL = "CGBC0001-00017";
    public static final int BATTERY = 87;
    public static final byte FIRMWARE = 0x21;
    public static final byte HARDWARE = 0x13;

    private static final int PACKET_SIZE = 20;
    private static final int HANDLES = 5;

    private static final int OK = 0x00;
    private static final int NOT_SUPPORTED = 0x01;
    private static final int CARD_POWERED_OFF = 0x03;
    private static final int PROTOCOL_ERROR = 0x04;
    private static final int SET_TIME_ERROR = 0x06;
    private static final int INVALID_APDU = 0x08;
    private static final int INVALID_MESSAGE = 0x09;
    private static final int HASH_MISMATCH = 0x0A;
    private static final int FS_ERROR = 0x0B;
    private static final int ENV_ERROR = 0x0C;

    private static final int MODE_READ = 0x01;
    private static final int MODE_WRITE = 0x02;
    private static final int MODE_CREATE_NEW = 0x04;
    private static final int MODE_CREATE_ALWAYS = 0x08;
    private static final int MODE_OPEN_ALWAYS = 0x10;

    private final BluetoothDevice device;
    private final byte[] key = new byte[32];
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "token-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int incomingLength;
    private int nextPacketId;

    private volatile byte[] screen;
    private volatile int time;
    private boolean powered;
    private boolean mounted;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final OpenFile[] handles = new OpenFile[HANDLES + 1];
    private List<String> listing;
    private final Map<String, String> variables = new HashMap<>();

    private static final class OpenFile {
        final String name;
        final int mode;
        int position;

        OpenFile(String name, int mode) {
            this.name = name;
            this.mode = mode;
        }
    }

    /** Takes each packet the SDK writes: the shadow reads the value once per write. */
    private final class WriteCharacteristic extends BluetoothGattCharacteristic {
        WriteCharacteristic() {
            super(WRITE, PROPERTY_WRITE, PERMISSION_WRITE);
        }

        @Override
        public byte[] getValue() {
            byte[] packet = super.getValue();
            receive(packet);
            return packet;
        }
    }

    public TokenDevice(String name, String address) {
        new SecureRandom().nextBytes(key);
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The key its screen shows as a QR code after a failed synchronisation, else null. */
    public byte[] readQRCode() {
        return screen;
    }

    /** The time last set, in seconds. */
    public int getTime() {
        return time;
    }

    private void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new WriteCharacteristic());
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        synchronized (this) {
            gatt = newGatt;
            notify = notifyCharacteristic;
            incoming.reset();
        }
        // The SDK keeps its BluetoothGatt once connectGatt returns: the link comes up a moment later.
        worker.execute(() -> {
            pause(50);
            shadow.notifyConnection(device.getAddress());
        });
    }

    private synchronized void receive(byte[] packet) {
        if (packet[0] == 0) {
            incoming.reset();
            incomingLength = (packet[1] & 0xFF) | (packet[2] & 0xFF) << 8;
            incoming.write(packet, 3, packet.length - 3);
        } else if (packet[0] == nextPacketId) {
            incoming.write(packet, 1, packet.length - 1);
        } else {
            incoming.reset();
            return;
        }
        nextPacketId = (byte) (packet[0] + 1);
        if (incoming.size() == incomingLength) {
            byte[] message = incoming.toByteArray();
            incoming.reset();
            worker.execute(() -> answer(message));
        }
    }

    private void answer(byte[] message) {
        boolean plain = isFrame(message) && message[0] == 0x65;
        byte[] frame = plain ? message : decrypt(message);
        byte[] reply;
        if (frame == null || !isFrame(frame)) {
            reply = reply(frame == null || frame.length == 0 ? 0 : frame[0], INVALID_MESSAGE, null);
        } else {
            byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
            reply = execute(frame[0], data);
        }
        send(plain ? reply : encrypt(reply));
        if (frame != null && frame[0] == 0x40 && reply[3] == OK) {
            // Powered off: the link drops once the answer has been taken.
            pause(200);
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
        }
    }

    private static boolean isFrame(byte[] frame) {
        if (frame.length < 4) {
            return false;
        }
        int length = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
        return frame.length == length + 4 && crc8(frame, length + 3) == frame[length + 3];
    }

    private byte[] execute(byte command, byte[] data) {
        switch (command & 0xFF) {
            case 0x65: return synchronize(data);
            case 0x20: return reply(command, OK, new byte[] {FIRMWARE});
            case 0x25: return reply(command, OK, new byte[] {HARDWARE});
            case 0x30: return reply(command, OK, SERIAL.getBytes(StandardCharsets.US_ASCII));
            case 0x35: return reply(command, OK, new byte[] {BATTERY});
            case 0x10:
                if (data.length != 4) {
                    return reply(command, SET_TIME_ERROR, null);
                }
                time = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                return reply(command, OK, null);
            case 0x45:
                powered = true;
                return reply(command, OK, ATR);
            case 0x40:
            case 0x50:
                powered = false;
                return reply(command, OK, null);
            case 0x55:
                return reply(command, data.length == 1 && (data[0] == 0 || data[0] == 1) ? OK : PROTOCOL_ERROR, null);
            case 0x15: return apdu(command, data);
            case 0x60: return writeVariable(command, data);
            case 0xB0:
                String value = variables.get(string(data, 0));
                return value == null ? reply(command, ENV_ERROR, null) : reply(command, OK, zeroTerminated(value));
            default:
                byte[] answer = fileSystem(command, data);
                return answer != null ? answer : reply(command, NOT_SUPPORTED, null);
        }
    }

    private byte[] synchronize(byte[] data) {
        byte[] hash = null;
        for (int i = 0; i + 1 < data.length; i += 1 + (data[i] & 0xFF)) {
            if (data[i + 1] == 0x00) {
                hash = Arrays.copyOfRange(data, i + 2, Math.min(data.length, i + 1 + (data[i] & 0xFF)));
            }
        }
        try {
            if (hash != null && MessageDigest.isEqual(hash, MessageDigest.getInstance("MD5").digest(key))) {
                screen = null;
                return reply((byte) 0x65, OK, null);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        screen = key.clone();
        return reply((byte) 0x65, HASH_MISMATCH, null);
    }

    private byte[] apdu(byte command, byte[] apdu) {
        if (!powered) {
            return reply(command, CARD_POWERED_OFF, null);
        }
        if (apdu.length < 4) {
            return reply(command, INVALID_APDU, null);
        }
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        byte[] field = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
        if (apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            boolean held = Arrays.equals(field, APPLET_AID);
            return reply(command, OK, held ? new byte[] {(byte) 0x90, 0x00} : new byte[] {0x6A, (byte) 0x82});
        }
        byte[] response = Arrays.copyOf(field, field.length + 2);
        response[field.length] = (byte) 0x90;
        return reply(command, OK, response);
    }

    private byte[] writeVariable(byte command, byte[] data) {
        String name = string(data, 0);
        int valueStart = name.length() + 1;
        if (valueStart < data.length) {
            variables.put(name, string(data, valueStart));
            return reply(command, OK, null);
        }
        return reply(command, variables.remove(name) != null ? OK : ENV_ERROR, null);
    }

    /** Answers a file-system command; null for a command it doesn't know. */
    private byte[] fileSystem(byte command, byte[] data) {
        if (command == (byte) 0xA5) {
            mounted = data.length == 1 && data[0] >= 0 && data[0] <= 2;
            return reply(command, mounted ? OK : FS_ERROR, null);
        }
        int code = command & 0xFF;
        if (code != 0x70 && code != 0x75 && code != 0x80 && code != 0x85 && code != 0x90 && code != 0x95 && code != 0xA0) {
            return null;
        }
        if (!mounted) {
            return reply(command, FS_ERROR, null);
        }
        switch (code) {
            case 0x95:
                listing = new ArrayList<>(files.keySet());
                return reply(command, OK, null);
            case 0xA0:
                if (listing == null) {
                    return reply(command, FS_ERROR, null);
                }
                if (listing.isEmpty()) {
                    return reply(command, OK, new byte[1]);
                }
                String name = listing.remove(0);
                return reply(command, OK, zeroTerminated(files.get(name).length + "\0" + time + "\0" + 0x40 + "\0" + name));
            case 0x70:
                return data.length < 2 ? reply(command, FS_ERROR, null) : open(command, data[0], string(data, 1));
            case 0x90:
                return reply(command, files.remove(string(data, 0)) != null ? OK : FS_ERROR, null);
        }
        int handle = data.length > 0 ? data[0] : 0;
        OpenFile file = handle >= 1 && handle <= HANDLES ? handles[handle] : null;
        if (file == null) {
            return reply(command, FS_ERROR, null);
        }
        if (code == 0x75) {
            handles[handle] = null;
            return reply(command, OK, null);
        }
        int length = data.length >= 3 ? (data[1] & 0xFF) << 8 | (data[2] & 0xFF) : -1;
        byte[] content = files.get(file.name);
        if (content == null) {
            return reply(command, FS_ERROR, null);
        }
        if (code == 0x80 && (file.mode & MODE_READ) != 0 && length >= 0) {
            int start = file.position;
            file.position = Math.min(content.length, start + length);
            return reply(command, OK, Arrays.copyOfRange(content, Math.min(start, file.position), file.position));
        }
        if (code == 0x85 && (file.mode & MODE_WRITE) != 0 && length == data.length - 3) {
            int end = file.position + length;
            content = Arrays.copyOf(content, Math.max(content.length, end));
            System.arraycopy(data, 3, content, file.position, length);
            files.put(file.name, content);
            file.position = end;
            return reply(command, OK, null);
        }
        return reply(command, FS_ERROR, null);
    }

    private byte[] open(byte command, int mode, String name) {
        boolean exists = files.containsKey(name);
        if ((mode & MODE_CREATE_NEW) != 0 && exists) {
            return reply(command, FS_ERROR, null);
        }
        if ((mode & (MODE_CREATE_NEW | MODE_CREATE_ALWAYS)) != 0 || ((mode & MODE_OPEN_ALWAYS) != 0 && !exists)) {
            files.put(name, new byte[0]);
        } else if (!exists) {
            return reply(command, FS_ERROR, null);
        }
        for (int handle = 1; handle <= HANDLES; handle++) {
            if (handles[handle] == null) {
                handles[handle] = new OpenFile(name, mode);
                return reply(command, OK, new byte[] {(byte) handle});
            }
        }
        return reply(command, FS_ERROR, null);
    }

    private static String string(byte[] data, int start) {
        int end = start;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, start, end - start, StandardCharsets.UTF_8);
    }

    private static byte[] zeroTerminated(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    /** [command, length lo, length hi (status + payload), status, payload, CRC-8]. */
    private static byte[] reply(byte command, int status, byte[] payload) {
        int length = 1 + (payload == null ? 0 : payload.length);
        byte[] frame = new byte[length + 4];
        frame[0] = command;
        frame[1] = (byte) length;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) status;
        if (payload != null) {
            System.arraycopy(payload, 0, frame, 4, payload.length);
        }
        frame[length + 3] = crc8(frame, length + 3);
        return frame;
    }

    private void send(byte[] message) {
        BluetoothGattCharacteristic characteristic;
        BluetoothGatt link;
        synchronized (this) {
            characteristic = notify;
            link = gatt;
        }
        byte id = 0;
        int offset = 0;
        while (offset < message.length) {
            int header = id == 0 ? 3 : 1;
            int chunk = Math.min(PACKET_SIZE - header, message.length - offset);
            byte[] packet = new byte[header + chunk];
            packet[0] = id++;
            if (header == 3) {
                packet[1] = (byte) message.length;
                packet[2] = (byte) (message.length >> 8);
            }
            System.arraycopy(message, offset, packet, header, chunk);
            offset += chunk;
            characteristic.setValue(packet);
            ((ShadowBluetoothGatt) Shadow.extract(link)).getGattCallback().onCharacteristicChanged(link, characteristic);
        }
    }

    private byte[] decrypt(byte[] message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Zero-padded to whole blocks, as the SDK decrypts answers without padding. */
    private byte[] encrypt(byte[] frame) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(Arrays.copyOf(frame, (frame.length + 15) / 16 * 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-8, least significant bit first, polynomial 0x18, as the SDK checks it. */
    static byte crc8(byte[] buffer, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            int b = buffer[i];
            for (int bit = 0; bit < 8; bit++) {
                boolean feedback = ((crc ^ b) & 1) != 0;
                if (feedback) {
                    crc ^= 0x18;
                }
                crc = (crc >> 1) | (feedback ? 0x80 : 0);
                b >>= 1;
            }
        }
        return (byte) crc;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

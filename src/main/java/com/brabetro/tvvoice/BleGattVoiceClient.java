/*
 * Finds Bluetooth LE remotes whose name contains "YYYKQ", opens an auto-reconnecting GATT client
 * for each one, and reads the standard HID service to learn each Report characteristic's id and
 * type. For each connection, service discovery queues Report Reference descriptors and reads them
 * one at a time. Each read sorts its report into output reports and input reports, and the input
 * reports' CCCDs are then written one at a time to enable notifications. When both queues drain,
 * the connection is ready. From then on startVoice and stopVoice write a fixed command to output
 * reports 0xFB or 0xFA, and notifications are counted, forwarded raw, and reassembled from report
 * 0xFC into 40-byte frames bracketed by messages on report 0xF8.
 */
package com.brabetro.tvvoice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Holds one Connection per matched device; the package-level methods loop over all of them and
 * combine their results.
 */
final class BleGattVoiceClient {
    /**
     * onPacket gets running totals for one connection; onIcoFrame gets the frame number taken from
     * the packets and the count of frames delivered so far; onIcoStop gets frames delivered and
     * frames left incomplete.
     */
    interface Listener {
        void onState(String status, boolean voiceReady);
        void onPacket(int reportId, byte[] data, int totalPackets, int totalBytes);
        void onIcoStart();
        void onIcoFrame(byte[] ico, int frameIndex, int frameCount);
        void onIcoStop(int frameCount, int droppedPartialFrames);
    }

    /**
     * uuid16 expands a 16-bit id into the Bluetooth base UUID, e.g. 0x1812 becomes
     * 00001812-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID HID_SERVICE = uuid16(0x1812);
    private static final UUID REPORT = uuid16(0x2A4D);
    private static final UUID REPORT_REFERENCE = uuid16(0x2908);
    private static final UUID CCCD = uuid16(0x2902);
    /**
     * Values of the second Report Reference byte; reports of any other type get an id and type
     * entry but are neither subscribed nor written.
     */
    private static final int REPORT_TYPE_INPUT = 1;
    private static final int REPORT_TYPE_OUTPUT = 2;

    private final Context context;
    private final Listener listener;
    private final List<Connection> connections = new ArrayList<Connection>();

    BleGattVoiceClient(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    void connect() {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager or adapter, or a disabled adapter, produces one state message and no
        // connections.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onState("蓝牙未开启，无法读取遥控器 GATT 语音通道", false);
            return;
        }
        // Addresses already handled, so a device seen in both passes gets only one Connection.
        HashSet<String> done = new HashSet<String>();
        for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) {
            addIfRemote(device, done);
        }
        // Bonded devices are searched only when no already-connected GATT device matched.
        if (connections.isEmpty()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addIfRemote(device, done);
            }
        }
        if (connections.isEmpty()) {
            listener.onState("未找到已配对的 YYYKQ 遥控器", false);
        }
    }

    private void addIfRemote(BluetoothDevice device, Set<String> done) {
        String name = null;
        try {
            name = device.getName();
        } catch (Throwable ignored) {
        }
        // The name match ignores case, and the address is recorded only for matching devices; a
        // failed name read leaves name null, so the device is skipped.
        if (name == null || !name.toUpperCase().contains("YYYKQ") || !done.add(device.getAddress())) {
            return;
        }
        Connection connection = new Connection(device);
        connections.add(connection);
        // autoConnect is true, so the GATT client keeps waiting for the device instead of failing
        // when it is out of range.
        connection.gatt = device.connectGatt(context, true, connection.callback);
        listener.onState("正在等待遥控器 GATT：" + tail(device.getAddress()), false);
    }

    /**
     * True as soon as any one connection has finished reading reports and subscribing.
     */
    boolean isReady() {
        for (Connection connection : connections) {
            if (connection.ready) {
                return true;
            }
        }
        return false;
    }

    boolean startVoice() {
        boolean sent = false;
        for (Connection connection : connections) {
            // The non-short-circuit |= makes every connection get the command even after one has
            // already queued it.
            sent |= connection.sendVoice(true);
        }
        if (!sent) {
            listener.onState("GATT 已连接，但未发现语音输出 Report", false);
        }
        return sent;
    }

    void stopVoice() {
        for (Connection connection : connections) {
            connection.sendVoice(false);
        }
    }

    void close() {
        for (Connection connection : connections) {
            // Drops pending retries and any scheduled finishIco so none of them runs against a
            // closed GATT client.
            connection.voiceHandler.removeCallbacksAndMessages(null);
            if (connection.gatt != null) {
                connection.gatt.close();
            }
        }
        connections.clear();
    }

    /**
     * Per-device state: the setup queues, the report maps filled from Report Reference values,
     * packet totals, and frame reassembly buffers.
     */
    private final class Connection {
        final BluetoothDevice device;
        BluetoothGatt gatt;
        /**
         * references holds descriptors still to be read; subscriptions holds CCCDs still to be
         * written; each is polled only after the request is queued.
         */
        final ArrayDeque<BluetoothGattDescriptor> references = new ArrayDeque<BluetoothGattDescriptor>();
        final ArrayDeque<BluetoothGattDescriptor> subscriptions = new ArrayDeque<BluetoothGattDescriptor>();
        final Map<BluetoothGattCharacteristic, Integer> reportIds =
                new HashMap<BluetoothGattCharacteristic, Integer>();
        final Map<BluetoothGattCharacteristic, Integer> reportTypes =
                new HashMap<BluetoothGattCharacteristic, Integer>();
        final List<BluetoothGattCharacteristic> outputs = new ArrayList<BluetoothGattCharacteristic>();
        /**
         * The descriptor most recently handed to readDescriptor; onDescriptorRead takes the report
         * characteristic from it rather than from the callback's descriptor.
         */
        BluetoothGattDescriptor pendingReference;
        /**
         * Running totals for this connection; the code never resets them, not even on a new voice
         * start.
         */
        int packets;
        int bytes;
        boolean ready;
        /**
         * icoParts maps a frame number to its three part slots; icoCompleted is sorted, so frames
         * leave in ascending frame order.
         */
        final Map<Integer, byte[][]> icoParts = new HashMap<Integer, byte[][]>();
        final TreeMap<Integer, byte[]> icoCompleted = new TreeMap<Integer, byte[]>();
        int icoFrames;
        int icoDropped;
        /**
         * icoStreaming is true between the start and stop messages; icoFinishing is true between a
         * stop and the delayed finishIco run.
         */
        boolean icoFinishing;
        boolean icoStreaming;
        final Handler voiceHandler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance, so removeCallbacks can cancel a finish already posted.
         */
        final Runnable finishIco = new Runnable() {
            @Override
            public void run() {
                finishIcoStream();
            }
        };

        Connection(BluetoothDevice device) {
            this.device = device;
        }

        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Discovery starts only on a successful connect; a disconnect with any status
                // clears ready, so sendVoice refuses until setup runs again.
                if (status == BluetoothGatt.GATT_SUCCESS &&
                        newState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onState("遥控器 GATT 已连接，正在读取 HID 报告表…", false);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ready = false;
                    listener.onState("遥控器 GATT 已断开：" + tail(device.getAddress()), false);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService hid = gatt.getService(HID_SERVICE);
                if (status != BluetoothGatt.GATT_SUCCESS || hid == null) {
                    listener.onState("遥控器未公开标准 HID GATT 服务", false);
                    return;
                }
                // A reconnect discovers the services again, so the report table is rebuilt.
                references.clear(); subscriptions.clear(); reportIds.clear(); reportTypes.clear(); outputs.clear();
                // Runs before the scan so that getDescriptor below finds each Report Reference on
                // its own characteristic.
                repairLegacyDescriptors(hid);
                for (BluetoothGattCharacteristic ch : hid.getCharacteristics()) {
                    Log.i("TvVoiceGatt", "char=" + ch.getUuid()
                            + " instance=" + ch.getInstanceId()
                            + " props=" + ch.getProperties()
                            + " descriptors=" + ch.getDescriptors().size());
                    for (BluetoothGattDescriptor d : ch.getDescriptors()) {
                        // Descriptor instance ids are only reachable through a hidden method.
                        int descriptorInstance = -1;
                        try {
                            Method instanceMethod = d.getClass().getDeclaredMethod("getInstanceId");
                            instanceMethod.setAccessible(true);
                            descriptorInstance = (Integer) instanceMethod.invoke(d);
                        } catch (Exception ignored) {
                        }
                        Log.i("TvVoiceGatt", "descriptor=" + d.getUuid()
                                + " instance=" + descriptorInstance);
                    }
                    // A Report with no Report Reference is never queued, so it gets no id, is
                    // never subscribed and is never written.
                    if (REPORT.equals(ch.getUuid())) {
                        BluetoothGattDescriptor reference = ch.getDescriptor(REPORT_REFERENCE);
                        if (reference != null) {
                            references.add(reference);
                        }
                    }
                }
                Log.i("TvVoiceGatt", "HID characteristics=" + hid.getCharacteristics().size()
                        + " references=" + references.size());
                // Starts the read chain; the subscribe chain follows it when the reference queue
                // is empty.
                readNextReference();
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                    int status) {
                if (REPORT_REFERENCE.equals(descriptor.getUuid()) &&
                        status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = descriptor.getValue();
                    if (value != null && value.length >= 2) {
                        BluetoothGattCharacteristic report = pendingReference == null
                                ? descriptor.getCharacteristic()
                                : pendingReference.getCharacteristic();
                        // Masked to 0..255: a value of {0xFB, 0x02} records id 251 with type
                        // output.
                        int id = value[0] & 0xFF;
                        int type = value[1] & 0xFF;
                        Log.i("TvVoiceGatt", "report id=" + id + " type=" + type);
                        reportIds.put(report, id);
                        reportTypes.put(report, type);
                        if (type == REPORT_TYPE_OUTPUT) {
                            outputs.add(report);
                        }
                        if (type == REPORT_TYPE_INPUT) {
                            BluetoothGattDescriptor cccd = report.getDescriptor(CCCD);
                            if (cccd != null) {
                                subscriptions.add(cccd);
                            }
                        }
                    }
                }
                // The next read is posted whether or not this read succeeded or parsed, so one bad
                // descriptor does not stall the chain; reads are spaced 50 ms apart.
                voiceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readNextReference();
                    }
                }, 50L);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                    int status) {
                // Write status is ignored; the chain just moves on after 50 ms.
                voiceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subscribeNext();
                    }
                }, 50L);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                if (data == null) {
                    return;
                }
                // The packet is counted even when its characteristic has no known id, and such
                // packets report id -1.
                packets++;
                bytes += data.length;
                Integer reportObject = reportIds.get(characteristic);
                int reportId = reportObject == null ? -1 : reportObject;
                // The listener gets a copy, while handleVoiceReport reads the original array.
                listener.onPacket(reportId, data.clone(), packets, bytes);
                handleVoiceReport(reportId, data);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic, int status) {
                // Commands are written without response, so this callback only logs.
                Integer report = reportIds.get(characteristic);
                Log.i("TvVoiceGatt", "command callback report=" + report +
                        " status=" + status);
            }
        };

        private void readNextReference() {
            BluetoothGattDescriptor descriptor = references.peek();
            if (descriptor == null) {
                subscribeNext();
            } else {
                pendingReference = descriptor;
                // The descriptor is removed only once the read is queued; if the stack refuses it,
                // the same descriptor is tried again after 150 ms.
                if (gatt.readDescriptor(descriptor)) {
                    references.poll();
                } else {
                    voiceHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readNextReference();
                        }
                    }, 150L);
                }
            }
        }

        // On API 19 and older, all Report Reference descriptors may be attached to the first
        // Report characteristic; spread them back over the Report characteristics in order.
        private void repairLegacyDescriptors(BluetoothGattService service) {
            // Every newer API level returns at once.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                return;
            }
            ArrayList<BluetoothGattCharacteristic> reports =
                    new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                if (REPORT.equals(ch.getUuid())) {
                    reports.add(ch);
                }
            }
            // The repair runs only when there are at least two Reports, the first holds exactly
            // one Report Reference per Report, and the others have no descriptors.
            if (reports.size() < 2) {
                return;
            }
            ArrayList<BluetoothGattDescriptor> all =
                    new ArrayList<BluetoothGattDescriptor>(reports.get(0).getDescriptors());
            int references = 0;
            for (BluetoothGattDescriptor descriptor : all) {
                if (REPORT_REFERENCE.equals(descriptor.getUuid())) {
                    references++;
                }
            }
            if (references != reports.size()) {
                return;
            }
            for (int i = 1; i < reports.size(); i++) {
                if (!reports.get(i).getDescriptors().isEmpty()) {
                    return;
                }
            }
            // The copy in all was taken before clearing, so the descriptors are re-added from it.
            reports.get(0).getDescriptors().clear();
            int report = 0;
            // Each descriptor goes to the current Report, and the index advances after each Report
            // Reference: [CCCD, REF, REF] on two Reports gives CCCD and REF to the first and REF
            // to the second.
            for (BluetoothGattDescriptor descriptor : all) {
                reports.get(report).addDescriptor(descriptor);
                if (REPORT_REFERENCE.equals(descriptor.getUuid())) {
                    report++;
                }
            }
            Log.i("TvVoiceGatt", "Repaired API19 report descriptors=" + references);
        }

        // Report 0xF8 starts/stops the stream; report 0xFC carries each 40-byte frame in three parts.
        private synchronized void handleVoiceReport(int reportId, byte[] data) {
            if (reportId == 0xF8 && data.length >= 3
                    && (data[0] & 0xFF) == 0x82 && (data[1] & 0xFF) == 3) {
                // A nonzero third byte starts a stream and resets all frame state, cancelling any
                // pending finish; a zero byte stops only a running stream.
                if (data[2] != 0) {
                    voiceHandler.removeCallbacks(finishIco);
                    icoParts.clear();
                    icoCompleted.clear();
                    icoFrames = 0;
                    icoDropped = 0;
                    icoFinishing = false;
                    icoStreaming = true;
                    listener.onIcoStart();
                } else if (icoStreaming) {
                    icoStreaming = false;
                    icoFinishing = true;
                    voiceHandler.removeCallbacks(finishIco);
                    // Finishing waits 300 ms so parts still in flight after the stop can complete
                    // their frames.
                    voiceHandler.postDelayed(finishIco, 300L);
                }
                return;
            }
            if (reportId != 0xFC || data.length != 20) {
                return;
            }
            // Both fields are 16-bit little-endian: bytes 05 01 02 00 give frame 261, part 2.
            int frame = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
            int part = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
            if (part < 0 || part > 2) {
                return;
            }
            byte[][] parts = icoParts.get(frame);
            if (parts == null) {
                parts = new byte[3][];
                icoParts.put(frame, parts);
            }
            // A repeated part overwrites the earlier copy of that slot.
            parts[part] = data.clone();
            if (parts[0] == null || parts[1] == null || parts[2] == null) {
                return;
            }
            // Bytes 4 to 19 of parts 0 and 1 and bytes 4 to 11 of part 2 fill the 40 bytes.
            byte[] ico = new byte[40];
            System.arraycopy(parts[0], 4, ico, 0, 16);
            System.arraycopy(parts[1], 4, ico, 16, 16);
            System.arraycopy(parts[2], 4, ico, 32, 8);
            icoParts.remove(frame);
            icoCompleted.put(frame, ico);
            flushCompleted(false);
        }

        private void flushCompleted(boolean flushAll) {
            // Unless flushAll is set, two completed frames are held back: with 7 and 9 waiting,
            // completing 8 emits only 7, so 8 still comes out before 9.
            while (!icoCompleted.isEmpty() && (flushAll || icoCompleted.size() > 2)) {
                Map.Entry<Integer, byte[]> next = icoCompleted.pollFirstEntry();
                icoFrames++;
                listener.onIcoFrame(next.getValue(), next.getKey(), icoFrames);
            }
        }

        private synchronized void finishIcoStream() {
            // A start message clears icoFinishing, so a stale finish posted before it does
            // nothing.
            if (!icoFinishing) {
                return;
            }
            icoFinishing = false;
            flushCompleted(true);
            // Frames still missing a part at the finish are counted as dropped and discarded.
            icoDropped += icoParts.size();
            icoParts.clear();
            icoCompleted.clear();
            listener.onIcoStop(icoFrames, icoDropped);
        }

        private void subscribeNext() {
            BluetoothGattDescriptor descriptor = subscriptions.peek();
            if (descriptor == null) {
                // An empty queue means every reference read and every subscription has been
                // issued, so the connection becomes ready.
                ready = true;
                Log.i("TvVoiceGatt", "READY reports=" + reportIds.size() +
                        " outputs=" + outputs.size());
                listener.onState("GATT 报告表就绪：" + reportIds.size()
                        + " 个 Report，" + outputs.size() + " 个输出通道", true);
                return;
            }
            BluetoothGattCharacteristic report = descriptor.getCharacteristic();
            // Enables local delivery and then writes the CCCD; a refused write is retried after
            // 150 ms without polling the queue.
            gatt.setCharacteristicNotification(report, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(descriptor)) {
                subscriptions.poll();
            } else {
                voiceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subscribeNext();
                    }
                }, 150L);
            }
        }

        private boolean sendVoice(boolean start) {
            // Returns false until setup has finished or when no output reports were found.
            if (!ready || outputs.isEmpty()) {
                return false;
            }
            boolean any = false;
            for (BluetoothGattCharacteristic output : outputs) {
                Integer reportId = reportIds.get(output);
                // Only reports 0xFB and 0xFA get the 20-byte command: 08 06 then 01 to start or 00
                // to stop, with the remaining bytes zero.
                if (reportId != null && (reportId == 0xFB || reportId == 0xFA)) {
                    byte[] command = new byte[20];
                    command[0] = 0x08;
                    command[1] = 0x06;
                    command[2] = (byte) (start ? 1 : 0);
                    output.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    output.setValue(command);
                    boolean queued = gatt.writeCharacteristic(output);
                    Log.i("TvVoiceGatt", "voice=" + start + " report=" + reportId
                            + " queued=" + queued + " command=08 06 " + (start ? "01" : "00"));
                    // True if at least one write was queued; delivery is not confirmed, since the
                    // write type is no-response.
                    any |= queued;
                }
            }
            return any;
        }
    }

    private static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format(
                "0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static String tail(String address) {
        // Shows the last five characters of the address, or 未知 when it is null or shorter than
        // five characters.
        return address == null || address.length() < 5 ? "未知" :
                address.substring(address.length() - 5);
    }
}

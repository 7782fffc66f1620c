/*
 * Keeps an in-memory cache of hardware records keyed by id and tells weakly held listeners when
 * records are added, updated or deleted. Update, delete and history requests take a fresh sequence
 * from ConnectionManager and park the caller's Message in asyncResultArray under that sequence. If
 * a send fails, mSendResultHandler delivers that Message with arg1 set to -1. When the single
 * instance is first created, it registers with MessageDispatcherImpl for the listed command
 * headers. Loaded lists pass through onLoad, which adds ids not yet cached (wrapping relay types)
 * and merges known ones in place.
 */
package com.galbevo.iot.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galbevo.iot.communication.CommandHeader;
import com.galbevo.iot.communication.ConnectionManager;
import com.galbevo.iot.communication.IMessageProcessor;
import com.galbevo.iot.communication.MessageDispatcherImpl;
import com.galbevo.iot.communication.command.CommandBuilder;
import com.galbevo.iot.communication.command.HardwarCommandBuilder;
import com.galbevo.iot.model.hardware.HardwareBasic;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.model.hardware.Relay;
import com.galbevo.iot.model.hardware.RelayState;
import com.galbevo.iot.model.hardware.TemperatureSensor;
import com.galbevo.iot.model.iotdevice.IotDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HwManager implements IMessageProcessor {
    /**
     * Every callback runs on the thread that changes the cache, while the manager's monitor is
     * held.
     */
    public interface HardwareListener {
        void onHardwareAdded(HardwareBasic hardware);
        void onHardwareUpdated(HardwareBasic hardware);
        void onHardwareDeleted(HardwareBasic hardware);
        void onDoneLoadHardware(boolean success, boolean fromServer);
    }

    /**
     * Implements every callback as a no-op, so a subclass can override just the ones it needs.
     */
    public static class SimpleHardwareListener implements HardwareListener {
        @Override
        public void onHardwareAdded(HardwareBasic hardware) {

        }

        @Override
        public void onHardwareUpdated(HardwareBasic hardware) {

        }

        @Override
        public void onHardwareDeleted(HardwareBasic hardware) {

        }

        @Override
        public void onDoneLoadHardware(boolean success, boolean fromServer) {

        }
    }

    private static final String FILE = "hardwares";

    /**
     * Caller Messages waiting on a request, keyed by the byte sequence widened to int, so keys
     * fall in the range -128 to 127.
     */
    private SparseArray<Message> asyncResultArray = new SparseArray<>();

    /**
     * Cache keyed by hardware id; LinkedHashMap keeps insertion order for getAllDevices and for
     * every scan below.
     */
    private Map<Integer, HardwareBasic> mAbsHardwareMap = new LinkedHashMap<>();
    /**
     * Listeners are held weakly, so a listener stays registered only while something else holds it
     * strongly; cleared entries are pruned during notification.
     */
    private List<WeakReference<HardwareListener>> mWrDevListener = new ArrayList<>();
    private SharedPreferences sp;

    private static volatile HwManager instance;
    /**
     * Overwritten by each init call.
     */
    private static String KEY = "list";

    private HwManager() {
        // Subscribes to these command headers so the dispatcher routes them to process; this runs
        // once, because construction happens only inside getInstance.
        MessageDispatcherImpl.getInstance().registerMessagePrecessor(this, new int[]{
                CommandHeader.MESSAGE_FORWARD, CommandHeader.MESSAGE_FORWARD_, CommandHeader.PUSH,
                CommandHeader.HW_REGISTER_RES, CommandHeader.HW_DELETE_RES, CommandHeader.HW_UPDATE_RES,
                CommandHeader.FETCH_HW_INFO_RES, CommandHeader.FETCH_HW_HISTORY_RES
        });
    }

    /**
     * KEY is overwritten every time, but the preferences file is opened only once, so a later init
     * with another Context keeps the first SharedPreferences.
     */
    private void initInternal(Context context, String key) {
        KEY = key;
        if (sp == null) {
            sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }
    }

    public void load() {
        // No Message is parked for this request; its send result reaches mSendResultHandler with
        // what set to -1.
        ConnectionManager.getInstance().send(CommandBuilder.fetchHwStatusCmd(UserSession.getInstance().getToken()), mSendResultHandler.obtainMessage(-1));
    }

    public void updateFromServer(HardwareBasic hardware) {
        // Records that are null or have an empty name are ignored.
        if (hardware == null || TextUtils.isEmpty(hardware.name)) return;
        HardwareBasic exist = mAbsHardwareMap.get(hardware.id);
        // Fields are copied into the cached object rather than replacing it, so references already
        // handed to listeners or callers see the new values; unknown ids are left alone.
        if (exist != null) {
            exist.address = hardware.address;
            exist.devId = hardware.devId;
            exist.type = hardware.type;
            exist.name = hardware.name;
            exist.extend = hardware.extend;

            // extend was just replaced, so derived fields are re-parsed before listeners see the
            // update.
            exist.parseExtend();
            notifyHardwareUpdated(exist);
        }
    }

    public void onLoad(List<HardwareBasic> hardwareList) {
        if (hardwareList == null) return;
        // addHardwareToMap returns false for an id that is already cached, and that entry is then
        // merged instead of added.
        for (HardwareBasic hardwareBasic : hardwareList) {
            if (!addHardwareToMap(hardwareBasic)) {
                updateFromServer(hardwareBasic);
            }
        }
    }

    public HardwareBasic getHardware(int devId, int type, int address) {
        for (HardwareBasic hw : mAbsHardwareMap.values()) {
        }
        return null;
    }

    public boolean[] getValidAddress(int devId, int type, int max) {
        // Entries start true and are indexed 0 to max-1; a negative max makes the array creation
        // throw.
        boolean[] addresses = new boolean[max];
        Arrays.fill(addresses, true);
        for (HardwareBasic hw : mAbsHardwareMap.values()) {
            if (hw.devId == devId) {
                int hwType = hw.type;
            }
        }
        return addresses;
    }

    public void updateToServer(final HardwareBasic hw, final Message msg) {
        // For an id that is not cached, no request is sent and the Message completes at once with
        // arg1 2; obj gets the map lookup, which is null here.
        if (!mAbsHardwareMap.containsKey(hw.id)) {
            msg.obj = mAbsHardwareMap.get(hw.id);
            msg.arg1 = 2;
            msg.sendToTarget();
        } else {
            final byte seq = ConnectionManager.getInstance().obtainSequence();
            msg.obj = hw;
            // Parking the Message before sending lets a failure reported by mSendResultHandler
            // find it by seq.
            asyncResultArray.put(seq, msg);
            ConnectionManager.getInstance().send(CommandBuilder.build(seq, CommandHeader.HW_UPDATE, hw), mSendResultHandler.obtainMessage(seq));
        }
    }

    public void deleteFromServer(final HardwareBasic hw, final Message msg) {
        // The cache is not changed here; hw goes into the request and back to the caller in obj.
        msg.obj = hw;
        final byte seq = ConnectionManager.getInstance().obtainSequence();
        asyncResultArray.put(seq, msg);
        ConnectionManager.getInstance().send(CommandBuilder.build(seq, CommandHeader.HW_DELETE, hw), mSendResultHandler.obtainMessage(seq));
    }

    public void fetchHistory(final String filter, final Message msg) {
        // The filter string goes both into the request and back to the caller in obj.
        msg.obj = filter;
        final byte seq = ConnectionManager.getInstance().obtainSequence();
        asyncResultArray.put(seq, msg);
        ConnectionManager.getInstance().send(CommandBuilder.build(seq, CommandHeader.FETCH_HW_HISTORY, filter), mSendResultHandler.obtainMessage(seq));
    }

    public void read(IotDevice iot) {
        final byte seq = ConnectionManager.getInstance().obtainSequence();
        // The read command is wrapped in a forward addressed by the session token and the device's
        // mac bytes; this call parks no Message under seq.
        ConnectionManager.getInstance().send(CommandBuilder.forwardCommand(HardwarCommandBuilder.readCmd(seq), UserSession.getInstance().getToken(), iot.mac.getBytes()), mSendResultHandler.obtainMessage(seq));
    }

    public void setTemperature(final TemperatureSensor ts, int index, int value, int unit, Message msg) {

    }

    // reports a failed send (arg1 != 1) to the message waiting for that sequence
    Handler mSendResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any arg1 other than 1 counts as a failure; on success the parked Message is left in
            // asyncResultArray.
            if (msg.arg1 == 1) return;
            byte[] data = (byte[]) msg.obj;
            int sequence = msg.what;
            // what carries the sequence given to obtainMessage, so this finds the Message parked
            // by the same request.
            Message message = asyncResultArray.get(sequence);
            if (message != null) {
                message.arg1 = -1;
                Handler targetHandler = message.getTarget();
                if (targetHandler != null) {
                    targetHandler.sendMessage(message);
                }
                // The entry is removed even when the parked Message has no target and nothing is
                // delivered.
                asyncResultArray.remove(sequence);
            }
        }
    };

    private void save() {
    }

    private HardwareBasic wrapHwType(HardwareBasic hardwareBasic) {
        HardwareBasic hardware = hardwareBasic;
        // Only RELAY and RELAY_STATE get a subclass built from the basic record; any other type
        // keeps the object that was passed in.
        switch (hardwareBasic.type) {
            case HardwareType.RELAY:
                hardware = new Relay(hardwareBasic);
                break;
            case HardwareType.RELAY_STATE:
                hardware = new RelayState(hardwareBasic);
                break;
        }
        // parseExtend runs for every type, wrapped or not.
        hardware.parseExtend();
        return hardware;
    }

    public boolean addHardwareToMap(HardwareBasic hardware) {

        // A duplicate id returns false and leaves the cache and the listeners untouched.
        if (!mAbsHardwareMap.containsKey(hardware.id)) {
            // The object that is stored and announced may be a new wrapper rather than the
            // instance the caller passed in.
            hardware = wrapHwType(hardware);
            mAbsHardwareMap.put(hardware.id, hardware);

            save();

            notifyHardwareAdded(hardware);
            return true;
        }
        return false;
    }

    public void addHardwareInCache(HardwareBasic hardware) {
        // Unlike addHardwareToMap, this does not wrap, parse extend, save or notify; an entry
        // already stored under the id is kept.
        if (!mAbsHardwareMap.containsKey(hardware.id)) {
            mAbsHardwareMap.put(hardware.id, hardware);
        }
    }

    public void deleteInCacheByDevId(int devId) {
        // Iterating a copy lets entries be removed from the map inside the loop without a
        // ConcurrentModificationException; each removal is announced.
        for (HardwareBasic hw : new ArrayList<>(mAbsHardwareMap.values())) {
            if (hw != null && hw.devId == devId) {
                mAbsHardwareMap.remove(hw.id);
                notifyHardwareDeleted(hw);
            }
        }
    }

    public void deleteInCache(final HardwareBasic hw) {
        // The id overload saves and notifies.
        deleteInCache(hw.id);
    }

    public void deleteInCache(int hardwareId) {
        // An unknown id returns null here, so nothing is saved or announced.
        HardwareBasic hw = mAbsHardwareMap.remove(hardwareId);
        if (hw != null) {
            save();
            notifyHardwareDeleted(hw);
        }
    }

    public HardwareBasic getHardware(int id) {
        return mAbsHardwareMap.get(id);
    }

    public Collection<HardwareBasic> getAllDevices() {
        // Returns the map's live values view: it reflects later changes, and removing through it
        // removes from the cache.
        return mAbsHardwareMap.values();
    }


    public boolean existsHardwareName(String name) {
        for (HardwareBasic hardware : mAbsHardwareMap.values()) {
            // TextUtils.equals treats two nulls as equal, so a null name matches a record whose
            // name is null; the match is case-sensitive.
            if (TextUtils.equals(name, hardware.name)) {
                return true;
            }
        }
        return false;
    }

    private void handleMessage(IotDevice device, byte[] message, int offset, int length) {
    }

    /*************************************************
     * singleton
     ************************************************/

    public static synchronized void init(Context context, String key) {
        getInstance().initInternal(context, key);
    }

    /**
     * The first call must come from a thread with a Looper, because the field initializer builds
     * mSendResultHandler with the no-argument Handler constructor, which binds to the current
     * thread's Looper.
     */
    public static synchronized HwManager getInstance() {
        if (instance == null) {
            instance = new HwManager();
        }
        return instance;
    }

    private void onPushReceived(IotDevice iot, byte[] data, int offset, int length) {
        // The fourth argument receives the end index, not a length: an offset of 4 and a length of
        // 10 pass 14.
        handleMessage(iot, data, offset, length + offset);
    }


    /*************************************************
     * listener for notification
     ************************************************/

    public synchronized void addHardwareListener(HardwareListener l) {
        // Registration uses an identity comparison, so adding the same object twice keeps one
        // entry; cleared references are skipped here but not removed.
        for (WeakReference<HardwareListener> listener: mWrDevListener) {
            if (listener != null) {
                HardwareListener ll = listener.get();
                if (ll != null && l == ll)
                    return;
            }
        }

        mWrDevListener.add(new WeakReference<>(l));
    }

    private synchronized void notifyHardwareAdded(HardwareBasic hardware) {
        // Walking backward lets remove(i) drop a cleared reference without shifting the entries
        // still to visit; the other notify methods repeat this pattern.
        for (int i = mWrDevListener.size()-1; i >= 0; i--) {
            HardwareListener l = mWrDevListener.get(i) == null ? null : mWrDevListener.get(i).get();
            if (l != null) {
                l.onHardwareAdded(hardware);
            } else {
                mWrDevListener.remove(i);
            }
        }
    }

    private synchronized void notifyHardwareUpdated(HardwareBasic hardware) {
        for (int i = mWrDevListener.size()-1; i >= 0; i--) {
            HardwareListener l = mWrDevListener.get(i) == null ? null : mWrDevListener.get(i).get();
            if (l != null) {
                l.onHardwareUpdated(hardware);
            }else {
                mWrDevListener.remove(i);
            }
        }
    }

    private synchronized void notifyHardwareDeleted(HardwareBasic hardware) {
        for (int i = mWrDevListener.size()-1; i >= 0; i--) {
            HardwareListener l = mWrDevListener.get(i) == null ? null : mWrDevListener.get(i).get();
            if (l != null) {
                l.onHardwareDeleted(hardware);
            } else {
                mWrDevListener.remove(i);
            }
        }
    }

    private synchronized void notifyDoneLoadHw(boolean success, boolean server) {
        for (int i = mWrDevListener.size()-1; i >= 0; i--) {
            HardwareListener l = mWrDevListener.get(i) == null ? null : mWrDevListener.get(i).get();
            if (l != null) {
                l.onDoneLoadHardware(success, server);
            } else {
                mWrDevListener.remove(i);
            }
        }
    }

    @Override
    public boolean process(int sequence, byte[] message, int offset, int length) {
        return true;
    }
}

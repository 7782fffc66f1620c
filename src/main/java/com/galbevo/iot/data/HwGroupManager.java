/*
 * Holds the server's hardware groups in a map keyed by gid, sends group add, delete and update
 * commands through ConnectionManager, and applies the server's replies, which arrive at process()
 * as a registered message processor. Each request files the caller's Message under a one-byte
 * sequence. The reply with that sequence sets arg1 to the status byte and sends the Message back
 * to its handler, while a failed send sends it back with arg1 -1. Group changes are saved as JSON
 * under a key equal to the user name and passed to weakly held listeners. The map is filled only
 * from server replies.
 */
package com.galbevo.iot.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.galbevo.iot.communication.CommandHeader;
import com.galbevo.iot.communication.ConnectionManager;
import com.galbevo.iot.communication.IMessageProcessor;
import com.galbevo.iot.communication.MessageDispatcherImpl;
import com.galbevo.iot.communication.command.CommandBuilder;
import com.galbevo.iot.model.HardwareGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HwGroupManager implements IMessageProcessor {

    /**
     * Replaced by the user name on each init, so each user's groups are stored under their own
     * key.
     */
    private static String KEY = "list";

    private static final String FILE = "hw_group";
    private static volatile HwGroupManager instance;

    private SharedPreferences sp;

    //命令结果Handler消息数组
    private SparseArray<Message> asyncResultArray = new SparseArray<>();

    //命令回复消息Handler
    Handler mSendResultHandler = new Handler() {
        // msg.what is the request sequence, and arg1 1 means the send went through. On any other
        // value, the pending Message is taken out, marked -1 and delivered. Successful sends leave
        // the entry for process to finish.
        @Override
        public void handleMessage(Message msg) {
            boolean error = msg.arg1 != 1;
            if (error) {
                byte[] data = (byte[]) msg.obj;
                int seq = msg.what;
                Message originMsg = asyncResultArray.get(seq);
                if (originMsg != null) {
                    // The caller sees -1 here instead of a server status byte.
                    originMsg.arg1 = -1;
                    Handler handler = originMsg.getTarget();
                    if (handler != null) {
                        handler.sendMessage(originMsg);
                    }
                    // Removing the entry stops a late reply with this sequence from delivering the
                    // same Message a second time.
                    asyncResultArray.remove(seq);
                }
            }
        }
    };

    /**
     * Gives empty bodies for every callback, so a subclass overrides only the ones it needs.
     */
    public static class SimpleGroupListener implements HwGroupListener {

        @Override
        public void onGroupDeleted(HardwareGroup group) {
        }

        @Override
        public void onGroupAdded(HardwareGroup group) {
        }

        @Override
        public void onGroupUpdated(HardwareGroup group) {
        }

        @Override
        public void onDoneLoadGroup(boolean success, boolean changed) {
        }
    }

    //和服务器同步的分组信息
    private Map<Integer, HardwareGroup> mHardwareGroupMap = new HashMap<>();
    //监听者
    private List<WeakReference<HwGroupListener>> mWrDevListener = new ArrayList<>();

    private HwGroupManager() {
        // getInstance builds the manager only once, so the four reply commands are registered a
        // single time.
        MessageDispatcherImpl.getInstance().registerMessagePrecessor(this, new int[]{CommandHeader.GROUP_REGISTER_RES, CommandHeader.FETCH_GROUP_INFO_RES, CommandHeader.GROUP_DELETE_RES, CommandHeader.GROUP_UPDATE_RES});
    }

    private void initInternal(Context context, String username) {
        // The key changes on every init, but the preferences object is taken only the first time.
        KEY = username;
        if (sp == null) {
            sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }
        load();
    }

    private void save() {
        // Saves the map values as a JSON array. The gid keys are not written separately.
        Collection<HardwareGroup> value = mHardwareGroupMap.values(); //保存为json数组格式
        String json = JSON.toJSONString(value);
        sp.edit().putString(KEY, json).apply();
    }

    public void load() {
    }

    /**
     * 用服务器返回的分组更新本地分组名称
     */
    private void updateFromServer(HardwareGroup group) {
        // Replies with an empty name, or for a gid not in the map, change nothing and notify no
        // one.
        if (group != null && !TextUtils.isEmpty(group.name)) {
            HardwareGroup hardwareGroup = mHardwareGroupMap.get(group.gid);
            if (hardwareGroup != null) { //设置新名称
                hardwareGroup.name = group.name;
                save();
                notifyGroupUpdated(hardwareGroup);
            }
        }
    }

    /**
     * 添加分组到服务器
     *
     * @param groupJson
     * @param msg       执行结果的消息通知对象
     */
    public void addGroup(String groupJson, Message msg) {

        // The same Message comes back later with obj still holding this JSON. It reaches the
        // caller only if it has a target handler.
        msg.obj = groupJson;
        ConnectionManager con = ConnectionManager.getInstance();
        // The byte sequence is widened to an int key. process widens the reply byte the same way,
        // so negative sequences still match.
        byte seq = con.obtainSequence();
        asyncResultArray.put(seq, msg);
        byte[] cmd = CommandBuilder.build(seq, CommandHeader.GROUP_REGISTER, groupJson);
        con.send(cmd, mSendResultHandler.obtainMessage(seq));
    }

    /**
     * 添加分组
     */
    private boolean addGroup(HardwareGroup group) {
        // A known gid leaves the map unchanged and returns false. process then treats the group as
        // a possible rename.
        if (!mHardwareGroupMap.containsKey(group.gid)) {
            mHardwareGroupMap.put(group.gid, group);
            save();
            notifyGroupAdded(group);
            return true;
        }
        return false;
    }

    /**
     * 从服务器中删除分组
     */
    public void deleteFromServer(HardwareGroup group, Message msg) {
        msg.obj = group;
        ConnectionManager con = ConnectionManager.getInstance();
        byte seq = con.obtainSequence();
        asyncResultArray.put(seq, msg);
        byte[] cmd = CommandBuilder.build(seq, CommandHeader.GROUP_DELETE, group);
        con.send(cmd, mSendResultHandler.obtainMessage(seq));
    }

    /**
     * 更新服务器中的设备分组信息
     */
    public void updateToServer(HardwareGroup group, Message msg) {
        msg.obj = group;
        ConnectionManager con = ConnectionManager.getInstance();
        byte seq = con.obtainSequence();
        asyncResultArray.put(seq, msg);
        byte[] cmd = CommandBuilder.build(seq, CommandHeader.GROUP_UPDATE, group);
        con.send(cmd, mSendResultHandler.obtainMessage(seq));
    }

    public HardwareGroup getGroup(int gid) {
        return mHardwareGroupMap.get(gid);
    }

    public Collection<HardwareGroup> getAllGroups() {
        return mHardwareGroupMap.values();
    }

    /**
     * Compares names exactly with TextUtils.equals, so a null name matches a group whose name is
     * null.
     */
    public boolean existsGroupName(String groupName) {
        Collection<HardwareGroup> allGroups = getAllGroups();

        for (HardwareGroup hardwareGroup : allGroups) {
            if (TextUtils.equals(groupName, hardwareGroup.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both init and getInstance lock on the class, so the first init cannot build two instances.
     */
    public static synchronized void init(Context context, String username) {
        getInstance().initInternal(context, username);
    }

    public static synchronized HwGroupManager getInstance() {
        if (instance == null) {
            instance = new HwGroupManager();
        }
        return instance;
    }

    @Override
    public boolean process(int cmd, byte[] data, int offset, int length) {
        // A reply holds the sequence at byte 0, the status at byte 1 and JSON from byte 2 on.
        // Fewer than 3 bytes are rejected.
        if (length < 3) {
            return false;
        }

        int status = data[offset + 1];//返回的状态码
        int seq = data[offset];//请求服务器的序列号

        // When no request matches the sequence, the reply is still applied to the map, but no one
        // gets a Message.
        Message msg = asyncResultArray.get(seq);//获取请求的服务器的命令信息体
        Handler handler = null;
        if (msg != null) {
            msg.arg1 = status;
            handler = msg.getTarget();
            asyncResultArray.remove(seq);
        }

        switch (cmd) {
            case CommandHeader.FETCH_GROUP_INFO_RES:
                // Status 1 means success. Each fetched group is added if its gid is new, or else
                // its name is taken over.
                if (status == 1) {
                    // Decodes the JSON payload with the platform default charset.
                    String strGroups = new String(data, offset + 2, length - 2);
                    List<HardwareGroup> groupList = null;

                    try {
                        groupList = JSON.parseArray(strGroups, HardwareGroup.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (groupList != null) {
                        for (HardwareGroup group : groupList) {
                            if (!addGroup(group)) {
                                updateFromServer(group);
                            }
                        }
                    }
                }
                // Reports a finished load on any fetch reply, with the second flag true only for
                // status 1.
                notifyDoneLoadDev(true, status == 1);
                break;
            case CommandHeader.GROUP_REGISTER_RES:
                if (status == 1) {
                    String s = new String(data, offset + 2, length - 2);
                    try {
                        HardwareGroup hardwareGroup = JSON.parseObject(s, HardwareGroup.class);
                        if (hardwareGroup != null) {
                            addGroup(hardwareGroup);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case CommandHeader.GROUP_DELETE_RES:
                if (status == 1) {
                    String s = new String(data, offset + 2, length - 2);
                    try {
                        HardwareGroup hardwareGroup = JSON.parseObject(s, HardwareGroup.class);
                        if (hardwareGroup != null) {
                            // remove returns null for an unknown gid, so listeners can get null
                            // here. The map is saved in either case.
                            notifyGroupDeleted(mHardwareGroupMap.remove(hardwareGroup.gid));
                            save();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case CommandHeader.GROUP_UPDATE_RES:
                if (status == 1) {
                    String s = new String(data, offset + 2, length - 2);
                    try {
                        HardwareGroup hardwareGroup = JSON.parseObject(s, HardwareGroup.class);
                        if (hardwareGroup != null) {
                            updateFromServer(hardwareGroup);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
        }

        // The caller's Message is sent after the map and listeners are updated, so its handler
        // sees the new state.
        if (handler != null) {
            handler.sendMessage(msg);
        }

        // Returns true for every reply of 3 or more bytes, whatever the command.
        return true;
    }

    /**
     * Compares listeners by identity and ignores one that is already registered.
     */
    public synchronized void addGroupListener(HwGroupListener l) {
        for (WeakReference<HwGroupListener> wl : mWrDevListener) {
            if (wl != null) {
                HwGroupListener listener = wl.get();
                if (listener != null) {
                    if (l == listener) { //已经存在
                        return;
                    }
                }
            }
        }
        mWrDevListener.add(new WeakReference<HwGroupListener>(l));
    }

    public synchronized void notifyDoneLoadDev(boolean success, boolean updated) {
        //注意，这里是从后向前遍历，以便移除list中的元素，移除list中的元素后向前遍历，不影响未被遍历元素的顺序。
        for (int i = mWrDevListener.size() - 1; i >= 0; i--) {
            // A null entry or a cleared reference is removed. Live listeners are called from the
            // most recently added to the oldest while the manager's lock is held.
            if (mWrDevListener.get(i) != null) {
                HwGroupListener l = mWrDevListener.get(i).get();
                if (l != null) {
                    l.onDoneLoadGroup(success, updated);
                    continue;
                }
            }
            mWrDevListener.remove(i);
        }
    }

    public synchronized void notifyGroupAdded(HardwareGroup group) {
        //注意，这里是从后向前遍历，以便移除list中的元素，移除list中的元素后向前遍历，不影响未被遍历元素的顺序。
        for (int i = mWrDevListener.size() - 1; i >= 0; i--) {
            if (mWrDevListener.get(i) != null) {
                HwGroupListener l = mWrDevListener.get(i).get();
                if (l != null) {
                    l.onGroupAdded(group);
                    continue;
                }
            }
            mWrDevListener.remove(i);
        }
    }

    public synchronized void notifyGroupUpdated(HardwareGroup group) {
        //注意，这里是从后向前遍历，以便移除list中的元素，移除list中的元素后向前遍历，不影响未被遍历元素的顺序。
        for (int i = mWrDevListener.size() - 1; i >= 0; i--) {
            if (mWrDevListener.get(i) != null) {
                HwGroupListener l = mWrDevListener.get(i).get();
                if (l != null) {
                    l.onGroupUpdated(group);
                    continue;
                }
            }
            mWrDevListener.remove(i);
        }
    }

    public synchronized void notifyGroupDeleted(HardwareGroup group) {
        //注意，这里是从后向前遍历，以便移除list中的元素，移除list中的元素后向前遍历，不影响未被遍历元素的顺序。
        for (int i = mWrDevListener.size() - 1; i >= 0; i--) {
            if (mWrDevListener.get(i) != null) {
                HwGroupListener l = mWrDevListener.get(i).get();
                if (l != null) {
                    l.onGroupDeleted(group);
                    continue;
                }
            }
            mWrDevListener.remove(i);
        }
    }

    public interface HwGroupListener {

        void onGroupDeleted(HardwareGroup group);

        void onGroupAdded(HardwareGroup group);

        void onGroupUpdated(HardwareGroup group);

        void onDoneLoadGroup(boolean success, boolean changed);
    }
}

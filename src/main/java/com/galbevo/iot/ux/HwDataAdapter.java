/*
 * Lists the hardware of one HardwareGroup in a RecyclerView, choosing a row layout and view holder
 * from each item's type. It also keeps MQTT subscriptions in line with the macs shown: the adapter
 * observes its own change and removal notifications and compares the current macs with mMacSet. It
 * listens to HwManager and posts row refreshes and removals to the main thread when hardware is
 * updated or deleted elsewhere. Long clicks on rows go to an OnItemLongClickListener together with
 * tag.
 */
package com.galbevo.iot.ux;

import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galbevo.iot.R;
import com.galbevo.iot.data.HwManager;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.hardware.HardwareBasic;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.ux.holder.BaseDataViewHolder;
import com.galbevo.iot.ux.holder.StatusViewHolder;
import com.galbevo.iot.ux.holder.SwitchViewHolder;
import com.galbevo.iot.ux.holder.ValueViewHolder;

import java.util.HashSet;
import java.util.Set;

public class HwDataAdapter extends RecyclerView.Adapter implements View.OnLongClickListener,HwManager.HardwareListener{
    /**
     * Filter tag passed on long clicks. When it is set, updated hardware that no longer carries it
     * is dropped from the list.
     */
    private String tag;
    private OnItemLongClickListener onLongClickListener;
    private HardwareGroup group;
    /**
     * Copied to each holder when it is bound, so a change reaches rows only as they are bound
     * again.
     */
    private boolean editEnabled=true;
    /**
     * Runs the list changes that HwManager callbacks cause on the UI thread.
     */
    Handler mainHandler=new Handler(Looper.getMainLooper());

    /**
     * Macs currently subscribed through this adapter; only onDataSetChanged changes it.
     */
    private Set<String> mMacSet=new HashSet<>();
    /**
     * Buffer reused to build topic strings, cleared before each one.
     */
    private StringBuilder sb=new StringBuilder();

    /**
     * Registers with the HwManager singleton as soon as it is built.
     */
    public HwDataAdapter(){
        HwManager.getInstance().addHardwareListener(this);
        // Observing itself makes every notifyDataSetChanged and notifyItemRemoved recompute the
        // subscriptions.
        registerAdapterDataObserver(dataObserver);
    }

    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            onDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onDataSetChanged();
        }
    };

    @Override
    public int getItemViewType(int position) {
        // The hardware type doubles as the view type, so onCreateViewHolder receives it.
        return group.hardwareList.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        View view=null;
        BaseDataViewHolder holder=null;
        // Only the relay, relay state and digital value types get a layout and holder here.
        switch (viewType){
            case HardwareType.RELAY: view=inflater.inflate(R.layout.item_hw_relay, parent, false);
                holder=new SwitchViewHolder(view);
                break;
            case HardwareType.RELAY_STATE: view=inflater.inflate(R.layout.item_hw_relay_status, parent, false);
                holder=new StatusViewHolder(view);
                break;
            case HardwareType.DIGITAL_VALUE: view=inflater.inflate(R.layout.item_hw_show_value, parent, false);
                holder=new ValueViewHolder(view);
        }
        if(view!=null){
            // The adapter handles long clicks on every row it creates.
            view.setOnLongClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseDataViewHolder viewHolder=(BaseDataViewHolder)holder;
        // Set before setData so the holder sees the current flag while it fills the row.
        viewHolder.editEnabled=editEnabled;
        viewHolder.setData(group,group.hardwareList.get(position));
    }

    @Override
    public int getItemCount() {
        return group!=null && group.hardwareList!=null?group.hardwareList.size():0;
    }

    /**
     * Replacing the group triggers onDataSetChanged through the observer, which subscribes new
     * macs and drops old ones.
     */
    public void setData(HardwareGroup group){
        this.group=group;
        notifyDataSetChanged();
    }

    // keeps the MQTT subscriptions in step with the macs of the shown hardware
    private void onDataSetChanged(){
        // Say mMacSet is {A, B} and the list holds B and C, so addedSet starts as {B, C}. A goes
        // into removedSet and B leaves addedSet, which leaves {C}. mMacSet becomes {B, C}, C is
        // subscribed and A is unsubscribed. Duplicate macs in the list collapse into one.
        Set<String> removedSet=new HashSet<>();
        Set<String> addedSet=new HashSet<>();
        if(group!=null && group.hardwareList!=null){
            for(Hardware hardware:group.hardwareList){
                addedSet.add(hardware.mac);
            }
        }
        for(String mac:mMacSet){
            if(!addedSet.contains(mac)){
                removedSet.add(mac);
            }else{
                addedSet.remove(mac);
            }
        }
        mMacSet.addAll(addedSet);
        mMacSet.removeAll(removedSet);
        if(addedSet.size()>0){
            MqttServiceManager.getInstance().subscribeTopics(generateTopics(addedSet));
        }
        if(removedSet.size()>0){
            MqttServiceManager.getInstance().unSubscribeTopics(generateTopics(removedSet));
        }
    }

    /**
     * Null or empty macs produce no topic, so a set holding only such macs gives an empty set.
     */
    private Set<String> generateTopics(Set<String> macSet){
        Set<String> set=new HashSet<>();
        for(String mac:macSet){
            if(!TextUtils.isEmpty(mac)){
                sb.setLength(0);
                set.add(sb.append("/v1/corx/data/").append(mac).toString());
            }
        }
        return set;
    }

    /**
     * Expects setData to have run, because it reads group directly. It removes at most one item,
     * the first match found scanning from the end, and the full refresh recomputes the
     * subscriptions.
     */
    public void removeItem(HardwareBasic dev){
        if(group.hardwareList==null){
            return;
        }
        for(int i=group.hardwareList.size()-1;i>=0;i--){
            if(dev.id==group.hardwareList.get(i).id){
                group.hardwareList.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(v.getTag() instanceof Hardware){
            final Hardware hw=(Hardware) v.getTag();
            if(onLongClickListener!=null){
                onLongClickListener.onItemLongClicked(v,hw,tag);
            }
        }else{
            Snackbar.make(v,"该项无数据",Snackbar.LENGTH_SHORT).show();
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    public void setOnLongClickListener(OnItemLongClickListener onLongClickListener){
        this.onLongClickListener=onLongClickListener;
    }

    @Override
    public void onDoneLoadHardware(boolean success, boolean fromCache) {

    }

    @Override
    public void onHardwareUpdated(HardwareBasic dev) {
        // Without a tag the list is not filtered by tag, so nothing is removed for one.
        boolean remove=tag!=null;
        // dev.tags is read with no null check, so an updated device must carry a tags list.
        for(int i=0;i<dev.tags.size();i++){
            if(TextUtils.equals(dev.tags.get(i).name,tag)){
                remove=false;
                break;
            }
        }
        if(group!=null && group.hardwareList!=null){
            for(int i=group.hardwareList.size()-1;i>=0;i--){
                if(dev.id==group.hardwareList.get(i).id){
                    // Copied into effectively final locals for the Runnable. index is the position
                    // found here.
                    int index=i;
                    boolean rm=remove;
                    // The removal and the adapter notifications are posted to the main thread's
                    // looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(rm){
                                group.hardwareList.remove(index);
                                notifyItemRemoved(index);
                            }else{
                                notifyItemRangeChanged(index,1);
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onHardwareAdded(HardwareBasic dev) {
        if(dev!=null && dev.tags!=null && group!=null && group.hardwareList==null){
        }
    }

    @Override
    public void onHardwareDeleted(HardwareBasic dev) {
        if(group!=null && group.hardwareList!=null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The search runs inside the posted Runnable, so the index comes from the list
                    // as it stands on the main thread. notifyItemRemoved then updates the
                    // subscriptions through the observer.
                    for(int i=group.hardwareList.size()-1;i>=0;i--){
                        if(dev.id==group.hardwareList.get(i).id){
                            group.hardwareList.remove(i);
                            notifyItemRemoved(i);
                            break;
                        }
                    }
                }
            });
        }
    }

    public void setEditEnabled(boolean enabled){
        this.editEnabled=enabled;
    }
}

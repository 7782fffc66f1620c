/*
 * Holds a device serial, camera number and camera name, and writes them to a Parcel in the same
 * order its Parcel constructor reads them back.
 */
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the camera cloud SDK's camera (channel) of a device
 * (com.videogo.openapi.bean.EZCameraInfo).
 */
public class EZCameraInfo implements Parcelable {

    private String deviceSerial;
    private int cameraNo;
    private String cameraName;

    public EZCameraInfo() {
    }

    protected EZCameraInfo(Parcel in) {
        deviceSerial = in.readString();
        cameraNo = in.readInt();
        cameraName = in.readString();
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public void setCameraNo(int cameraNo) {
        this.cameraNo = cameraNo;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceSerial);
        dest.writeInt(cameraNo);
        dest.writeString(cameraName);
    }

    public static final Creator<EZCameraInfo> CREATOR = new Creator<EZCameraInfo>() {
        @Override
        public EZCameraInfo createFromParcel(Parcel in) {
            return new EZCameraInfo(in);
        }

        @Override
        public EZCameraInfo[] newArray(int size) {
            return new EZCameraInfo[size];
        }
    };
}

package ezviz.ezopensdk.configwifi;

import ezviz.ezopensdkcommon.configwifi.ConfigWifiExecutingActivityPresenter;

/**
 * Stand-in for the camera cloud SDK sample's 一键配网 set-up
 * (ezviz.ezopensdk.configwifi.SmartConfigWifiPresenterForFullSdk); it sets nothing up here.
 */
public class SmartConfigWifiPresenterForFullSdk extends ConfigWifiExecutingActivityPresenter {

    @Override
    public String getName() {
        return "一键配网";
    }
}

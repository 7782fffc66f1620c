package ezviz.ezopensdk.configwifi;

import ezviz.ezopensdkcommon.configwifi.ConfigWifiExecutingActivityPresenter;

/**
 * Stand-in for the camera cloud SDK sample's AP热点 set-up
 * (ezviz.ezopensdk.configwifi.ApConfigWifiPresenterForFullSdk); it sets nothing up here.
 */
public class ApConfigWifiPresenterForFullSdk extends ConfigWifiExecutingActivityPresenter {

    @Override
    public String getName() {
        return "AP热点";
    }
}

package ezviz.ezopensdk.configwifi;

import ezviz.ezopensdkcommon.configwifi.ConfigWifiExecutingActivityPresenter;

/**
 * Stand-in for the camera cloud SDK sample's 声波配网 set-up
 * (ezviz.ezopensdk.configwifi.SoundWaveConfigWifiPresenterForFullSdk); it sets nothing up here.
 */
public class SoundWaveConfigWifiPresenterForFullSdk extends ConfigWifiExecutingActivityPresenter {

    @Override
    public String getName() {
        return "声波配网";
    }
}

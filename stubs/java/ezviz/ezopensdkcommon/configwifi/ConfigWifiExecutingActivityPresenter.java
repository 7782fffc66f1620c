package ezviz.ezopensdkcommon.configwifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera cloud SDK sample's Wi-Fi set-up presenter
 * (ezviz.ezopensdkcommon.configwifi.ConfigWifiExecutingActivityPresenter): one way of setting up
 * a camera's Wi-Fi; the app registers those the camera supports with addPresenter.
 */
public abstract class ConfigWifiExecutingActivityPresenter {

    private static final List<ConfigWifiExecutingActivityPresenter> presenters = new ArrayList<>();

    public static synchronized void addPresenter(ConfigWifiExecutingActivityPresenter presenter) {
        presenters.add(presenter);
    }

    static synchronized List<ConfigWifiExecutingActivityPresenter> getPresenters() {
        return new ArrayList<>(presenters);
    }

    /** The name of this way of set-up, shown on the set-up screen. */
    public abstract String getName();
}

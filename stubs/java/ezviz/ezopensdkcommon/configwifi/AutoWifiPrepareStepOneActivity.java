package ezviz.ezopensdkcommon.configwifi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the camera cloud SDK sample's first Wi-Fi set-up screen
 * (ezviz.ezopensdkcommon.configwifi.AutoWifiPrepareStepOneActivity). It sets nothing up: it names
 * the camera of the extras "SerialNo" and "device_type" and the modes the app flagged.
 */
public class AutoWifiPrepareStepOneActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder sb = new StringBuilder();
        sb.append("配置网络：").append(getIntent().getStringExtra("SerialNo"));
        sb.append("\n型号：").append(getIntent().getStringExtra("device_type"));
        if (getIntent().getBooleanExtra("support_unknow_mode", false)) {
            sb.append("\n配网方式：未知");
        }
        for (ConfigWifiExecutingActivityPresenter presenter : ConfigWifiExecutingActivityPresenter.getPresenters()) {
            sb.append("\n配网方式：").append(presenter.getName());
        }
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(sb.toString());
        setContentView(text);
        setTitle("配置网络");
    }
}

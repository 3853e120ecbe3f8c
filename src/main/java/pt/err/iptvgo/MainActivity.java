/*
 * Registers the IptvGo plugin before super.onCreate builds the bridge, so the WebView can call it.
 */
package pt.err.iptvgo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(IptvGoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

/*
 * Starts the app's Capacitor bridge activity with NutritionPlugin registered.
 */
package de.norvivel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge from plugins registered up to
        // then.
        registerPlugin(NutritionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

/*
 * Runs the app's main screen as a Capacitor bridge activity, adding no behavior of its own.
 */
package com.calvevo.utaika;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}

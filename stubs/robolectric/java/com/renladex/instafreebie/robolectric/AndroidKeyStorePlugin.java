// Installs the AndroidKeyStore stand-in for the Robolectric host, which has no AndroidKeyStore of
// its own: on a device the system supplies it, so the app never installs one itself.
package com.renladex.instafreebie.robolectric;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

public class AndroidKeyStorePlugin implements TestEnvironmentLifecyclePlugin {

    /**
     * Runs before the Application is created. A provider left by another sandbox is replaced, as
     * its classes belong to that sandbox's Android classes.
     */
    @Override
    public void onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }
}

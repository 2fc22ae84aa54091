package ai.ralrodor.player;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The start command's device policy service, for the one call Robolectric's shadow lacks: a
 * device owner's global setting is written, as Android writes it; anyone else is refused.
 */
@Implements(DevicePolicyManager.class)
public class HostDevicePolicy extends ShadowDevicePolicyManager {
    @RealObject private DevicePolicyManager policy;

    @Implementation
    protected void setGlobalSetting(ComponentName admin, String setting, String value) {
        // Only the device owner may write a global setting. Any other admin, including one that
        // was never made owner, gets a SecurityException, as on a device.
        if (!policy.isDeviceOwnerApp(admin.getPackageName())) {
            throw new SecurityException(admin + " is not the device owner");
        }
        // Written through the application's content resolver, so the app's own Settings.Global
        // reads see the value.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), setting, value);
    }
}

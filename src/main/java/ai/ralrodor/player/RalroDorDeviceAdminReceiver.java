package ai.ralrodor.player;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component named by the manifest; provisioning makes it the device owner, which
 * lets {@link DevicePolicyController} apply the kiosk policy.
 */
public class RalroDorDeviceAdminReceiver extends DeviceAdminReceiver {
}

/*
 * Holds a fixed, ordered list of system settings screens, each named by a package and an activity
 * class, that deal with letting the app start in the background on various device builds. The list
 * is wrapped as unmodifiable, so callers can read and iterate it, but any add or remove throws
 * UnsupportedOperationException.
 */
package app.call;

import android.content.ComponentName;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** OEM autostart / background-start settings screens, tried in this order. */
public abstract class OemAutostartTargets {
    /**
     * There are thirteen entries, and some packages appear more than once with different activity
     * classes. A ComponentName only names a target, so nothing here checks that the package is
     * installed; a missing screen shows up only when something tries to start it.
     */
    public static final List<ComponentName> components = Collections.unmodifiableList(Arrays.asList(
            // Xiaomi / Redmi / POCO
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            // Letv
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            // Huawei / Honor
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            // Oppo / Realme
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            // Vivo / iQOO
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            // Asus
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
            // OnePlus
            new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            // Samsung
            new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")));
}

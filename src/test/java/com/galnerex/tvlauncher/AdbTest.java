package com.galnerex.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.provider.Settings;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdbTest.OwnerCalls.class)
public class AdbTest {
    /** Robolectric leaves these two owner calls empty: do what the platform does. */
    @Implements(DevicePolicyManager.class)
    public static class OwnerCalls extends ShadowDevicePolicyManager {
        @Implementation
        protected void setGlobalSetting(ComponentName admin, String setting, String value) {
            // Writes the global setting as the platform would, so tests can see ADB_ENABLED drop
            // to 0.
            Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), setting, value);
        }

        @Implementation
        protected void clearDeviceOwnerApp(String pkg) {
            // Clears the shadow's static owner, so UpdateManager.isDeviceOwner turns false
            // afterwards.
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
        }
    }

    private AdbStandIn adb;

    @Before
    public void adbOn() throws Exception {
        // Resets the shared agent state, then turns debugging on so each test starts from a
        // reachable setting.
        Kit.resetAgent();
        Settings.Global.putInt(Kit.app().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    }

    @After
    public void stop() throws Exception {
        if (adb != null) adb.close();
    }

    /** The TV's shell: set-device-owner makes the app device owner, or prints {@code refusal}. */
    static AdbStandIn tv(boolean allow, String refusal) throws Exception {
        return new AdbStandIn(allow, cmd -> {
            // Any other command gets an error text, and a refusal text replaces success.
            if (!cmd.equals(SetupWizard.SET_OWNER)) return "unknown command " + cmd;
            if (refusal != null) return refusal;
            // The only path in these tests that makes the app device owner.
            Kit.makeOwner();
            return "Success: Device owner set to package " + SetupWizard.ADMIN;
        });
    }

    static SetupWizard.Outcome provision() throws Exception {
        AtomicReference<SetupWizard.Outcome> out = new AtomicReference<>();
        // provision reports through a callback, so the test waits until an outcome arrives.
        SetupWizard.provision(Kit.app(), out::set);
        Kit.await(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void provisionMakesTheAppOwnerAndClosesDebugging() throws Exception {
        adb = tv(true, null);
        SetupWizard.Outcome out = provision();
        assertTrue(out.owner);
        assertNull(out.fail);
        // The output doubles as the assertion message, so a failure shows what the shell said.
        assertTrue(out.output, out.output.startsWith("Success: Device owner set"));
        assertTrue(UpdateManager.isDeviceOwner(Kit.app()));
        // A successful provision leaves debugging switched off.
        assertEquals(0, Settings.Global.getInt(Kit.app().getContentResolver(), Settings.Global.ADB_ENABLED));
        assertNull(out.adbOff);
        // The adb key pair is deleted after provisioning.
        assertFalse(new File(Kit.app().getFilesDir(), "adbkey").exists());
    }

    @Test
    public void failuresCarryTheirReasonAndHelp() throws Exception {
        // Nothing listens on the port.
        SetupWizard.Outcome out = provision();
        assertEquals(LocalAdb.Fail.NOT_LISTENING, out.fail);
        assertTrue(SetupWizard.connectHelp(out.fail, out.output).startsWith("Nothing answers on 127.0.0.1:5555"));

        // Android refuses the command: its message is explained, and the key is forgotten all the same.
        adb = tv(true, "java.lang.IllegalStateException: Not allowed to set the device owner because "
                + "there are already several users on the device");
        out = provision();
        assertNull(out.fail);
        assertFalse(out.owner);
        assertTrue(SetupWizard.explain(out.output).startsWith("This TV has more than one user."));
        assertFalse(new File(Kit.app().getFilesDir(), "adbkey").exists());

        Settings.Global.putInt(Kit.app().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        assertEquals(LocalAdb.Fail.ADB_OFF, provision().fail);
        assertFalse(UpdateManager.isDeviceOwner(Kit.app()));
    }

    @Test
    public void noAllowWithinTheWaitIsNoAnswer() throws Exception {
        adb = tv(false, null);
        SetupWizard.Outcome out = provision();
        assertEquals(LocalAdb.Fail.NO_ANSWER, out.fail);
        assertFalse(UpdateManager.isDeviceOwner(Kit.app()));
    }
}

package stubs;

import android.app.AppOpsManager;
import android.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Brings up the stand-ins on Robolectric's phone: its shared storage volume, the keystore
 * provider, the media and documents provider, and one probe server process for the whole run,
 * listening on port 2053.
 */
public final class Phone {
  private static Process server;

  private Phone() {}

  public static void up() throws IOException {
    // A new phone has its shared storage volume, and all-files access not yet granted.
    ShadowEnvironment.addExternalDir("emulated/0");
    allFilesAccess(AppOpsManager.MODE_DEFAULT);
    Security.addProvider(new AndroidKeyStoreStub());
    Robolectric.setupContentProvider(MediaProviderStub.class, "media");
    Robolectric.setupContentProvider(MediaProviderStub.class, "com.android.externalstorage.documents");
    synchronized (Phone.class) {
      if (server != null) return;
      String dir = System.getProperty("stubs.dir", "target/stubs");
      server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ProbeServer.java",
          dir + "/server.p12", "openrpen", "2053").redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // Reads "ready", or the end of output when the port is taken and the server gave up.
      new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }
  }

  /** Sets the all-files access that the user grants or takes back in the system settings. */
  public static void allFilesAccess(int mode) {
    Application app = RuntimeEnvironment.getApplication();
    Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        app.getApplicationInfo().uid, app.getPackageName(), mode);
  }
}

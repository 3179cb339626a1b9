/*
 * Hosts the editor page in a WebView and serves its script through one bridge method, call, which
 * parses the JSON arguments, dispatches on the action name to the store, export, session or route
 * object, and wraps the outcome as a JSON reply. onCreate builds those objects over one shared
 * preferences file, syncing local storage first, and only then loads the page from the current
 * route's origin. Two actions answer later: the picked folder arrives in onActivityResult and is
 * saved to preferences, and a probe's reply goes to a page function that the script names.
 */
package net.ixvitix.openrpen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The editor page in a WebView. Its script reaches storage, exports, the device session and the
 * network routes through the "OpenRPEN" interface.
 */
public final class MainActivity extends Activity {
  /**
   * Request code of the folder picker; onActivityResult ignores results for any other request.
   */
  private static final int PICK_TREE = 1;
  private SharedPreferences prefs;
  private LocalStore store;
  private ExportStore exports;
  private DeviceSession session;
  private NetworkRoutes routes;
  private WebView web;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = getSharedPreferences("openrpen", MODE_PRIVATE);
    store = new LocalStore(this, prefs);
    store.syncOnStart();
    exports = new ExportStore(this, prefs, store);
    // Their constructors can throw checked exceptions, which onCreate cannot declare, so any
    // failure is rethrown unchecked and ends startup.
    try {
      session = new DeviceSession(prefs);
      routes = new NetworkRoutes(prefs);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // The page's script finds this object under this name, and sees only methods marked
    // @JavascriptInterface, which here is just call.
    web.addJavascriptInterface(this, "OpenRPEN");
    setContentView(web);
    web.loadUrl(routes.origin() + "/przone/edit/");
  }

  @Override
  protected void onDestroy() {
    routes.close();
    super.onDestroy();
  }

  /**
   * The picked tree is kept across restarts, with read and write permission on it.
   */
  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (request != PICK_TREE || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri tree = data.getData();
    // Persisting the grant lets the app keep writing to the tree after a restart.
    getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    prefs.edit().putString("exportTree", tree.toString()).apply();
  }

  /**
   * Replies {"ok":true,"result":…}, without "result" when the action returns nothing, or
   * {"ok":false,"error":…} with the failure's message.
   */
  @JavascriptInterface
  public String call(String action, String args) {
    // The JSON parse happens inside the lambda, so malformed args also come back as an ok:false
    // reply instead of an exception.
    return reply(() -> run(action, new JSONObject(args)));
  }

  private static String reply(Callable<Object> work) {
    try {
      Object result = work.call();
      JSONObject reply = new JSONObject().put("ok", true);
      return (result == null ? reply : reply.put("result", result)).toString();
    } catch (Exception e) {
      // String.valueOf turns a null message into the text null, and quote escapes it, so the reply
      // still parses as JSON.
      return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
    }
  }

  private Object run(String action, JSONObject a) throws Exception {
    switch (action) {
      case "storage.info": return store.info();
      case "storage.setMode": return store.setMode(a.getString("mode"));
      case "storage.write": store.write(a.getString("path"), Base64.decode(a.getString("data"), Base64.NO_WRAP)); return null;
      case "storage.read": return Base64.encodeToString(store.read(a.getString("path")), Base64.NO_WRAP);
      case "storage.list": return store.list(a.getString("path"));
      case "storage.delete": return store.delete(a.getString("path"));
      case "export.directory": return exports.directory();
      case "export.chooseDirectory":
        // Bridge calls arrive off the UI thread, so the picker is started on it; the reply returns
        // at once and the script learns the choice later through export.directory.
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_TREE));
        return null;
      case "export.begin": return exports.begin(a);
      case "export.chunk": exports.chunk(a); return null;
      case "export.finish": return exports.finish(a.getString("token"));
      case "export.abort": exports.abort(a.getString("token")); return null;
      case "session.load": return session.load();
      case "session.save": session.save(a); return null;
      case "session.proof": return session.proof(a.getString("action"), a.getString("origin"));
      case "session.clear": session.clear(); return null;
      case "network.info": return routes.info();
      case "network.select": routes.select(a.getString("origin")); return null;
      case "network.probe":
        // Probes take up to 7.5 s, so they run off the page's thread and answer through its
        // callback.
        String origin = a.getString("origin"), callback = a.getString("callback");
        new Thread(() -> {
          String reply = reply(() -> routes.probe(origin));
          // The callback name and reply are spliced into script text, so callback done with reply
          // {"ok":true} runs done({"ok":true}); evaluateJavascript must be called on the UI
          // thread.
          runOnUiThread(() -> web.evaluateJavascript(callback + "(" + reply + ")", null));
        }, "OpenRPEN-probe").start();
        return null;
      case "network.cancel": routes.cancelProbes(); return null;
      default: throw new IllegalArgumentException("Unknown action: " + action);
    }
  }
}

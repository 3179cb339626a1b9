package net.ixvitix.openrpen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.Phone;

/**
 * The page's script and the user, as the start command and the tests play them: MainActivity
 * launched on the stand-ins, and calls made through the object it handed its WebView as
 * "OpenRPEN".
 */
final class Page {
  private ActivityController<MainActivity> app;

  Page() throws Exception {
    Phone.up();
    app = Robolectric.buildActivity(MainActivity.class).setup();
  }

  ShadowWebView web() {
    return shadowOf((WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0));
  }

  String call(String action, String json) throws Exception {
    Object bridge = web().getJavascriptInterface("OpenRPEN");
    Method call = bridge.getClass().getMethod("call", String.class, String.class);
    if (!call.isAnnotationPresent(JavascriptInterface.class)) throw new IllegalStateException("call is hidden from the page");
    return (String) call.invoke(bridge, action, json);
  }

  /** The reply's result, failing unless the reply is ok. */
  Object ok(String action, String json) throws Exception {
    JSONObject reply = new JSONObject(call(action, json));
    if (!reply.getBoolean("ok")) throw new AssertionError(action + ": " + reply);
    return reply.opt("result");
  }

  /** The reply's error, failing unless the reply is a failure. */
  String error(String action, String json) throws Exception {
    JSONObject reply = new JSONObject(call(action, json));
    if (reply.getBoolean("ok")) throw new AssertionError(action + ": " + reply);
    return reply.getString("error");
  }

  /** The user grants all-files access in the system settings. */
  void grant() {
    Phone.allFilesAccess(AppOpsManager.MODE_ALLOWED);
  }

  /** The user picks a folder in the picker that the app opened. */
  void pick(String tree) {
    Intent picker = shadowOf(app.get()).getNextStartedActivityForResult().intent;
    if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) throw new IllegalStateException("no folder picker open");
    shadowOf(app.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
  }

  /** Runs the main looper for ms, returning each script the app evaluated in the page meanwhile. */
  List<String> await(long ms) throws InterruptedException {
    List<String> scripts = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    String last = web().getLastEvaluatedJavascript();
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
      while (!looper.isIdle()) {
        looper.runOneTask();
        String script = web().getLastEvaluatedJavascript();
        // Each evaluation passes a new string, so a repeated script still counts.
        if (script != last) scripts.add(last = script);
      }
    }
    return scripts;
  }

  /** The activity is destroyed and started again; files, preferences and keys stay. */
  void restart() {
    app.pause().stop().destroy();
    app = Robolectric.buildActivity(MainActivity.class).setup();
  }

  void close() {
    app.pause().stop().destroy();
  }
}

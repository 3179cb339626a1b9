package net.ixvitix.openrpen;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches MainActivity on the stand-ins and plays the file of calls named by
 * -Dcalls, a line each: "ACTION JSON" as the page's script calls it, or the user's and the
 * system's part: grant, pick TREE_URI, wait MS, restart. Lines starting with # are skipped, and
 * $token stands for the token that the last export.begin answered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Page page = new Page();
    String token = "";
    System.out.println("loaded " + page.web().getLastLoadedUrl());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/example.calls")))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] parts = line.trim().split("\\s+", 2);
      String arg = parts.length > 1 ? parts[1].replace("$token", token) : "";
      System.out.println("> " + line);
      switch (parts[0]) {
        case "grant": page.grant(); break;
        case "pick": page.pick(arg); break;
        case "wait": page.await(Long.parseLong(arg)).forEach(script -> System.out.println("page ran " + script)); break;
        case "restart": page.restart(); System.out.println("loaded " + page.web().getLastLoadedUrl()); break;
        default:
          String reply = page.call(parts[0], arg);
          System.out.println(reply);
          if (parts[0].equals("export.begin")) token = new JSONObject(reply).optString("result");
      }
    }
    page.close();
  }
}

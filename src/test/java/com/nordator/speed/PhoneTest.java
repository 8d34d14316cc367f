/*
 * Base class for the app tests: each test runs under Robolectric on a fresh Phone, while
 * stubs.Firestore serves HTTPS on port 443 with its documents cleared before every test.
 */
package com.nordator.speed;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Firestore;
import stubs.Phone;

/** The app on the phone's stand-in, with the Firestore stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
  /**
   * Firestore REST document path prefix; tests append a collection and an id, e.g. DOCS +
   * "calls/driver_01".
   */
  static final String DOCS = "/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/";
  private static boolean serving;
  Phone phone;

  @BeforeClass
  public static void serve() throws Exception {
    // The static flag means the server is started at most once while it stays set, rather than
    // once per test class.
    if (!serving) Firestore.start(443);
    serving = true;
  }

  @Before
  public void launch() throws Exception {
    Firestore.DOCS.clear();
    phone = new Phone();
  }

  /** The page calls SpeedLocation's method with these options (JSON). */
  List<String> page(String method, String options) throws Exception {
    // Wraps the call in the bridge's message JSON, using the method name as the callbackId too.
    return phone.on("{\"callbackId\":\"" + method + "\",\"pluginId\":\"SpeedLocation\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
  }

  static void has(List<String> out, String line) {
    // Matches by prefix, so a test can assert the start of a notification line and ignore the
    // rest.
    assertTrue(out + " lacks " + line, out.stream().anyMatch(l -> l.startsWith(line)));
  }
}

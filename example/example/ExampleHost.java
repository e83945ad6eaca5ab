/*
 * Runs a text script against the plugins inside one Robolectric test: main passes the script path
 * through a system property and runs runScript under JUnit. Each line is substituted and echoed
 * after a leading >. It then either goes to CordovaHost as a host event or runs as a plugin action
 * whose result print writes out. An action that opened a permission screen is parked in waiting
 * until a later @permissions line answers it. print keeps the last JSON object result, and
 * substitute reads {last:...} paths from it.
 */
package example;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.ixtazo.plugins.healthfitness.HealthFitnessPlugin;
import com.ixtazo.plugins.oslogger.OSLoggerPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.healthconnect.LocalHealthConnectClient;
import stubs.logserver.LocalLogServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the lines of a script through the plugins as a Cordova app would, under
 * Robolectric, and prints each PluginResult. Health Connect and the log server are the stand-ins
 * from stubs/.
 *
 * A line is {@code Service action [json args]}, or a host event: {@code @permissions grant|deny}
 * (Health Connect's permission screen answers), {@code @alarm} (the alarm that is set fires),
 * {@code @offline}, {@code @online} (the device's network goes or comes), {@code @wait 15} (15
 * seconds pass), {@code @expire-tag-id} (the log server expires the last tag id it accepted).
 * In a line, {@code {now}}, {@code {now-2h}} or {@code {now+30m}} is the current instant, and
 * {@code {last:results.0.id}} a value of the last JSON object result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Groups are the sign, the count and the unit; all three are absent for a bare {now}.
     */
    private static final Pattern NOW = Pattern.compile("\\{now(?:([+-])(\\d+)([hm]))?}");
    /**
     * Captures the dotted path up to the closing brace.
     */
    private static final Pattern LAST = Pattern.compile("\\{last:([^}]+)}");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnit gives the test no arguments, so the script path travels in this property; args[0]
        // must be present.
        System.setProperty("example.script", args[0]);
        Result result = new JUnitCore().run(ExampleHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits with status 0 only when the test passed, after printing each failure's stack
        // trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Set only by object results, so a later array or text result leaves the previous object in
     * place.
     */
    private Object lastResult;

    @Test
    public void runScript() throws Exception {
        LocalHealthConnectClient healthConnect = new LocalHealthConnectClient();
        // The plugin and the background service both reach Health Connect through this hook, so
        // both see the same client for the whole script.
        HealthFitnessPlugin.Companion.setHealthConnectClient(context -> healthConnect);
        LocalLogServer logServer = new LocalLogServer();
        OSLoggerPlugin.httpClient = logServer.client();
        // The OSLoggerHostname preference points the logger at the log server's hostname.
        CordovaHost host = new CordovaHost(RuntimeEnvironment.getApplication(), "OSLoggerHostname", logServer.hostname());

        // Callback id of an action still waiting for the permission screen; each new one replaces
        // it.
        String waiting = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.script")))) {
            // Substitution happens before the blank and # checks, so placeholders inside comment
            // lines are still resolved.
            line = substitute(line.trim());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits into at most three parts, so the JSON args keep their spaces; for example,
            // Service action [1, 2] gives words[2] = [1, 2].
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "@permissions":
                    // Anything but grant, including a missing word, denies; the parked action's
                    // result is then awaited.
                    host.answerPermissions(healthConnect, words.length > 1 && words[1].equals("grant"));
                    print(host.await(waiting));
                    break;
                case "@alarm":
                    List<Notification> posted = host.fireAlarm();
                    // null means no alarm was scheduled, while an empty list means the alarm ran
                    // without posting anything new.
                    if (posted == null) {
                        System.out.println("  no alarm is set");
                        break;
                    }
                    for (Notification notification : posted) {
                        System.out.println("  notification: " + notification.extras.getString(NotificationCompat.EXTRA_TITLE)
                                + " / " + notification.extras.getString(NotificationCompat.EXTRA_TEXT));
                    }
                    System.out.println("  " + posted.size() + " notification(s) posted");
                    break;
                case "@offline":
                case "@online":
                    host.setOnline(words[0].equals("@online"));
                    break;
                case "@wait":
                    // idleFor moves the paused looper's clock forward and runs the tasks that fall
                    // due; for example, @wait 15 runs delayed posts up to 15 seconds out.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                    // Then about two seconds of real time, 100 rounds of 20 ms, let background
                    // threads finish and post back to the main looper.
                    for (int i = 0; i < 100; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                    break;
                case "@expire-tag-id":
                    // Expires the first field of the most recent entry the log server received;
                    // with no entries, get(-1) throws.
                    logServer.expire(logServer.received.get(logServer.received.size() - 1)[0]);
                    break;
                default:
                    // Cleared first, so a non-null value afterwards shows this action called
                    // startActivityForResult during start; only calls made before execute returns
                    // are caught this way.
                    host.resultPlugin = null;
                    // Missing args default to an empty JSON array.
                    String id = host.start(words[0], words[1], words.length > 2 ? words[2] : "[]");
                    if (host.resultPlugin == null) {
                        print(host.await(id));
                    } else {
                        waiting = id;
                        System.out.println("  waiting for the host");
                    }
            }
        }
        host.close();
        logServer.shutdown();
    }

    private void print(PluginResult result) throws Exception {
        if (result == null) {
            System.out.println("  no answer");
            return;
        }
        String message = result.getMessage();
        // Only object messages are kept for {last:...}; the status and message are printed as
        // given.
        if (message.startsWith("{")) {
            lastResult = new JSONObject(message);
        }
        // The status int is an ordinal of PluginResult.Status.
        System.out.println("  " + PluginResult.Status.values()[result.getStatus()] + " " + message);
        // Drains every activity the plugins started since the last print, so each is listed once.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + started.getAction());
        }
    }

    private String substitute(String line) {
        Matcher now = NOW.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (now.find()) {
            // For example, {now-2h} has sign -, count 2 and unit h, giving one hour times -2, so
            // the text is the instant two hours ago in ISO-8601 form; unit m means minutes.
            Duration shift = now.group(1) == null ? Duration.ZERO
                    : (now.group(3).equals("h") ? Duration.ofHours(1) : Duration.ofMinutes(1)).multipliedBy(
                            Long.parseLong(now.group(2)) * (now.group(1).equals("-") ? -1 : 1));
            // Instant text holds no $ or backslash, so it needs no quoting here.
            now.appendReplacement(sb, Instant.now().plus(shift).toString());
        }
        now.appendTail(sb);
        Matcher last = LAST.matcher(sb.toString());
        sb = new StringBuffer();
        while (last.find()) {
            Object value = lastResult;
            // For example, results.0.id calls opt("results") on the object, opt(0) on the array
            // and opt("id") on the element. A missing step gives null, printed as the text null,
            // and a path used before any object result fails on the null lastResult.
            for (String key : last.group(1).split("\\.")) {
                value = value instanceof JSONArray ? ((JSONArray) value).opt(Integer.parseInt(key)) : ((JSONObject) value).opt(key);
            }
            // quoteReplacement keeps any $ and backslashes in values literal.
            last.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
        }
        last.appendTail(sb);
        return sb.toString();
    }
}

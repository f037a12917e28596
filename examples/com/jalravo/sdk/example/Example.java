/*
 * Runs a text script through reflection against two controllers and the two service objects they
 * bind to, printing each script line, each non-void result and every listener callback. Each
 * service object is first routed in Robolectric's shadow application, so a bind for its component
 * name hands back that object. One dynamic proxy implements both listener interfaces and prints
 * every callback. For each line the first word picks a target and the second names a public method
 * matched by argument count; the remaining words become ints or enum constants, and the main
 * looper is idled after each call so posted callbacks print under the line that caused them.
 */
package com.jalravo.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.jalravo.aircontrol.AirControlService;
import com.jalravo.sdk.aircontrol.AirControlListener;
import com.jalravo.sdk.aircontrol.AirController;
import com.jalravo.sdk.d2dcontrol.D2dControlListener;
import com.jalravo.sdk.d2dcontrol.D2dController;
import com.pinecone.telephony.D2DService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a script against both controllers, bound to the stand-in services as a device would bind
 * them: mvn -q test -Dtest=Example -Dscript=examples/sample.txt
 * A line "air|d2d METHOD ARGS..." calls the controller, "airService|d2dService METHOD ARGS..." the
 * stand-in; every listener callback is printed as it reaches the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // By the constructor's (freeMB, baudrates...) order, this is 2048 MB free with two UARTs
        // at 115200 and 57600.
        AirControlService airService = new AirControlService(2048, 115200, 57600);
        D2DService d2dService = new D2DService();
        // Registered before either controller is built, so any bind they make for these component
        // names resolves to the local objects.
        route(app, "com.jalravo.aircontrol", "com.jalravo.aircontrol.AirControlService", airService);
        route(app, "com.pinecone.telephony", "com.pinecone.telephony.D2DService", d2dService);
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AirControlListener.class, D2dControlListener.class},
                (proxy, method, args) -> {
                    System.out.println("    " + method.getName() + Arrays.toString(args));
                    return null;
                });
        // A first word that is not one of these four keys gives a null target, and
        // target.getClass() then throws NullPointerException.
        Map<String, Object> targets = new HashMap<>();
        targets.put("air", new AirController(app, (AirControlListener) listener));
        targets.put("airService", airService);
        targets.put("d2d", new D2dController(app, (D2dControlListener) listener));
        targets.put("d2dService", d2dService);

        // The path comes from -Dscript. Each line is echoed before it is parsed, so skipped lines
        // still appear in the output.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            System.out.println(line);
            String[] words = line.trim().split("\\s+");
            // A blank line trims to "", which splits to [""]: one word, so it is skipped along
            // with lines starting with #.
            if (words.length < 2 || words[0].startsWith("#")) {
                continue;
            }
            Object target = targets.get(words[0]);
            // The arity comes from the word count: "air setUartBaudrate 1 9600" has four words, so
            // a two-argument setUartBaudrate is looked up.
            Method method = find(target.getClass(), words[1], words.length - 2);
            Object[] args = new Object[words.length - 2];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Each argument is converted by its declared parameter type. Enum constants are
                // matched by name, such as VIDEO; every other word must parse as an integer, or
                // NumberFormatException is thrown.
                args[i] = type.isEnum() ? enumValue(type, words[i + 2]) : Integer.valueOf(words[i + 2]);
            }
            Object ret = method.invoke(target, args);
            if (method.getReturnType() != void.class) {
                System.out.println("    = " + ret);
            }
            // Runs the callbacks this call posted before the next line is echoed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void route(Application app, String pkg, String cls, IBinder service) {
        Intent intent = new Intent().setClassName(pkg, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(pkg, cls), service);
    }

    /**
     * Returns the first public method, inherited ones included, that has this name and argument
     * count. getMethods has no fixed order, so among overloads of equal arity the pick is not
     * defined.
     */
    private static Method find(Class<?> type, String name, int argCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + argCount + " arguments");
    }

    /**
     * The raw cast lets Enum.valueOf accept a Class<?>. A name that is not a constant of the enum
     * throws IllegalArgumentException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class<Enum>) type, name);
    }
}

package com.meldetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.views.text.ReactFontManager;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.meldetro.utils.AppProperties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host and the JS side of the app: applies settings, starts MainApplication and
 * MainActivity from the manifest, then runs a calls file (-Dcalls=FILE), one call a line, and
 * prints each result and every event emitted to JS. Lines:
 * <pre>
 * setting KEY VALUE        set in app.properties (before start: as a first start would leave it)
 * start                    create and start MainActivity
 * call MODULE METHOD [ARGS] call a @ReactMethod with a JSON array of arguments
 * java CLASS METHOD [ARGS]  call a public method of the app as a library's caller would (CLASS below
 *                          com.meldetro; a Map argument names a static field, "font.util.FontMapSabari.MAP";
 *                          a Context, PackageManager or InputStream argument is the app's, or a file)
 * key KEYCODE_NAME         send a key press (down and up) to the activity
 * broadcast ACTION         send a broadcast, e.g. android.intent.action.BOOT_COMPLETED
 * service CLASS            start a service of the app as Android would
 * stop                     stop MainActivity
 * publish TOPIC TEXT       publish a message to the MQTT broker of the mqtt_server_uri setting
 * lottie VIEW_ID           register a Lottie view under this view id
 * text VIEW_ID TEXT        ask the view's text delegate for the text of a layer
 * image VIEW_ID NAME       ask the view's image delegate for the bitmap of an asset
 * put SOURCE PATH          copy a file into the base folder (files/meldetro)
 * write PATH TEXT          write TEXT into a file of the base folder (\n ends a line)
 * files PATH               list the files under PATH in the base folder
 * show PATH                print a file of the base folder
 * fonts                    list the font families registered with React Native's font manager
 * wait MILLIS              let background work run
 * </pre>
 * $BASE in a line stands for the base folder's absolute path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    final List<String> output = new ArrayList<>();

    @Test
    public void run() throws Exception {
        runLines(Files.readAllLines(new File(System.getProperty("calls")).toPath()));
    }

    void runLines(List<String> lines) throws Exception {
        for (String line : lines) {
            if (!line.isBlank() && !line.startsWith("#")) {
                print("> " + line);
                runLine(line.trim().replace("$BASE", base().getAbsolutePath()));
            }
        }
    }

    void runLine(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String[] callWords = (line + " ").split("\\s+", 4);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "setting":
                AppProperties.setBaseFolder(app.getFilesDir());
                AppProperties.init();
                AppProperties.updateProperties(words[1], rest);
                break;
            case "start":
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                memory.totalMem = 2L << 30;
                memory.availMem = 3L << 29;
                shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
                activity = Robolectric.buildActivity(MainActivity.class).setup();
                reactContext().addJSEventListener((name, data) -> print("  event " + name + " " + json(data)));
                break;
            case "stop":
                activity.pause().stop();
                break;
            case "call":
                String answer = call(callWords[1], callWords[2], callWords.length > 3 ? callWords[3] : "");
                if (answer != null) {
                    print("  " + answer);
                }
                break;
            case "java":
                print("  " + callJava(callWords[1], callWords[2], callWords.length > 3 ? callWords[3] : ""));
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString(words[1]);
                boolean down = activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                boolean up = activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                print("  consumed " + (down || up));
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(words[1]).setPackage(app.getPackageName()));
                break;
            case "service":
                Class<? extends Service> serviceClass = Class.forName("com.meldetro." + words[1]).asSubclass(Service.class);
                Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().startCommand(0, 1);
                idle();
                reportStarted();
                for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                    print("  alarm " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
                            + " every " + alarm.getIntervalMs() / 1000 + " s");
                }
                break;
            case "publish":
                MqttClient publisher = new MqttClient(AppProperties.getProperty("mqtt_server_uri"), "AppHostPublisher", new MemoryPersistence());
                publisher.connect();
                publisher.publish(words[1], new MqttMessage(rest.getBytes(StandardCharsets.UTF_8)));
                publisher.disconnect();
                publisher.close();
                break;
            case "lottie":
                reactContext().getNativeModule(UIManagerModule.class).getNativeViewHierarchyManager()
                        .addView(Integer.parseInt(words[1]), new LottieAnimationView(activity.get()));
                break;
            case "text":
                print("  text " + json(lottieView(words[1]).getTextDelegate().getText(rest)));
                break;
            case "image":
                LottieImageAsset asset = new LottieImageAsset(0, 0, rest, rest, "images/");
                Bitmap bitmap = lottieView(words[1]).getImageAssetDelegate().fetchBitmap(asset);
                // As Lottie does, the asset keeps the bitmap that its delegate gave.
                if (bitmap != null) asset.setBitmap(bitmap);
                print("  bitmap " + (bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight()
                        + " #" + Integer.toHexString(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2))));
                break;
            case "write":
                File written = new File(base(), words[1]);
                written.getParentFile().mkdirs();
                Files.write(written.toPath(), rest.replace("\\n", "\n").getBytes());
                break;
            case "put":
                File target = new File(base(), rest);
                target.getParentFile().mkdirs();
                Files.copy(new File(words[1]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                break;
            case "files":
                File folder = new File(base(), words[1]);
                try (var paths = Files.walk(folder.toPath())) {
                    paths.sorted().skip(1).forEach(p -> print("  " + folder.toPath().relativize(p)
                            + (Files.isDirectory(p) ? "/" : "")));
                } catch (java.io.IOException e) {
                    print("  missing " + words[1]);
                }
                break;
            case "show":
                File file = new File(base(), words[1]);
                print(file.exists() ? "  " + new String(Files.readAllBytes(file.toPath())).trim().replace("\n", "\n  ") : "  missing");
                break;
            case "fonts":
                ReactFontManager.getInstance().mFontCache.forEach((family, styles) -> {
                    for (int i = 0; i < styles.mTypefaceSparseArray.size(); i++) {
                        print("  font " + family + " style " + styles.mTypefaceSparseArray.keyAt(i));
                    }
                });
                break;
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    idle();
                    Thread.sleep(20);
                }
                break;
            default:
                print("  unknown line");
        }
        idle();
        reportStarted();
    }

    /** Calls a @ReactMethod of a native module by name; args is a JSON array. A promise prints its own answer. */
    String call(String moduleName, String methodName, String jsonArgs) throws Exception {
        NativeModule module = null;
        for (NativeModule candidate : reactContext().getNativeModules()) {
            if (candidate.getName().equals(moduleName)) {
                module = candidate;
            }
        }
        if (module == null) {
            return "no module " + moduleName;
        }
        List<Object> given = parseArgs(jsonArgs);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0, g = 0; i < types.length; i++) {
                    if (types[i] == Promise.class) {
                        values[i] = new PrintingPromise();
                    } else {
                        values[i] = convert(g < given.size() ? given.get(g) : null, types[i]);
                        g++;
                    }
                }
                Object returned = method.invoke(module, values);
                if (method.getReturnType() != void.class) {
                    return "returned " + json(returned);
                }
                return Arrays.asList(types).contains(Promise.class) ? null : "done";
            }
        }
        return "no method " + methodName;
    }

    /** Calls a public method of an app class; an instance method runs on getInstance() or a new object. */
    String callJava(String className, String methodName, String jsonArgs) throws Exception {
        Class<?> type = Class.forName("com.meldetro." + className);
        List<Object> given = parseArgs(jsonArgs);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == given.size()) {
                Object[] values = new Object[given.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> wanted = method.getParameterTypes()[i];
                    Object value = given.get(i);
                    if (wanted == Map.class) {
                        String field = (String) value;
                        int dot = field.lastIndexOf('.');
                        value = Class.forName("com.meldetro." + field.substring(0, dot)).getField(field.substring(dot + 1)).get(null);
                    } else if (wanted == android.content.Context.class) {
                        value = app;
                    } else if (wanted == android.content.pm.PackageManager.class) {
                        value = app.getPackageManager();
                    } else if (wanted == java.io.InputStream.class) {
                        value = new java.io.FileInputStream((String) value);
                    } else if (wanted == long.class) {
                        value = ((Number) value).longValue();
                    } else {
                        value = convert(value, wanted);
                    }
                    values[i] = value;
                }
                Object target = null;
                if (!java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                    try {
                        target = type.getMethod("getInstance").invoke(null);
                    } catch (NoSuchMethodException e) {
                        var constructor = type.getConstructors()[0];
                        target = constructor.newInstance(new Object[constructor.getParameterCount()]);
                    }
                }
                try {
                    Object returned = method.invoke(target, values);
                    return method.getReturnType() == void.class ? "done" : "returned " + json(
                            returned instanceof org.json.JSONArray ? returned.toString() : returned);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    return "threw " + e.getCause();
                }
            }
        }
        return "no method " + methodName;
    }

    /** The arguments of a line: a JSON array, or none. */
    static List<Object> parseArgs(String jsonArgs) {
        return jsonArgs.isBlank() ? new ArrayList<>()
                : new GsonBuilder().create().fromJson(jsonArgs, new TypeToken<List<Object>>() {}.getType());
    }

    @SuppressWarnings("unchecked")
    static Object convert(Object value, Class<?> type) {
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == ReadableMap.class) {
            return new ReadableMap((Map<String, Object>) value);
        }
        if (type == ReadableArray.class) {
            return new ReadableArray((List<Object>) value);
        }
        return value;
    }

    File base() {
        return new File(app.getFilesDir(), "meldetro");
    }

    ReactContext reactContext() {
        return ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    LottieAnimationView lottieView(String viewId) {
        return (LottieAnimationView) reactContext().getNativeModule(UIManagerModule.class)
                .getNativeViewHierarchyManager().resolveView(Integer.parseInt(viewId));
    }

    void reportStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            print("  started activity " + (component == null ? intent.getAction() : component.flattenToShortString()));
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            print("  started service " + intent.getComponent().flattenToShortString());
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            print("  stopped service " + intent.getComponent().flattenToShortString());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An object that does not print as JSON is shown by its class, as "a Bitmap". */
    static Object shown(Object value) {
        if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Map || value instanceof List || value instanceof ReadableMap
                || value instanceof ReadableArray || value.getClass().getName().startsWith("com.meldetro"))) {
            return "a " + value.getClass().getSimpleName();
        }
        return value;
    }

    static String json(Object value) {
        if (value instanceof String && ((String) value).length() > 160) {
            value = ((String) value).substring(0, 160) + "... (" + ((String) value).length() + " chars)";
        }
        value = shown(value);
        if (value instanceof Map) {
            Map<Object, Object> shownMap = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, entry) -> shownMap.put(key, shown(entry)));
            value = shownMap;
        } else if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        }
        return new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().disableHtmlEscaping().create().toJson(value);
    }

    synchronized void print(String text) {
        output.add(text);
        System.out.println(text);
    }

    /** The JS caller's promise: prints its answer. */
    class PrintingPromise implements Promise {
        @Override
        public void resolve(Object value) {
            print("  resolve " + json(value));
        }

        @Override
        public void reject(String code, String message) {
            print("  reject " + code + " " + message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            print("  reject " + code + " " + throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            print("  reject " + code + " " + message);
        }

        @Override
        public void reject(String message) {
            print("  reject " + message);
        }
    }
}

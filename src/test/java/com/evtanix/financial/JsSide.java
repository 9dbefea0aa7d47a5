/*
 * Builds a ReactApplicationContext backed by a proxy CatalystInstance whose JS modules only print
 * each call. It then creates every native module and view manager from the given packages, adds a
 * UIManagerModule and initializes them all. call either invokes a @ReactMethod with arguments
 * converted from JSON, with Callbacks and Promises printing their results, or gives a view manager
 * one view per name and applies one prop to it. convert and json translate between org.json values
 * and the bridge's JavaOnlyMap and JavaOnlyArray in each direction.
 */
package com.evtanix.financial;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowChoreographer;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JS side's stand-in for runs and tests: it does the React Native bridge's part and no more.
 * Modules and view managers come from the given packages with a ReactApplicationContext bound to an
 * Activity; calls are made by module (or view manager) name, method (or prop) name and JSON
 * arguments; callbacks, promise results and events sent to JS are printed and, from the end of the
 * start, kept in {@link #out}.
 */
public class JsSide {
    /**
     * Modules are created with this context, and views get a ThemedReactContext wrapped around it.
     */
    public final ReactApplicationContext context;
    /**
     * Appended to under its own lock in print; the constructor clears it as its last step.
     */
    public final List<String> out = new ArrayList<>();
    /**
     * Insertion follows package order, which also decides which module getNativeModule returns
     * when several match a class.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    /**
     * Holds one view per view-manager name; a later create call replaces it.
     */
    private final Map<String, View> views = new LinkedHashMap<>();

    public JsSide(Context app, Activity activity, List<ReactPackage> packages) {
        // The bridge's native library is not loaded: its classes are only named, never run.
        SoLoader.setInTestMode();
        // Display metrics are filled in before the UI manager below is constructed.
        DisplayMetricsHolder.initDisplayMetrics(app);
        ReactChoreographer.initialize();
        // No frames: once resumed, React Native's event dispatcher would ask for every next one, so
        // the main looper would never be idle. The project's views send their events directly.
        ShadowChoreographer.setPaused(true);
        context = new ReactApplicationContext(app);
        // Native modules reach the instance through this context, so it is attached before any
        // package creates modules.
        context.initializeWithInstance(catalystInstance());
        List<ViewManager> managers = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // React Native refuses a second module under one name.
                if (modules.put(module.getName(), module) != null) {
                    throw new IllegalStateException("two modules named " + module.getName());
                }
            }
            // A later view manager under the same name takes the place of the earlier one.
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                viewManagers.put(manager.getName(), manager);
                managers.add(manager);
            }
        }
        // Views send their own events through the UI manager's dispatcher. Its own frame loop, which
        // applies JS's view operations, has nothing to do here: it is not started.
        UIManagerModule uiManager = new UIManagerModule(context, managers, new UIImplementationProvider(), -1);
        // With the UI manager out of the lifecycle listeners, onHostResume below does not reach
        // it.
        context.removeLifecycleEventListener(uiManager);
        // Added after the duplicate check, so it replaces any package module named UIManager.
        modules.put("UIManager", uiManager);
        // React Native initializes every module once its instance has started.
        for (NativeModule module : modules.values()) {
            // Initialized in map order only after every module exists, so an initialize that looks
            // up another module finds it.
            module.initialize();
        }
        if (activity != null) {
            // Resuming gives the context its current Activity for modules and views; with a null
            // activity the context is never resumed.
            context.onHostResume(activity);
        }
        // What the start sent (AppState, NetInfo) is printed; out keeps what follows.
        out.clear();
    }

    /** The packages the app lists in its ReactNativeHost. */
    @SuppressWarnings("unchecked")
    public static List<ReactPackage> packagesOf(Context app) throws Exception {
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is protected, so it is looked up on ReactNativeHost and made accessible;
        // invoke still runs the host's override.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        return (List<ReactPackage>) getPackages.invoke(host);
    }

    /** Every JS module is a recording proxy: what native code sends to JS is printed. */
    private CatalystInstance catalystInstance() {
        // The JS queue and the native-module queue both run on the main thread, so work posted to
        // them runs when the test idles the main looper.
        ReactQueueConfigurationSpec spec = ReactQueueConfigurationSpec.builder()
                .setJSQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
                .setNativeModulesQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec()).build();
        // Exceptions on these queues are printed as lines instead of being thrown.
        Object queues = ReactQueueConfigurationImpl.create(spec, e -> print("exception " + e));
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CatalystInstance.class}, (proxy, method, args) -> {
                    // Only the methods named below get answers; every other CatalystInstance
                    // method returns null.
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return queues;
                        case "getJSModule":
                            Class<?> jsModule = (Class<?>) args[0];
                            // Each request creates a new proxy; every call on it prints the
                            // module's simple name, the method and the arguments, and returns
                            // null.
                            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{jsModule},
                                    (p, m, a) -> {
                                        print("event " + jsModule.getSimpleName() + "." + m.getName() + " " + json(a));
                                        return null;
                                    });
                        case "getNativeModule":
                            // Returns the first module in insertion order that is an instance of
                            // the requested class, or null if none is.
                            for (NativeModule module : modules.values()) {
                                if (((Class<?>) args[0]).isInstance(module)) {
                                    return module;
                                }
                            }
                            return null;
                        case "hasNativeModule":
                            return modules.values().stream().anyMatch(((Class<?>) args[0])::isInstance);
                        case "isDestroyed":
                        case "hasRunJSBundle":
                            return false;
                        case "hashCode":
                            // hashCode and equals go by identity, because a proxy must answer
                            // these itself when it is stored or compared.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
    }

    public void print(String line) {
        // Synchronized on out itself, so code that holds that lock sees whole lines.
        synchronized (out) {
            out.add(line);
        }
        System.out.println("[js] " + line);
    }

    /** One call, as a line of a call file: {@code Name method [json arguments...]}. */
    public Object call(String line) throws Exception {
        // Splits into at most three parts, and the third is wrapped in brackets as one JSON array.
        // For example, forbidShot setFlag gives no arguments, and M m 1, "a" gives [1,"a"].
        String[] parts = line.trim().split("\\s+", 3);
        JSONArray args = new JSONArray(parts.length > 2 ? "[" + parts[2] + "]" : "[]");
        return call(parts[0], parts[1], args);
    }

    public Object call(String name, String method, JSONArray args) throws Exception {
        NativeModule module = modules.get(name);
        // A module and a view manager may share a name (FastImageView): props go to the view manager.
        if (module != null && !(viewManagers.containsKey(name) && !hasReactMethod(module, method))) {
            // getMethods includes inherited public methods; the first annotated method with that
            // name wins, so overloads are not told apart.
            for (Method m : module.getClass().getMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                    String label = name + "." + method;
                    Object result = m.invoke(module, arguments(label, m.getParameterTypes(), args));
                    if (result != null) {
                        // Only non-null results are printed; void methods report through their
                        // callbacks or promises instead.
                        print(label + " returned " + json(new Object[]{result}));
                    }
                    return result;
                }
            }
            // A module without that @ReactMethod does not fall back to a view manager.
            throw new NoSuchMethodException(name + "." + method);
        }
        ViewManager manager = viewManagers.get(name);
        if (manager == null) {
            throw new IllegalArgumentException("no module or view manager " + name);
        }
        View view = views.get(name);
        // The first call for a name creates a view; create always makes a new one and replaces the
        // stored view.
        if (view == null || "create".equals(method)) {
            // The themed context wraps the current Activity once one has been resumed, otherwise
            // the application context.
            view = manager.createView(new ThemedReactContext(context, context.getCurrentActivity() != null
                    ? context.getCurrentActivity() : context), null);
            views.put(name, view);
            print(name + " created " + view.getClass().getSimpleName());
        }
        if (!"create".equals(method)) {
            // Only the first argument becomes the prop's value. For example, FastImageView source
            // {"uri":"x"} sets the source prop to a map holding uri.
            JavaOnlyMap props = JavaOnlyMap.of(method, convert(args.opt(0)));
            manager.updateProperties(view, new ReactStylesDiffMap(props));
        }
        return view;
    }

    private static boolean hasReactMethod(NativeModule module, String method) {
        return Arrays.stream(module.getClass().getMethods())
                .anyMatch(m -> m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class));
    }

    /** The view a view manager made for the last calls to it. */
    public View view(String name) {
        return views.get(name);
    }

    private Object[] arguments(String label, Class<?>[] types, JSONArray args) throws Exception {
        // JSON arguments are used in order and skip Callback and Promise parameters, which get
        // printers instead.
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == Callback.class) {
                values[i] = (Callback) a -> print(label + " callback " + json(a));
            } else if (type == com.facebook.react.bridge.Promise.class) {
                values[i] = new PromiseImpl(a -> print(label + " resolve " + json(a)),
                        a -> print(label + " reject " + json(a)));
            } else {
                // A missing or JSON-null argument becomes null; null for a primitive parameter
                // makes invoke throw.
                Object arg = args.isNull(next) ? null : args.get(next);
                next++;
                if (arg == null) {
                    values[i] = null;
                } else if (type == int.class || type == Integer.class) {
                    // Numbers are narrowed to the parameter's type, so 2.7 passed to an int
                    // parameter becomes 2.
                    values[i] = ((Number) arg).intValue();
                } else if (type == double.class || type == Double.class) {
                    values[i] = ((Number) arg).doubleValue();
                } else if (type == float.class || type == Float.class) {
                    values[i] = ((Number) arg).floatValue();
                } else if (type == boolean.class || type == Boolean.class) {
                    // Booleans pass through as org.json parsed them.
                    values[i] = arg;
                } else if (type == String.class) {
                    // Any value becomes its text for a String parameter, so 5 becomes "5".
                    values[i] = String.valueOf(arg);
                } else {
                    // Objects, arrays and anything else are given convert's bridge values.
                    values[i] = convert(arg);
                }
            }
        }
        return values;
    }

    /** JSON to the bridge's ReadableMap / ReadableArray. */
    public static Object convert(Object value) throws Exception {
        // Recurses through nested objects and arrays; keys follow the JSONObject's iteration
        // order.
        if (value instanceof JSONObject) {
            JavaOnlyMap map = new JavaOnlyMap();
            JSONObject object = (JSONObject) value;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(map, key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JavaOnlyArray list = new JavaOnlyArray();
            for (int i = 0; i < array.length(); i++) {
                // Each element is converted first; every number is pushed as a double, so 3 is
                // stored as 3.0.
                Object item = convert(array.get(i));
                if (item == null) list.pushNull();
                else if (item instanceof Boolean) list.pushBoolean((Boolean) item);
                else if (item instanceof Number) list.pushDouble(((Number) item).doubleValue());
                else if (item instanceof String) list.pushString((String) item);
                else if (item instanceof JavaOnlyMap) list.pushMap((JavaOnlyMap) item);
                else list.pushArray((JavaOnlyArray) item);
            }
            return list;
        }
        // JSON null becomes Java null; strings, booleans and numbers come back unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    private static void put(JavaOnlyMap map, String key, Object item) {
        // As in arrays, numbers always go in as doubles.
        if (item == null) map.putNull(key);
        else if (item instanceof Boolean) map.putBoolean(key, (Boolean) item);
        else if (item instanceof Number) map.putDouble(key, ((Number) item).doubleValue());
        else if (item instanceof String) map.putString(key, (String) item);
        else if (item instanceof JavaOnlyMap) map.putMap(key, (JavaOnlyMap) item);
        else map.putArray(key, (JavaOnlyArray) item);
    }

    /** What the bridge would hand to JS, as JSON. */
    public static String json(Object[] values) {
        JSONArray array = new JSONArray();
        // A null argument array prints as [].
        for (Object value : values == null ? new Object[0] : values) {
            array.put(jsonValue(value));
        }
        return array.toString();
    }

    private static Object jsonValue(Object value) {
        if (value instanceof ReadableMap) {
            JSONObject object = new JSONObject();
            ReadableMap map = (ReadableMap) value;
            for (com.facebook.react.bridge.ReadableMapKeySetIterator it = map.keySetIterator(); it.hasNextKey(); ) {
                String key = it.nextKey();
                try {
                    // Nested maps and arrays recurse; other values are read through toHashMap,
                    // which converts the whole map for each key.
                    object.put(key, jsonValue(map.getType(key) == com.facebook.react.bridge.ReadableType.Map
                            ? map.getMap(key) : map.getType(key) == com.facebook.react.bridge.ReadableType.Array
                            ? map.getArray(key) : map.toHashMap().get(key)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return object;
        }
        if (value instanceof ReadableArray) {
            JSONArray array = new JSONArray();
            ReadableArray list = (ReadableArray) value;
            for (int i = 0; i < list.size(); i++) {
                array.put(jsonValue(list.getType(i) == com.facebook.react.bridge.ReadableType.Map ? list.getMap(i)
                        : list.getType(i) == com.facebook.react.bridge.ReadableType.Array ? list.getArray(i)
                        : list.toArrayList().get(i)));
            }
            return array;
        }
        if (value instanceof Object[]) {
            // A plain Object array becomes a JSON array of its elements as they are.
            return new JSONArray(Arrays.asList((Object[]) value));
        }
        // Null becomes JSON null; wrap handles strings, numbers, collections and other values.
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }
}

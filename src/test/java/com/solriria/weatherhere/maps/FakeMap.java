package com.solriria.weatherhere.maps;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: Google Maps does not run here (no Play services), so a GoogleMap over a delegate that answers
 * every call with a default (a further stand-in for interface results; identity for a one-argument boolean
 * question), recording the arguments of the calls.
 * Also readies CameraUpdateFactory the same way (see init/restore).
 */
public final class FakeMap {
    public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
    public final GoogleMap map = new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, calls));

    static Object fake(Class<?> type, List<Object[]> calls) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName();
                }
            }
            if (calls != null)
                calls.add(new Object[]{method.getName(), args});
            Class<?> r = method.getReturnType();
            // a marker's or overlay's "same as" question compares the stand-ins themselves
            if (r == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r.isInterface()) return fake(r, calls);
            return null;
        });
    }

    /** The arguments the map got for each call of this name. */
    public List<Object> argsOf(String name) {
        List<Object> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls)
                if (call[0].equals(name))
                    found.add(((Object[]) call[1])[0]);
        }
        return found;
    }

    private static Field cameraFactoryField() {
        for (Field f : CameraUpdateFactory.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ICameraUpdateFactoryDelegate.class) {
                f.setAccessible(true);
                return f;
            }
        throw new IllegalStateException("no camera factory field");
    }

    public static Object initCameraFactory() throws Exception {
        Object before = cameraFactoryField().get(null);
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class, null));
        return before;
    }

    public static void restoreCameraFactory(Object before) throws Exception {
        cameraFactoryField().set(null, before);
    }
}

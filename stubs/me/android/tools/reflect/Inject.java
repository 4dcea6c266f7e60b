// Stand-in for the me.android.tools helper library: binds views and listeners to fields and methods by id name.
package me.android.tools.reflect;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Inject {
    /** The field gets the view whose id name is the field's name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Content {
    }

    /** name_OnClick(View) or name_OnEditorAction(TextView, int, KeyEvent) becomes a listener of view "name". */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Listener {
    }

    private static final String[] ID_CLASSES = {"com.zenvobex.android.genericpassenger.R$id", "android.R$id"};

    /** Fills an activity or a view; views absent from its current layout are skipped. */
    public static void into(final Object target) {
        for (Field f : target.getClass().getFields()) {
            if (!f.isAnnotationPresent(Content.class)) continue;
            View v = find(target, f.getName());
            if (v != null) {
                try {
                    f.set(target, v);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        for (final Method m : target.getClass().getMethods()) {
            if (!m.isAnnotationPresent(Listener.class)) continue;
            String[] parts = m.getName().split("_On");
            View v = find(target, parts[0]);
            if (v == null) continue;
            if ("Click".equals(parts[1])) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        call(m, target, view);
                    }
                });
            } else if ("EditorAction".equals(parts[1])) {
                ((TextView) v).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        return (Boolean) call(m, target, view, actionId, event);
                    }
                });
            }
        }
    }

    private static View find(Object target, String name) {
        for (String idClass : ID_CLASSES) {
            try {
                int id = Class.forName(idClass).getField(name).getInt(null);
                return target instanceof Activity ? ((Activity) target).findViewById(id) : ((View) target).findViewById(id);
            } catch (ReflectiveOperationException e) {
                // not an id of this class: try the next
            }
        }
        return null;
    }

    private static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}

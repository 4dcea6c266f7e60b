// Stand-in for the me.android.tools helper library: runs a service's calls that end in an Observer in the background.
package me.android.tools.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Async {
    public interface Observer<T> {
        void onResult(T result);
        void onError(Throwable error);
    }

    private static final ExecutorService background = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "async");
            t.setDaemon(true);
            return t;
        }
    });
    private final Executor executor;

    /** @param executor where the observers are called (e.g. the UI thread). */
    public Async(Executor executor) {
        this.executor = executor;
    }

    /**
     * A proxy of impl. A call whose last argument is an Observer runs on a background thread and
     * returns null at once; its result or error then goes to the observer through the executor.
     * Other calls run directly.
     */
    @SuppressWarnings("unchecked")
    public <T> T wrap(Class<T> type, final T impl) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                if (args == null || !(args[args.length - 1] instanceof Observer)) {
                    try {
                        return method.invoke(impl, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                final Observer<Object> observer = (Observer<Object>) args[args.length - 1];
                background.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Object result = method.invoke(impl, args);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    observer.onResult(result);
                                }
                            });
                        } catch (Throwable t) {
                            final Throwable error = t instanceof InvocationTargetException ? t.getCause() : t;
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    observer.onError(error);
                                }
                            });
                        }
                    }
                });
                return null;
            }
        });
    }
}

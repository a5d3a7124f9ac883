package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands the WebView's calls (getSupportedFeatures, onPostMessage) to the delegate. Each method is
 * looked up again by its declaring interface's name in the delegate's class loader, because the
 * WebView APK has its own copies of the boundary interfaces.
 */
public final class MessageListenerAdapter implements InvocationHandler {
    public final Object delegate;

    public MessageListenerAdapter(Object delegate) {
        this.delegate = delegate;
    }

    @Override // java.lang.reflect.InvocationHandler
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ClassLoader loader = this.delegate.getClass().getClassLoader();
        try {
            Method target = Class.forName(method.getDeclaringClass().getName(), true, loader)
                    .getDeclaredMethod(method.getName(), method.getParameterTypes());
            return target.invoke(this.delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}

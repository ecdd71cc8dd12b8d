// Stand-in host: the event bus; calls each registered @EventListener method whose parameter type the event is an instance of.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventListenerRegistrar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events implements EventListenerRegistrar {
    private static final Logger log = LoggerFactory.getLogger(Events.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        log.info("Event {}", event.getClass().getSimpleName());
        for (Object listener : listeners) {
            // Only public methods are found, inherited ones included, and each match runs at once
            // on the publishing thread.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        // A failing listener is logged, and publishing goes on.
                        log.error("Listener {} failed on {}", method, event, e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}

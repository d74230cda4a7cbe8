// Stand-in for Forge's event bus implementation (net.minecraftforge.eventbus.EventBus): a plain in-process dispatcher.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call, Object owner) {}

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    /** The listeners for each posted event class, in order; dropped whenever a listener is added or removed. */
    private final Map<Class<?>, List<Listener>> byEventClass = new ConcurrentHashMap<>();

    public EventBus(String name) {
        this.name = name;
    }

    /**
     * A target registered twice is added twice here, so its handlers then run twice for each
     * event; Forge's own bus skips a second registration of the same object or class.
     */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Method m : type.getMethods()) // public methods only, as Forge
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) found.add(m);
        for (Method m : found) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event argument");
            m.setAccessible(true);
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            Object receiver = statics ? null : target;
            add(new Listener(params[0], ann.priority(), ann.receiveCanceled(), event -> invoke(m, receiver, event), target));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalArgumentException("Cannot find the event type of listener " + consumer + "; use the overload taking a Class");
        addListener(priority, receiveCancelled, type.asSubclass(Event.class), cast(consumer));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Consumer<T> cast(Consumer<?> consumer) { return (Consumer<T>) consumer; }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(eventType, priority, receiveCancelled, e -> consumer.accept((T) e), consumer));
    }

    private synchronized void add(Listener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(Listener::priority)); // stable: registration order kept within a priority
        byEventClass.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = byEventClass.get(event.getClass());
        if (matching == null) {
            synchronized (this) {
                matching = listeners.stream().filter(l -> l.type.isAssignableFrom(event.getClass())).toList();
                byEventClass.put(event.getClass(), matching);
            }
        }
        for (Listener l : matching) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            l.call.accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() { return "EventBus[" + name + ", " + listeners.size() + " listeners]"; }
}

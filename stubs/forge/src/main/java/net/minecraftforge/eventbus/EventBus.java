// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** type null: the listener's event type is learnt per event class, see post. */
    private record Listener(Class<?> type, Consumer<Event> call, Map<Class<?>, Boolean> takes) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Method m : type.getMethods()) {
            SubscribeEvent how = m.getAnnotation(SubscribeEvent.class);
            if (how == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes "
                        + m.getParameterCount() + " arguments, or not one Event. Event handler methods must take a single Event argument.");
            }
            Object on = statics ? null : target;
            found.add(new Listener(m.getParameterTypes()[0], e -> invoke(m, on, e), null));
        }
        listeners.addAll(found);
    }

    private static void invoke(Method m, Object target, Event event) {
        try {
            m.invoke(target, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        listeners.add(new Listener(null, (Consumer<Event>) consumer, new ConcurrentHashMap<>()));
    }

    @Override
    public boolean post(Event event) {
        // In the order they were registered; a cancelled event reaches no more listeners.
        for (Listener l : listeners) {
            if (event.isCanceled()) break;
            if (l.type() != null) {
                if (l.type().isInstance(event)) l.call().accept(event);
                continue;
            }
            // Forge reads a consumer's event type from its generic signature, which a lambda here
            // doesn't keep. The first event of each class tells instead: a consumer whose own
            // parameter cast refuses it (the failing frame is this method, as the lambda's class
            // is hidden from stack traces) doesn't take that class.
            Boolean takes = l.takes().get(event.getClass());
            if (Boolean.FALSE.equals(takes)) continue;
            try {
                l.call().accept(event);
                l.takes().put(event.getClass(), true);
            } catch (ClassCastException e) {
                StackTraceElement[] at = e.getStackTrace();
                if (takes != null || at.length == 0 || !at[0].getClassName().equals(EventBus.class.getName())
                        || !at[0].getMethodName().equals("post")) throw e;
                l.takes().put(event.getClass(), false);
            }
        }
        return event.isCanceled();
    }
}

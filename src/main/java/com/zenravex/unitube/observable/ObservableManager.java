package com.zenravex.unitube.observable;

import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.interfaces.ObservableInterface;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * App-wide event bus. getInstance() hands out the one shared manager. notify calls every observer
 * of the key on the caller's thread, with the params unchanged; observers that touch views post
 * to the UI thread themselves. Observers may notify or register from inside a callback, and
 * background threads notify, so the sets are copy-on-write.
 */
public class ObservableManager implements ObservableInterface<Function, Object, Object> {

    private static final ObservableManager instance = new ObservableManager();

    private final Map<String, Set<Function>> observers = new ConcurrentHashMap<>();

    public static ObservableManager getInstance() {
        return instance;
    }

    @Override
    public void registerObserver(String key, Function observer) {
        // putIfAbsent then a re-read, so two threads adding the same new key end up sharing one
        // set.
        Set<Function> set = observers.get(key);
        if (set == null) {
            observers.putIfAbsent(key, new CopyOnWriteArraySet<Function>());
            set = observers.get(key);
        }
        // A set, so the same observer registered twice on a key is called once.
        set.add(observer);
    }

    @Override
    public void removeObserver(String key) {
        // Drops every observer of the key.
        observers.remove(key);
    }

    @Override
    public void removeObserver(Function observer) {
        // Removes the observer under every key; emptied sets stay.
        for (Set<Function> set : observers.values()) {
            set.remove(observer);
        }
    }

    @Override
    public void removeObserver(String key, Function observer) {
        Set<Function> set = observers.get(key);
        if (set != null) {
            set.remove(observer);
        }
    }

    @Override
    public Set<Function> getObserver(String key) {
        // Null for an unknown key; otherwise the live set.
        return observers.get(key);
    }

    /**
     * Returns the last observer's result, or null when the key has no observer.
     */
    @Override
    public Object notify(String key, Object... params) {
        Set<Function> set = observers.get(key);
        Object result = null;
        if (set != null) {
            // Iterates a snapshot in registration order. Observers added or removed during this
            // call do not affect this pass.
            for (Function observer : set) {
                // Each result overwrites the last. An exception here skips the remaining observers
                // and reaches the caller.
                result = observer.function(params);
            }
        }
        return result;
    }

    @Override
    public void clear() {
        observers.clear();
    }
}

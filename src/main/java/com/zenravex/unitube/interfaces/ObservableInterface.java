/*
 * Contract for observers registered under string keys; notify sends parameters to a key's
 * observers and returns a result.
 */
package com.zenravex.unitube.interfaces;

import java.util.Set;

public interface ObservableInterface<T,P,R> {
    void registerObserver(String key, T observer);
    void removeObserver(String key);
    void removeObserver(T observer);
    void removeObserver(String key, T observer);
    Set<T> getObserver(String key);
    R notify(String key, P... params);
    void clear();
}

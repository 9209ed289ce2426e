/*
 * Keeps a list of listeners and passes each published event to every one of them in the order they
 * were added.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.evmero.exchange.oldstyle.bittrex.listeners.Listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable<T> {

    /**
     * Copy-on-write, so adding a listener during a notification does not disturb the loop already
     * running.
     */
    private final List<Listener<T>> _observers = new CopyOnWriteArrayList<>();

    public void addObserver(Listener<T> listener) {
        _observers.add(listener);
    }

    public void notifyObservers(T event) {
        _observers.forEach(o -> o.onEvent(event));
    }
}

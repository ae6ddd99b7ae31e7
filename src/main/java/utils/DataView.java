/*
 * Two callbacks, one per outcome; each parse delivers at most one of them, and none after detach.
 */
package utils;

/**
 * Receives what DataPresenter parsed, on the main thread.
 */
public interface DataView<T> {

    void onDataLoaded(T data);

    void onError(Exception e);
}

/*
 * Generic factory interface whose single method produces a new T.
 */
package org.talnonix.ssh;

public interface Builder<T> {

    T build();

}

/*
 * Contract for objects that hand back a result of type T on request.
 */
package ru.dalvito.smartsocket2.interfaces;

public interface Returnable<T>
{
    T Return();
}

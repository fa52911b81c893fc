/*
 * Contract for objects that receive their parameters as one value of type T.
 */
package ru.dalvito.smartsocket2.interfaces;

public interface Parametrializable<T>
{
    void SetParameters(T parameters);
}

/*
 * Callback that receives either a result of type T or a failure that carries no detail.
 */
package ru.dalvito.smartsocket2.Repositories.interfaces;

public interface Response<T> {
    void onSuccess(T param);
    void onFail();
}

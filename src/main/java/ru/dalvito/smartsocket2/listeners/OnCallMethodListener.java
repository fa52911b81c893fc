/*
 * Callback given the name of a method and the argument array passed with it.
 */
package ru.dalvito.smartsocket2.listeners;

public interface OnCallMethodListener
{
    public void onCall(String methodName, Object[] params);
}

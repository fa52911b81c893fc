package ru.dalvito.smartsocket2.listeners;

/**
 * A generic no-argument callback for any action.
 */
public interface OnActionListener //listener для более универсального использования
{
	public void OnAction();
}

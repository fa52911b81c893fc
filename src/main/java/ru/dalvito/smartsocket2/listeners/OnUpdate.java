package ru.dalvito.smartsocket2.listeners;

/**
 * Reports whether a data update succeeded.
 */
public interface OnUpdate //listener для системы изменения данных (успешно ли изменились данные)
{
	public void OnUpdate(boolean successful);
}

/*
 * Callback that receives the string value chosen in a search.
 */
package ru.dalvito.smartsocket2.listeners;

public interface OnSearchChooseListener
{
	public void onSearchChoose(String value);
}

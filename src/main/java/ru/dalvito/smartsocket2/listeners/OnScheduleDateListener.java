/*
 * Date-picker callbacks for a value change, the left and right arrows, and the final choice, each
 * value event carrying an all flag, date text and id.
 */
package ru.dalvito.smartsocket2.listeners;

public interface OnScheduleDateListener
{
	public void onDateChangeValue(boolean all, String date, long id);
	public void onDateRightArrow();
	public void onDateLeftArrow();
	public void onDateDoneChoose(boolean all, String date,long id);
}

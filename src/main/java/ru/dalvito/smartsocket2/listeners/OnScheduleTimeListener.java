/*
 * Time-picker callbacks for a value change, the left and right arrows, and the final choice, each
 * value event carrying an all-value flag and time text.
 */
package ru.dalvito.smartsocket2.listeners;

public interface OnScheduleTimeListener
{
	public void onTimeChangeValue(boolean allValue, String time);
	public void onTimeRightArrow();
	public void onTimeLeftArrow();
	public void onTimeDoneChoose(boolean allValue,String time);
}

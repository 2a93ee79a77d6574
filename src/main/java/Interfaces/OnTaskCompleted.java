/*
 * Callback that hands back a finished task's result as one string.
 */
package Interfaces;

public interface OnTaskCompleted
{
    public void onTaskCompleted(String Result);
}

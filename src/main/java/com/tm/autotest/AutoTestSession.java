/*
 * Adds nothing to AutoTestSnapshot; the constructor only passes the task up.
 */
package com.tm.autotest;

public final class AutoTestSession extends AutoTestSnapshot
{
    public AutoTestSession(AutoTestTask2 task)
    {
        super(task);
    }
}

/*
 * Namespace for the OnExperimentRunListener callback, which UserStore.markVariableUsed calls with
 * an ApptimizeTestInfo on every run.
 */
package com.apptimize;

public class Apptimize
{
    public interface OnExperimentRunListener
    {
        void onExperimentRun(ApptimizeTestInfo info);
    }
}

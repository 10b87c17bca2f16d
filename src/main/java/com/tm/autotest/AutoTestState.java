/*
 * Holds the persisted auto-test state: three flags and a list of tasks. save writes the state as
 * JSON, Base64-encodes the text and stores it through PrefsStore; load reads it back, and parse
 * sets the flags and appends each stored task to the list. describe builds a compact text form
 * with a version number, the flags and each task's own text.
 */
package com.tm.autotest;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsStore;

public final class AutoTestState
{
    public boolean tasksQueued = false;
    
    public boolean wakelockOn = false;

    public List<AutoTestTask2> tasks = new ArrayList<AutoTestTask2>();

    public boolean logEnabled = false;

    /**
     * Saves the encoded state.
     */
    public final void save()
    {
        String data = this.encode();
        PrefsStore.setAutotestCfg(data);
    }

    /**
     * Loads the stored state.
     * 
     * @return true, if at least one task was loaded
     */
    public final boolean load()
    {
        String value = PrefsStore.getAutotestCfg();

        // A missing or empty stored value returns false without touching any field.
        return value != null && value.length() > 0 ? parse(value) : false;
    }

    /**
     * Parses the encoded state string.
     * 
     * @param value
     *            the Base64 encoded JSON string
     * 
     * @return true, if at least one task was read
     */
    private boolean parse(String value)
    {
        try
        {
            // The default charset is used here, as it is by getBytes in encode.
            value = new String(Base64.decode(value, Base64.NO_WRAP));
            JSONObject data = new JSONObject(value);

            // encode writes the flags as the strings "1" and "0"; optInt converts such strings,
            // and any other value or a missing key reads as false.
            int tasksQueued = data.optInt("KEY_TASKS_QUEUED", 0);
            int wakelockOn = data.optInt("KEY_TASKS_WAKELOCK_ON", 0);
            int logEnabled = data.optInt("KEY_LOG_ENABLED", 0);

            this.tasksQueued = tasksQueued == 1;
            this.wakelockOn = wakelockOn == 1;
            this.logEnabled = logEnabled == 1;
            
            JSONArray tasks;
            JSONObject task;
            
            // Tasks are appended to the current list, not replacing it, so loading twice into the
            // same object holds each task twice.
            if (data.has("KEY_TASKS"))
            {
                tasks = data.getJSONArray("KEY_TASKS");
                
                if (tasks != null && tasks.length() > 0)
                {
                    for (int idx = 0; idx < tasks.length(); idx++)
                    {
                        task = tasks.getJSONObject(idx);
                    
                        AutoTestTask2 taskStore = new AutoTestTask2(task);
                    
                        if (this.tasks == null)
                        {
                            this.tasks = new ArrayList<AutoTestTask2>();
                        }
                        
                        this.tasks.add(taskStore);
                    }
                    
                    // True only when the array had at least one entry; flags read without any
                    // tasks still give false.
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // A decode or JSON error gives false, but flags already set and tasks already added
            // stay.
            Monitor.logException(e);
        }

        return false;
    }

    /**
     * Creates the encoded state string.
     * 
     * @return the string
     */
    private String encode()
    {
        // Stays empty if encoding throws, so save then stores an empty value, which load treats as
        // nothing stored.
        String result = "";
        
        try
        {
            JSONObject data = new JSONObject();
            data.put("KEY_TASKS_QUEUED", tasksQueued ? "1" : "0");
            data.put("KEY_TASKS_WAKELOCK_ON", wakelockOn ? "1" : "0");
            data.put("KEY_LOG_ENABLED", logEnabled ? "1" : "0");
            // An empty list writes no KEY_TASKS key, which parse reads as having no tasks.
            if (tasks != null && tasks.isEmpty() == false)
            {
                JSONArray tasks  = new JSONArray();

                for (AutoTestTask2 task : this.tasks)
                {
                    tasks.put(task.toJson());
                }

                data.put("KEY_TASKS", tasks);
            }
            result = Base64.encodeToString(data.toString().getBytes(), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Monitor.logException(e);
        }

        return result;
    }
    
    /**
     * Appears only in describe's text, not in the encoded state.
     */
    private final int version = 4;
    
    /**
     * Queued, no wake lock, log off and one task give v{4}qe{1}wl{0}log{0}t0{...}, with the task's
     * own text inside t0's braces.
     */
    final String describe()
    {
        StringBuilder descr = new StringBuilder();
        
        descr.append("v{");
        descr.append(this.version);
        descr.append("}");
        descr.append("qe{");
        descr.append(tasksQueued ? "1" : "0");
        descr.append("}");
        descr.append("wl{");
        descr.append(wakelockOn ? "1" : "0");
        descr.append("}");
        descr.append("log{");
        descr.append(logEnabled ? "1" : "0");
        descr.append("}");
        if (tasks != null && tasks.isEmpty() == false)
        {
            for (int idx = 0; idx < tasks.size(); idx++)
            {
                descr.append("t");
                descr.append(idx);
                descr.append("{");
                tasks.get(idx).appendTo(descr);
                descr.append("}");
            }
        }
        
        return descr.toString();
    }
}

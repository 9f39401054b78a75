/*
 * Callback that receives a task's outcome, either as a JSONObject or as an Integer code.
 */
package org.linphone.navigation;

import org.json.JSONObject;

public interface onTaskCompleted{
    void completed(JSONObject output);
    void completed(Integer code);
}

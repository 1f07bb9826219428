// Stand-in for the outside task engine: a task the engine runs with the data it was handed.
package com.adventnet.taskengine;

import org.json.JSONObject;

public interface Task {
	void executeTask(JSONObject data) throws Exception;
}

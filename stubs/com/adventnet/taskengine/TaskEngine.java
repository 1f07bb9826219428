// Stand-in for the outside task engine: runs a task class on a background thread after its delay.
package com.adventnet.taskengine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskEngine {
	private static final Logger LOGGER = Logger.getLogger(TaskEngine.class.getName());
	private static final TaskEngine INSTANCE = new TaskEngine();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "task-engine");
		t.setDaemon(true);
		return t;
	});

	public static TaskEngine getInstance() {
		return INSTANCE;
	}

	/** Runs the Task class once, delay milliseconds from now; schedule, input and retries are not used here. */
	public void executeAsynchronously(String className, long delay, Object schedule, Object taskInput, int retries, JSONObject data, String taskName) {
		executor.schedule(() -> {
			try {
				((Task) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(data);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Task " + taskName + " failed", e);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}
}

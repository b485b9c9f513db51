package com.async.concurrent;

/**
 * Stand-in for the outside task runner under the name CategoryBookListActivity calls:
 * com.lib.concurrent.TaskExecutor.
 */
public class TaskExecutor extends com.lib.concurrent.TaskExecutor {
}

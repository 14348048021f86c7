package jeus.util.concurrent50.concurrent;

/**
 * Runs tasks on threads of its own.
 */
public interface Executor {
	void execute(Runnable task);
}

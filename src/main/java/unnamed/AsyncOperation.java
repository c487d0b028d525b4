/*
 * Runs an OBEX server handler's put or get callback on a new thread and keeps the integer it
 * returns so the caller can poll for it. startPut or startGet stores the handler, operation and
 * mode, resets the result to -1 and starts a thread whose run calls onPut or onGet according to
 * the mode.
 */
package unnamed;

import javax.obex.ServerRequestHandler;

public final class AsyncOperation implements Runnable {
	private static final int OP_PUT		= 1;
	private static final int OP_GET		= 2;

	/**
	 * Stays -1 until the handler callback returns. It is volatile so a polling thread sees the
	 * value the worker thread writes.
	 */
	private volatile int result;
	private ServerRequestHandler handler;
	private ObexOperation operation;
	private int mode;

	public AsyncOperation() {
		result = -1;
		handler = null;
		operation = null;
		mode = 0;
	}

	public void startPut(ServerRequestHandler handler, ObexOperation operation) {
		this.handler = handler;
		this.operation = operation;
		mode = OP_PUT;
		resetResult();
		new Thread(this).start();
	}

	public void startGet(ServerRequestHandler handler, ObexOperation operation) {
		this.handler = handler;
		this.operation = operation;
		mode = OP_GET;
		resetResult();
		new Thread(this).start();
	}

	public int getResult() {
		return result;
	}

	private void resetResult() {
		result = -1;
	}

	public void run() {
		switch (mode) {
			case OP_PUT:
				result = handler.onPut(operation);
				break;
			case OP_GET:
				Thread.yield();
				result = handler.onGet(operation);
				break;
		}
	}
}

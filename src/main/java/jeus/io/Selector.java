package jeus.io;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;

import jeus.io.impl.StreamHandlerImpl;

/**
 * Reads every registered stream handler's socket without blocking, through one java.nio selector
 * served by a daemon thread of its own.
 */
public class Selector implements Runnable {

	private final java.nio.channels.Selector selector;
	/**
	 * Handlers added since the last select; the selector thread registers them itself.
	 */
	private final ArrayList pending = new ArrayList();

	public Selector(String name) throws IOException {
		selector = java.nio.channels.Selector.open();
		Thread thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void addSelectItem(StreamHandlerImpl handler) {
		synchronized (pending) {
			pending.add(handler);
		}
		selector.wakeup();
	}

	public void removeSelectItem(StreamHandlerImpl handler) {
		synchronized (pending) {
			pending.remove(handler);
		}
		SelectionKey key = handler.getChannel().keyFor(selector);
		if (key != null) {
			key.cancel();
		}
	}

	public void run() {
		while (true) {
			try {
				selector.select();
				synchronized (pending) {
					for (Iterator i = pending.iterator(); i.hasNext();) {
						StreamHandlerImpl handler = (StreamHandlerImpl) i.next();
						try {
							handler.getChannel().register(selector, SelectionKey.OP_READ, handler);
						} catch (ClosedChannelException e) {
							// closed before it could be served: nothing to read
						}
					}
					pending.clear();
				}
				for (Iterator i = selector.selectedKeys().iterator(); i.hasNext();) {
					SelectionKey key = (SelectionKey) i.next();
					i.remove();
					try {
						if (key.isReadable()) {
							((StreamHandlerImpl) key.attachment()).read();
						}
					} catch (CancelledKeyException e) {
						// removed or closed by another thread since the select
					}
				}
			} catch (IOException e) {
				// select failed; the next round tries again
			}
		}
	}
}

package jeus.io.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jeus.io.handler.StreamContentReceiver;

/**
 * Moves serialized objects over one socket. Each object goes as its length in four bytes followed
 * by its serialized form. Reading is driven by a Selector; each complete object goes to the
 * receiver.
 */
public class StreamHandlerImpl {

	private SocketChannel channel;
	private final StreamContentReceiver receiver;
	private final ClassLoader classLoader;
	private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
	private final int[] writeLock = new int[0];
	private java.nio.channels.Selector writeSelector;
	private boolean failed;

	/**
	 * @param classLoader loads the classes of the objects read, or null for the default
	 */
	public StreamHandlerImpl(StreamContentReceiver receiver, ClassLoader classLoader) {
		this.receiver = receiver;
		this.classLoader = classLoader;
	}

	/**
	 * Takes the socket's channel and makes it non-blocking, ready for a Selector.
	 */
	public void setSocket(Socket socket) throws IOException {
		if (socket.getChannel() == null) {
			throw new IOException("The socket has no channel: " + socket);
		}
		channel = socket.getChannel();
		channel.configureBlocking(false);
	}

	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * Serializes the object and writes it whole. Writes from several threads go one at a time.
	 */
	public void write(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[4]);
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
		buffer.putInt(0, buffer.capacity() - 4);
		synchronized (writeLock) {
			while (buffer.hasRemaining()) {
				if (channel.write(buffer) == 0) {
					// the socket's send buffer is full: wait until it can take more
					if (writeSelector == null) {
						writeSelector = java.nio.channels.Selector.open();
						channel.register(writeSelector, SelectionKey.OP_WRITE);
					}
					writeSelector.select();
					writeSelector.selectedKeys().clear();
				}
			}
		}
		receiver.writeDone();
	}

	/**
	 * Called by the Selector when the socket has data: reads what is there and hands on every
	 * complete object.
	 */
	public void read() {
		try {
			if (channel.read(readBuffer) < 0) {
				throw new EOFException("The connection was closed by the peer.");
			}
			readBuffer.flip();
			int frameSize;
			while ((frameSize = headFrameSize()) >= 0 && readBuffer.remaining() >= frameSize) {
				byte[] data = new byte[readBuffer.getInt()];
				readBuffer.get(data);
				receiver.receiveContent(deserialize(data), this, null);
			}
			if (frameSize > readBuffer.capacity()) {
				// the next object is larger than the buffer
				ByteBuffer larger = ByteBuffer.allocate(frameSize);
				larger.put(readBuffer);
				readBuffer = larger;
			} else {
				readBuffer.compact();
			}
		} catch (Exception e) {
			synchronized (this) {
				// a socket closed on this side is no failure of the peer, and a failure is told once
				if (failed || !channel.isOpen()) {
					return;
				}
				failed = true;
			}
			close(null);
			receiver.receiveException(e, this);
		}
	}

	/**
	 * The size, length included, of the object at the head of the read buffer, or -1 while its
	 * length has not arrived whole.
	 */
	private int headFrameSize() {
		return readBuffer.remaining() < 4 ? -1 : 4 + readBuffer.getInt(readBuffer.position());
	}

	private Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (classLoader != null) {
					try {
						return Class.forName(desc.getName(), false, classLoader);
					} catch (ClassNotFoundException e) {
						// not known to that loader: resolved as usual below
					}
				}
				return super.resolveClass(desc);
			}
		};
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Closes the socket; nothing more is read or written.
	 * @param reason not used
	 */
	public void close(Object reason) {
		try {
			channel.close();
			if (writeSelector != null) {
				writeSelector.close();
			}
		} catch (IOException e) {
		}
	}
}

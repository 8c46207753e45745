/*
 * Runs a single-threaded non-blocking relay: each chunk read from a registered source channel is
 * written to the target channel attached to its key. Public methods, callable from any thread,
 * only queue a SelectorTask under the object lock and wake the selector; the proxy thread drains
 * that queue before each select, so registration, cancellation and shutdown all happen on the loop
 * thread. Accepted sockets become new pipes through the factory attached to the listening key.
 * start must come before addPipe and addAcceptor, and the loop resets the selector to null on exit
 * so start can run again.
 */
package com.orange.proxy;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A class that implements a TCP proxy server, based on non-blocking Java I/O.
 */
public final class ProxyServer {

	private static final String LOG_TAG = "acme.proxy";
	/**
	 * Tasks queued by caller threads, guarded by this object's lock and run in FIFO order by the
	 * loop thread.
	 */
	private final LinkedList pending = new LinkedList();
	/**
	 * One shared read buffer used only by the loop thread; its capacity caps how many bytes one
	 * readiness event moves.
	 */
	private final ByteBuffer buffer;
	/**
	 * Non-null from start until the loop exits; null means stopped, and the public methods test it
	 * to refuse or ignore calls.
	 */
	private Selector selector;

	public ProxyServer(int bufferCapacity) {
		buffer = ByteBuffer.allocate(bufferCapacity);
	}

	/**
	 * Opens a non-blocking UDP channel bound to the address; if setup fails the channel is closed
	 * before the exception is rethrown.
	 */
	public static DatagramChannel openDatagram(InetSocketAddress address) throws IOException {
		DatagramChannel channel = DatagramChannel.open();
		try {
			channel.configureBlocking(false);
			DatagramSocket socket = channel.socket();
			socket.bind(address);
		} catch (IOException e) {
			closeQuietly(channel);
			throw e;
		}
		return channel;
	}

	/* Closes a channel, not reporting any exception */
	private static void closeQuietly(Channel channel) {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to close: " + e);
		}
	}

	public final synchronized void start() throws IOException {
		// A second start is refused while the loop still owns a selector; the field returns to
		// null only when the loop exits.
		if (selector != null) {
			throw new IOException("Proxy not stopped");
		}
		selector = Selector.open();
		new ProxyThread(this, LOG_TAG).start();
	}

	public final synchronized void cancelKey(SelectableChannel source) {
		// Ignored when stopped; otherwise the key is cancelled later on the loop thread, not
		// during this call.
		if (selector != null) {
			pending.add(new CancelTask(source));
			selector.wakeup();
		}
	}

	public final synchronized void addPipe(SelectableChannel source, WritableByteChannel target) throws IOException {
		if (selector == null) {
			throw new IOException("Proxy not started");
		}
		((ReadableByteChannel) source).isOpen();
		pending.add(new RegisterTask(source, target));
		// Wakeup makes a blocked select return so the queued registration runs promptly.
		selector.wakeup();
	}

	/* A convenience method to register server sockets */
	public final synchronized void addAcceptor(ServerSocketChannel channel, ChannelFactory factory) throws IOException {
		if (selector == null) {
			throw new IOException("Proxy not started");
		}
		pending.add(new AcceptTask(channel, factory));
		selector.wakeup();
	}

	public final synchronized void stop() {
		// Shutdown is asynchronous: this returns before channels close, and the selector field
		// stays set until the loop finishes.
		if (selector != null) {
			pending.add(new CloseAllTask());
			selector.wakeup();
		}
	}

	final void runLoop() {
		try {
			while (true) {
				synchronized (this) {
					// Tasks run under the lock so callers cannot append mid-drain; a task
					// exception escapes to the outer handler and ends the loop.
					while (!pending.isEmpty()) {
						((SelectorTask) pending.removeFirst()).execute(selector);
					}
				}
				// Blocks until a key is ready or wakeup is called; after CloseAllTask this throws
				// ClosedSelectorException.
				selector.select();
				for (Iterator it = selector.selectedKeys().iterator(); it.hasNext();) {
					SelectionKey key = (SelectionKey) it.next();
					// Selected keys must be removed by hand, otherwise the same key is reported
					// again on the next pass.
					it.remove();
					// Keys cancelled or closed since selection are skipped.
					if (!key.isValid()) {
						continue;
					}
					if (key.isAcceptable()) {
						ServerSocketChannel server = (ServerSocketChannel) key.channel();
						ChannelFactory factory = (ChannelFactory) key.attachment();
						SocketChannel socket = null;
						try {
							socket = server.accept();
							socket.configureBlocking(false);
							// Re-entering addPipe from the loop thread only queues a RegisterTask,
							// which the next pass runs; any failure here closes just the accepted
							// socket.
							addPipe(socket, factory.createChannel(socket));
						} catch (Exception e) {
							Log.w(LOG_TAG, "Accept fails: " + e);
							closeQuietly(socket);
						}
					} else if (key.isReadable()) {
						ByteBuffer readBuffer = buffer;
						ReadableByteChannel source = (ReadableByteChannel) key.channel();
						WritableByteChannel target = (WritableByteChannel) key.attachment();
						try {
							// The buffer is shared by all keys, so it is reset before each read.
							readBuffer.clear();
							int bytes = source.read(readBuffer);
							// A negative count is end of stream: both ends are closed and the pipe
							// ends.
							if (bytes < 0) { /* Socket closed by remote peer */
								closeQuietly(source);
								closeQuietly(target);
								continue;
							}
							readBuffer.flip();
							// A non-blocking write may take fewer bytes than were read; the rest
							// is logged as lost, not retried.
							if (target.write(readBuffer) != bytes) {
								Log.w(LOG_TAG, "Data lost");
							}
						} catch (IOException e) {
							Log.w(LOG_TAG, "Read fails: " + e);
							closeQuietly(source);
							closeQuietly(target);
						} catch (RuntimeException e) {
							Log.w(LOG_TAG, "Read fails: " + e);
							closeQuietly(source);
							closeQuietly(target);
						}
					}
				}
			}
		} catch (ClosedSelectorException e) {
		} catch (Throwable e) {
			// Any other failure ends the loop too; the cleanup below runs either way.
			Log.w(LOG_TAG, "Proxy failure: " + e);
		} finally {
			synchronized (this) {
				pending.clear();
				// Skipped when CloseAllTask already closed the selector; otherwise channels and
				// channel attachments are closed here.
				if (selector != null && selector.isOpen()) {
					Object[] keys = selector.keys().toArray();
					for (int i = 0; i < keys.length; i++) {
						SelectionKey key = (SelectionKey) keys[i];
						closeQuietly(key.channel());
						if (key.attachment() instanceof Channel) {
							closeQuietly((Channel) key.attachment());
						}
					}
					try {
						selector.close();
					} catch (IOException e) {
						Log.w(LOG_TAG, "Unable to close: " + e);
					}
				}
				// Clearing the field lets start open a fresh selector and thread.
				selector = null;
			}
		}
	}
}

/*
 * Work item queued by ProxyServer and run on the loop thread.
 */
package com.orange.proxy;

import java.io.IOException;
import java.nio.channels.Selector;

abstract class SelectorTask {

	abstract void execute(Selector selector) throws IOException;

}

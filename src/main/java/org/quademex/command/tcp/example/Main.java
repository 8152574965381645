package org.quademex.command.tcp.example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**Starts every server of the example context; Ctrl-C stops them.
 */
public class Main {

	public static void main(String[] args) {
		// No reference is kept; the shutdown hook closes the context, and its servers, when the
		// JVM exits.
		new ClassPathXmlApplicationContext("org/quademex/command/tcp/example/context.xml").registerShutdownHook();
	}
}

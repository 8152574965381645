package org.quademex.command.tcp.example;

/**The example service as Hessian exposes it.
 */
public interface Echo {

	String echo(String text);
}

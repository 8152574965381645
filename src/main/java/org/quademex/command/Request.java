package org.quademex.command;

/**A command's request: each command's request class extends it.
 */
public class Request {
}

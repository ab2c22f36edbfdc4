/*
 * Abstract OutputStream subtype that adds no members of its own.
 */
package com.galtenor.lebian.main.io;

import java.io.OutputStream;

public abstract class ByteSink extends OutputStream {
}

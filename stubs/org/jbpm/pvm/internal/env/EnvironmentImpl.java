/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.env.EnvironmentImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.env;

/**
 * An open environment of the engine. While it is open it is the current environment of the thread
 * that opened it; closing it makes the one it was opened in current again.
 */
public class EnvironmentImpl {

    private static final ThreadLocal<EnvironmentImpl> CURRENT = new ThreadLocal<EnvironmentImpl>();

    private final EnvironmentImpl previous;
    private boolean closed;

    public EnvironmentImpl() {
        this.previous = CURRENT.get();
        CURRENT.set(this);
    }

    /** closes the environment (closing it twice does nothing) */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (CURRENT.get() == this) {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}

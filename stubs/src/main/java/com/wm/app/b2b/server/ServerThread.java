/* Stand-in for the host integration server's API: a server worker thread that carries its invoke state. */
package com.wm.app.b2b.server;

public class ServerThread extends Thread {
    private volatile InvokeState invokeState;

    public ServerThread(Runnable target) { super(target); }
    public ServerThread(Runnable target, String name) { super(target, name); }

    public InvokeState getInvokeState() { return invokeState; }
    public void setInvokeState(InvokeState state) { this.invokeState = state; }
}

/* Stand-in for the host integration server's API: a service's input and output records. */
package com.wm.lang.ns;

public class NSSignature implements Cloneable, java.io.Serializable {
    private NSRecord input;
    private NSRecord output;

    public NSSignature(NSRecord input, NSRecord output) { this.input = input; this.output = output; }

    public NSRecord getInput() { return input; }
    public NSRecord getOutput() { return output; }
    public void setInput(NSRecord input) { this.input = input; }
    public void setOutput(NSRecord output) { this.output = output; }
}

/* Stand-in for the host integration server's API: a service's input and output records. */
package com.wm.lang.ns;

public class NSSignature implements Cloneable, java.io.Serializable, com.wm.util.coder.IDataCodable {
    private NSRecord input;
    private NSRecord output;

    public NSSignature(NSRecord input, NSRecord output) { this.input = input; this.output = output; }

    public NSRecord getInput() { return input; }
    public NSRecord getOutput() { return output; }
    public void setInput(NSRecord input) { this.input = input; }
    public void setOutput(NSRecord output) { this.output = output; }

    /** Stored (node.ndf) as the record of its sig_in and sig_out data, the form NSService.setValues reads back. */
    public com.wm.data.IData getIData() {
        return com.wm.data.IDataFactory.create(new Object[][] { { "sig_in", input == null ? null : input.getAsData() }, { "sig_out", output == null ? null : output.getAsData() } });
    }

    public void setIData(com.wm.data.IData d) {
        Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        input = NSRecord.createRecord(ns, (com.wm.data.IData) com.wm.data.ValuesEmulator.get(d, "sig_in"));
        output = NSRecord.createRecord(ns, (com.wm.data.IData) com.wm.data.ValuesEmulator.get(d, "sig_out"));
    }
}

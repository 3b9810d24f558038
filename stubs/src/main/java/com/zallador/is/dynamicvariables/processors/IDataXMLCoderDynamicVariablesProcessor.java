/* Stand-in for the host integration server's API: base of the processors whose assets are IData XML files. */
package com.zallador.is.dynamicvariables.processors;

import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.is.dynamicvariables.DynamicVariablesException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IDataXMLCoderDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

	public IDataXMLCoderDynamicVariablesProcessor() { }

	protected IData readIData(File file) throws DynamicVariablesException {
		try (InputStream in = new FileInputStream(file)) {
			return new IDataXMLCoder().decode(in);
		} catch (Exception e) {
			throw new DynamicVariablesException("Cannot read " + file, e);
		}
	}

	protected void writeIData(File file, IData data) throws DynamicVariablesException {
		try (OutputStream out = new FileOutputStream(file)) {
			new IDataXMLCoder().encode(out, data);
		} catch (Exception e) {
			throw new DynamicVariablesException("Cannot write " + file, e);
		}
	}
}

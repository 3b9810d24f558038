/* Stand-in for the host integration server's API: the dynamic-variables framework's driver, which finds the processors
   that packages register (META-INF/services), generates a variables template and applies variables by type. */
package com.zallador.is.dynamicvariables;

import com.zallador.is.dynamicvariables.processors.AbstractDynamicVariablesProcessor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeSet;

/** Variable keys are "<type>.<key inside the type>", dots inside a segment doubled (see DynamicVariablesHelper). */
public class DynamicVariablesManager {

	/** The registered processors, in registration order. */
	public static List<AbstractDynamicVariablesProcessor> getProcessors() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		List<AbstractDynamicVariablesProcessor> out = new ArrayList<AbstractDynamicVariablesProcessor>();
		for (AbstractDynamicVariablesProcessor p : ServiceLoader.load(AbstractDynamicVariablesProcessor.class,
				cl != null ? cl : DynamicVariablesManager.class.getClassLoader())) out.add(p);
		return out;
	}

	/**
	 * Every processor's current values; the processors give full variable keys (their type as the first segment), a
	 * processor without a template gives none.
	 */
	public static Properties generateTemplate() {
		Properties out = new Properties();
		for (AbstractDynamicVariablesProcessor p : getProcessors()) {
			Properties t = p.getTemplateProperties();
			if (t != null) out.putAll(t);
		}
		return out;
	}

	/**
	 * Hands each type's variables (type segment removed) to the processor of that type; a type without a processor is
	 * logged and left alone.
	 */
	public static void apply(Properties variables) throws DynamicVariablesException {
		List<AbstractDynamicVariablesProcessor> processors = getProcessors();
		for (Map.Entry<String, Properties> e : DynamicVariablesHelper.groupProperties(variables).entrySet()) {
			AbstractDynamicVariablesProcessor processor = null;
			for (AbstractDynamicVariablesProcessor p : processors) if (p.getType().equals(e.getKey())) processor = p;
			if (processor == null) DynamicVariablesLogger.log(9999, 2, new Object[] {"No processor for variables of type " + e.getKey()});
			else processor.process(e.getValue());
		}
	}

	/** The host service wm.server.dynamicvariables:generateTemplate: template, a record of every variable and its value now. */
	public static IData generateTemplate(IData pipe) {
		Properties template = generateTemplate();
		IData out = IDataFactory.create();
		for (String key : new TreeSet<String>(template.stringPropertyNames())) ValuesEmulator.put(out, key, template.getProperty(key));
		ValuesEmulator.put(pipe, "template", out);
		return pipe;
	}

	/** The host service wm.server.dynamicvariables:apply: variables, a record of variable -> value, applied (see apply). */
	public static IData apply(IData pipe) throws ServiceException {
		IData variables = (IData) ValuesEmulator.get(pipe, "variables");
		if (variables == null) throw new ServiceException("variables is required");
		Properties p = new Properties();
		for (String key : ValuesEmulator.getKeys(variables)) p.setProperty(key, ValuesEmulator.getString(variables, key));
		try {
			apply(p);
		} catch (DynamicVariablesException e) {
			throw new ServiceException(e.getMessage());
		}
		return pipe;
	}
}

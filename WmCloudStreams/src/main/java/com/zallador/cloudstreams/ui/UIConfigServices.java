package com.zallador.cloudstreams.ui;

import com.zallador.pg.ui.FilePropertiesManager;
import com.zallador.pg.util.ConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Properties;

/**
 * The service cloudstreams.UIConfig:saveConfigProps of the general settings page (the large data settings deployer
 * calls it): the pipeline's string entries, form-tag naming the page, are saved through the filePropertiesManager
 * bean, whose observers check them; only keys the settings file already has are written. Out: messages, count.
 */
public class UIConfigServices {

	private UIConfigServices() {
	}

	public static void saveConfigProps(IData pipeline) {
		Properties props = new Properties();
		IDataCursor cursor = pipeline.getCursor();
		while (cursor.next()) {
			if (cursor.getValue() instanceof String) {
				props.setProperty(cursor.getKey(), (String) cursor.getValue());
			}
		}
		IData[] values = new IData[0];
		Object obj = ConfigUtil.getInstance().getBean("filePropertiesManager");
		if (obj instanceof FilePropertiesManager) {
			FilePropertiesManager fpm = (FilePropertiesManager) obj;
			fpm.saveProperties(props);
			String[] msgs = fpm.getMessages();
			values = new IData[msgs.length];
			for (int i = 0; i < msgs.length; i++) {
				values[i] = IDataFactory.create();
				values[i].getCursor().insertAfter("message", msgs[i]);
			}
		}
		cursor.last();
		IDataUtil.put(cursor, "messages", values);
		IDataUtil.put(cursor, "count", values.length);
		cursor.destroy();
	}
}

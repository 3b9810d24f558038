/*
 * Gets formatters from FormatterFactory by type constant and compares the query string each one
 * builds from an IData document. Each formatter is called both without arguments and with a
 * Properties of formatter arguments.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters;

import static org.junit.Assert.assertEquals;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.util.Properties;
import org.junit.Test;

/** The formatters of record-valued query parameters, by formatter type and its arguments. */
public class ParameterFormatterTest {

    /**
     * Pairs alternate key then value; an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Properties args(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    @Test
    public void paramFormatterFlattensRecordsAndArraysWithItsSeparatorsAndStartIndex() throws Exception {
        IData doc = IDataFactory.create(new Object[][] { { "filter", IDataFactory.create(new Object[][] {
                { "name", "x" }, { "tags", new String[] { "a", "b" } } }) } });
        CloudStreamsFormatter f = FormatterFactory.createFormatter(FormatterConstants.TYPE_PARAM_FORMATTER);
        assertEquals("filter.name=x&filter.tags.0=a&filter.tags.1=b", f.format(doc));
        // With startIndex 1 the array items count from 1, "_" joins the path of record and field,
        // and ";" joins the pairs: filter_tags_1=a.
        assertEquals("filter_name=x;filter_tags_1=a;filter_tags_2=b", f.format(doc, args("startIndex", "1", "format", "_", "separator", ";")));
    }

    @Test
    public void aFieldWithoutValueIsSkippedAndTheFieldsAfterItAreKept() throws Exception {
        IData doc = IDataFactory.create(new Object[][] { { "name", "x" }, { "email", null }, { "city", "y" } });
        CloudStreamsFormatter f = FormatterFactory.createFormatter(FormatterConstants.TYPE_PARAM_FORMATTER);
        // The null email contributes no pair and no stray separator, and city still follows.
        assertEquals("name=x&city=y", f.format(doc));
    }

    @Test
    public void openApiFormatterFollowsStyleAndExplode() throws Exception {
        IData ids = IDataFactory.create(new Object[][] { { "id", new String[] { "a", "b" } } });
        IData filter = IDataFactory.create(new Object[][] { { "filter", IDataFactory.create(new Object[][] { { "name", "x" } }) } });
        CloudStreamsFormatter f = FormatterFactory.createFormatter(FormatterConstants.TYPE_OAS_PARAM_FORMATTER);
        assertEquals("id=a&id=b", f.format(ids));
        // explode false joins the values of one array under a single name with commas, instead of
        // repeating id once per value.
        assertEquals("id=a,b", f.format(ids, args("explode", "false")));
        assertEquals("id=a|b", f.format(ids, args("style", "pipeDelimited")));
        // deepObject writes the nested field in brackets after the record name rather than the
        // dotted path of the param formatter.
        assertEquals("filter[name]=x", f.format(filter, args("style", "deepObject")));
    }

    @Test(expected = FormatterException.class)
    public void anUnknownFormatterTypeIsRefused() throws Exception {
        FormatterFactory.createFormatter("csvFormatter");
    }
}

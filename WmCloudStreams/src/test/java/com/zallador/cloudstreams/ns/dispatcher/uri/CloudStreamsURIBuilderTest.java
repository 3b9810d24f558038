/*
 * Builds request paths with CloudStreamsURIBuilder from CustomParameter definitions and an IData
 * of values, and checks the query part of ParameterStyleQueryString on its own. URI_CONTEXT
 * parameters fill {name} placeholders in the path. QUERYSTRING_PARAM parameters are appended as
 * query pairs. A required parameter without a value is refused when the builder is constructed.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import org.junit.Test;

/** The request path of a REST connector service: URI context and query string parameter styles. */
public class CloudStreamsURIBuilderTest {

    /**
     * Every parameter is of type "string" and active; the two trailing constructor arguments stay
     * null.
     */
    private static CustomParameter param(String name, String style, boolean required) {
        CustomParameter p = new CustomParameter(name, "string", style, null, null);
        p.setActive(true);
        p.setRequired(required);
        return p;
    }

    @Test
    public void uriContextValuesAreEncodedInThePathAndQueryValuesAppended() throws Exception {
        CustomParameter[] params = { param("id", "URI_CONTEXT", true), param("q", "QUERYSTRING_PARAM", false),
                param("limit", "QUERYSTRING_PARAM", false) };
        IData values = IDataFactory.create(new Object[][] { { "id", "a b" }, { "q", "x&y" }, { "limit", "" } });
        // Traced: "a b" fills {id} as a%20b, "x&y" becomes q=x%26y, and limit with an empty value
        // adds nothing.
        assertEquals("/users/a%20b/orders?q=x%26y", new CloudStreamsURIBuilder(params, values).generate("/users/{id}/orders"));
    }

    @Test
    public void aMissingOptionalContextValueDropsItsPathSegmentAndAQueryIsContinued() throws Exception {
        CustomParameter[] params = { param("id", "URI_CONTEXT", false), param("q", "QUERYSTRING_PARAM", false) };
        IData values = IDataFactory.create(new Object[][] { { "q", "1" } });
        // The optional id has no value, so its segment goes without leaving a double slash, and q
        // is joined with "&" because the template already has "?v=2".
        assertEquals("/users/orders?v=2&q=1", new CloudStreamsURIBuilder(params, values).generate("/users/{id}/orders?v=2"));
    }

    /**
     * A generate that loops over the repeated key fails after ten seconds instead of stalling the
     * run.
     */
    @Test(timeout = 10000)
    public void aRepeatedQueryParameterIsSentForEachValue() throws Exception {
        // IData keeps both "tag" entries under the same key, which is what gives two values.
        IData queryStrData = IDataFactory.create(new Object[][] { { "queryStrParamData",
                IDataFactory.create(new Object[][] { { "tag", "a" }, { "tag", "b" } }) } });
        assertEquals("/items?tag=a&tag=b", new ParameterStyleQueryString(queryStrData, "/items").generate());
    }

    @Test
    public void aMissingRequiredValueIsRefused() {
        try {
            // The refusal comes from the constructor, before generate is ever called.
            new CloudStreamsURIBuilder(new CustomParameter[] { param("id", "URI_CONTEXT", true) }, IDataFactory.create());
            fail("required parameter without a value");
        } catch (CloudStreamsConnectorException expected) {
        }
    }
}

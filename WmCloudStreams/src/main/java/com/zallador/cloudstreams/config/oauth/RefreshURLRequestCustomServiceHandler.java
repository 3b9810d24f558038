package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

/**
 * Validates custom refresh token request service against required specifications (lookup specs)
 * Invokes the service
 *
 */
public class RefreshURLRequestCustomServiceHandler {

	private  static final String LOOKUP_SPEC_OAUTH_REFRESH = "wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpec";
	private static final String LOOKUP_SPEC_OAUTH_REFRESH_EXT = "wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpecEx";
	private static final String LOOKUP_SPEC_OAUTH_JWT_REFRESH = "wm.cloudstreams.service.common.lookup.specs:oauthJWTRefreshServiceSpec";
	private static final String LOOKUP_SPEC_OAUTH_JWT_CLIENT_ASSERTION_REFRESH = "wm.cloudstreams.service.common.lookup.specs:oauthJWTClientAssertionRefreshServiceSpec";
	private static final String OAUTH_TOKEN_REFRESH_JWT_DEFAULT_ESB_SERVICE = "cloudstreams.oauth:jsonWebTokenFlow";
	private static final String OAUTH_TOKEN_REFRESH_JWT_CLIENT_ASSERTION_DEFAULT_ESB_SERVICE = "cloudstreams.oauth:jwtClientAssertionFlow";
	
	RefreshURLRequestCustomService customService;
	IData customServiceData;
	String spec = null;
	String specExt = null;
	String connectionAlias;

	/**
	 * Constructor with specifications set to defaults
	 * @param customService to be invoked
	 * @param customServiceInput input for the custom service
	 * @param connectionAlias connection alias
	 */
	public RefreshURLRequestCustomServiceHandler(RefreshURLRequestCustomService customService,IData customServiceInput, String connectionAlias) {
		this.customService = customService;
		this.customServiceData = customServiceInput;
		this.connectionAlias = connectionAlias;
		this.spec = LOOKUP_SPEC_OAUTH_REFRESH;
		this.specExt = LOOKUP_SPEC_OAUTH_REFRESH_EXT;
	}

	/**
	 * Constructor to initialize the custom service with  specifications
	 * @param customService to be invoked
	 * @param customServiceInput input for the custom service
	 * @param version OAuth version of that indicates which specification to use
	 * @param connectionAlias connection alias
	 */
	RefreshURLRequestCustomServiceHandler(RefreshURLRequestCustomService customService,IData customServiceInput, OauthVersion version, String connectionAlias) {
		this.customService = customService;
		this.customServiceData = customServiceInput;
		this.connectionAlias = connectionAlias;
		// JWT versions set only spec, leaving specExt null, so validate accepts that one spec
		// alone. Any other version, null included, accepts either default spec.
		if(version == OauthVersion.V20_JWT) {
			this.spec = LOOKUP_SPEC_OAUTH_JWT_REFRESH;
		}else if(version == OauthVersion.V20_JWT_CLIENT_ASSERTION) {
			this.spec = LOOKUP_SPEC_OAUTH_JWT_CLIENT_ASSERTION_REFRESH;
		}
		else {
			this.spec = LOOKUP_SPEC_OAUTH_REFRESH;
			this.specExt = LOOKUP_SPEC_OAUTH_REFRESH_EXT;
		}
	}
	
	/**
	 * Validates the service
	 * @return true if validate is complete
	 * @throws Exception any exception
	 */
	private boolean validate() throws Exception {
		// The name must resolve to a service node in the current namespace; otherwise validation
		// fails with message 0105.0077.
		NSNode node = Namespace.current().getNode(customService.getServiceName());
		if (node != null && node instanceof NSService) {
			// The two built-in JWT flows skip the spec check, so setSpec is not called for them.
			if(customService.getServiceName().equals(OAUTH_TOKEN_REFRESH_JWT_DEFAULT_ESB_SERVICE) || customService.getServiceName().equals(OAUTH_TOKEN_REFRESH_JWT_CLIENT_ASSERTION_DEFAULT_ESB_SERVICE))
				return true;
			NSService serviceNode = (NSService) node;
			NSName serviceSpec = serviceNode.getSpecification();
			String serviceSpecName = serviceSpec != null ? serviceSpec.getFullName() : null;
			// specExt is not set for the JWT versions
			if (serviceSpecName != null && (this.spec.equals(serviceSpecName) || serviceSpecName.equals(this.specExt))) {
				// Records which of the accepted specs the service actually implements.
				customService.setSpec(serviceSpecName);
				return true;
			} else {
				String exceptionMsg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
						.newMessage("0105.0078", new String[]{customService.getServiceName(), this.spec})
						.getMessage();
				ICloudStreamsLogger.sessionManagementLogger
						.error("0105.0078", new String[]{customService.getServiceName(), this.spec});
				throw new Exception(exceptionMsg);
			}
		} else {
			throw new Exception(ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0077", new String[]{customService.getServiceName()})
					.getMessage());
		}
    }
	
	/**
	 * Invokes the custom service.
	 * @throws Exception if the validation fails or/ and there is an exception caught during invocation
	 */
	protected void invoke() throws Exception {
		if(validate()){
			InvokeState prevState = InvokeState.getCurrentState();
			InvokeState invState = InvokeState.create();
			invState.setCheckAccess(false);
			InvokeState.setCurrentState(invState);
			ICloudStreamsLogger.sessionManagementLogger.info("0105.0054","Invoking \""+customService.getServiceName()+"\" service to refresh the token for the connection \""+connectionAlias+"\"");
			// The service output replaces the stored input, so getCustomServiceData returns the
			// input until an invoke succeeds.
			try {
				customServiceData = Service.doInvoke(NSName.create(customService.getServiceName()), customServiceData);
			} finally {
				InvokeState.setCurrentState(prevState);
			}
			}
	}

	public IData getCustomServiceData() {
		return this.customServiceData;
	}
	
}

/*
 * Describes an SMTP alert destination: whether request and response payloads are included, and the
 * list of recipient addresses. The constructor fixes the destination type as SMTP.
 */
package com.zallador.pg.pgmen.policy.config;

import java.util.ArrayList;
import java.util.List;

public class SmtpConfig extends DestinationConfig {
	
	private static final long serialVersionUID = 1L;
	protected PayloadType _includeRequest = null;
	protected PayloadType _includeResponse = null;
	/**
	 * Package-private and filled with an empty list by the constructor, so it is non-null unless
	 * setToEmailAddresses is passed null.
	 */
	List<String> _toEmailAddresses = null;
	
	public SmtpConfig() {
		super(DestinationConfigType.SMTP);
		_toEmailAddresses = new ArrayList<String>();
	}

	@Override
	public PayloadType getIncludeRequest() {
		return _includeRequest;
	}

	@Override
	public void setIncludeRequest(PayloadType includeRequest) {
		this._includeRequest = includeRequest;
	}

	@Override
	public PayloadType getIncludeResponse() {
		return _includeResponse;
	}

	@Override
	public void setIncludeResponse(PayloadType includeResponse) {
		this._includeResponse = includeResponse;
	}
	
	/**
	 * Stores the caller's list object as it is, so later changes the caller makes to that list
	 * show up here.
	 */
	public void setToEmailAddresses(List<String> emailAddresses){
		this._toEmailAddresses = emailAddresses;
	}

	public List<String> getToEmailAddresses(){
		return _toEmailAddresses;
	}
}

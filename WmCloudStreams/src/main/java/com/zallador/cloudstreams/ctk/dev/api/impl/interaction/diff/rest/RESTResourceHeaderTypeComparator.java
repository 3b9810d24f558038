/*
 * Checks whether two header definitions differ by comparing the fixed flag, required flag, name
 * and value in that order. Returns -1 at the first mismatch, and 0 when everything matches or both
 * headers are null.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.HeaderType;

import java.util.Comparator;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RESTResourceHeaderTypeComparator implements Comparator<HeaderType> {
	public RESTResourceHeaderTypeComparator() { }

	@Override
	public int compare(HeaderType newHeader, HeaderType oldHeader) {
		if(CommonRestResourceComparatorUtil.doBasicCompare(newHeader, oldHeader) != 0)
			return -1;

		if(newHeader != null && oldHeader != null) {
			// Each field is compared with reflectionEquals, so two nulls match and a single null
			// does not.
			if(!EqualsBuilder.reflectionEquals(newHeader.getIsFixed(), oldHeader.getIsFixed()))
				return -1;

			if(!EqualsBuilder.reflectionEquals(newHeader.getIsRequired(), oldHeader.getIsRequired()))
				return -1;

			if(!EqualsBuilder.reflectionEquals(newHeader.getName(), oldHeader.getName()))
				return -1;

			if(!EqualsBuilder.reflectionEquals(newHeader.getValue(), oldHeader.getValue()))
				return -1;
		}

		return 0;
	}

}

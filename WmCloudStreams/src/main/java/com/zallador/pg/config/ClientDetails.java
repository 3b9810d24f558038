package com.zallador.pg.config;

/**
 * Who a service call was made for: the calling service's name, its provider, the collection key
 * it belongs to and the tenant. Two details are equal when all four are.
 */
public class ClientDetails {

	private final String name;
	private final String provider;
	private final String collectionKey;
	private final int tenantID;

	public ClientDetails(String name, String provider, String collectionKey) {
		this(name, provider, collectionKey, 0);
	}

	public ClientDetails(String name, String provider, String collectionKey, int tenantID) {
		this.name = name;
		this.provider = provider;
		this.collectionKey = collectionKey;
		this.tenantID = tenantID;
	}

	public String getName() {
		return name;
	}

	public String getProvider() {
		return provider;
	}

	public String getCollectionKey() {
		return collectionKey;
	}

	public int getTenantID() {
		return tenantID;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ClientDetails)) {
			return false;
		}
		ClientDetails other = (ClientDetails) o;
		return tenantID == other.tenantID && java.util.Objects.equals(name, other.name)
				&& java.util.Objects.equals(provider, other.provider)
				&& java.util.Objects.equals(collectionKey, other.collectionKey);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(name, provider, collectionKey, tenantID);
	}

	@Override
	public String toString() {
		return "ClientDetails[name=" + name + ", provider=" + provider + ", collectionKey=" + collectionKey
				+ ", tenantID=" + tenantID + "]";
	}
}

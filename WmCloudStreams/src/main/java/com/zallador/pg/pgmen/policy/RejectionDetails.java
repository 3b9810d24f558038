package com.zallador.pg.pgmen.policy;

/**
 * Why a request was rejected: the failure (status) code and the policy, service and collection
 * key that rejected it.
 */
public class RejectionDetails {
    protected final String _failureCode;
    protected final String _policyName;
    protected final String _serviceName;
    protected final String _collectionKey;

    public RejectionDetails(String inFailureCode, String inPolicyName, String inServiceName, String inCollectionKey) {
        _failureCode = inFailureCode;
        _policyName = inPolicyName;
        _serviceName = inServiceName;
        _collectionKey = inCollectionKey;
    }

    public String getFailureCode() { return _failureCode; }
    public String getPolicyName() { return _policyName; }
    public String getServiceName() { return _serviceName; }
    public String getCollectionKey() { return _collectionKey; }
}

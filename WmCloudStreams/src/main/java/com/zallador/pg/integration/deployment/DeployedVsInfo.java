/*
 * Holds a serializable snapshot of a virtual service: its name, key, deployment state, VSD text
 * and WSDL jar bytes, plus the id of the member that last set them. Each constructor fills the
 * snapshot from one source. A deploy input starts in DEPLOYING. An undeploy input starts in
 * UNDEPLOYING, with no VSD or jar. A configured PGService starts in DEPLOYED, with its key read
 * from a service parameter and its jar bytes copied. Every constructor rejects null with
 * IllegalArgumentException and records the local member uid reported by CacheManager.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.config.PGService;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;

public class DeployedVsInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Static, so the logger is never part of the serialized form whatever the transient modifier
     * says.
     */
    protected static final transient PGLoggingResources LOG_RES =
            new PGLoggingResources(DeployedVsInfo.class, PGLoggingResources.LoggingFacility.INTEGRATION);

    /**
     * The constructors here set only DEPLOYING, UNDEPLOYING and DEPLOYED. setDeployState is
     * protected, so any other state comes from subclasses or code in the same package.
     */
    public static final String DEPLOY_STATE_DEPLOYED          = "DEPLOYED";
    public static final String DEPLOY_STATE_DEPLOYING         = "DEPLOYING";
    public static final String DEPLOY_STATE_DEPLOY_FAILED     = "DEPLOYFAILED";
    public static final String DEPLOY_STATE_REDEPLOYED        = "REDEPLOYED";
    public static final String DEPLOY_STATE_REDEPLOYING       = "REDEPLOYING";
    public static final String DEPLOY_STATE_REDEPLOY_FAILED   = "REDEPLOYFAILED";
    public static final String DEPLOY_STATE_UNDEPLOYED        = "UNDEPLOYED";
    public static final String DEPLOY_STATE_UNDEPLOYING       = "UNDEPLOYING";
    public static final String DEPLOY_STATE_UNDEPLOY_FAILED   = "UNDEPLOYFAILED";
 
    /* service name */
    private String  svcName;
    /* service key */
    private String  svcKey;
    /* deployment state */
    private String  deployState;
    /**
     * VSD content as text; null when built from an undeploy input or from a service without a VSD
     * element or alternate string.
     */
    private String  vsdString;
    /**
     * Local member uid from CacheManager at construction time, kept as the last member to update
     * this record.
     */
    private String lastUpdateMemberId;
    /**
     * The deploy-input constructor stores the array as given, while the PGService constructor
     * stores a copy.
     */
    private byte[]  wsdlJarBytes;
    
    public DeployedVsInfo(VirtualServiceDeployInput inSvc) {
        if (inSvc == null) {
            LocalizedMessage msg =
                    LOG_RES.newMessage("0030.0046");
            throw new IllegalArgumentException(msg.getMessage());
        }
        setServiceName(inSvc.getName());
        setServiceKey(inSvc.getKey());
        setDeployState(DEPLOY_STATE_DEPLOYING);
        setVsdString  (inSvc.getVsdString());
        setWsdlJarBytes(inSvc.getWsdlBytes());
        setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
    }
    
    public DeployedVsInfo (VirtualServiceUndeployInput inSvc) {
        if (inSvc == null) {
            LocalizedMessage msg =
                    LOG_RES.newMessage("0030.0046");
            throw new IllegalArgumentException(msg.getMessage());
        }
        setServiceName(inSvc.getName());
        setServiceKey(inSvc.getKey());
        setDeployState(DEPLOY_STATE_UNDEPLOYING);
        setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
    }
    
    public DeployedVsInfo(PGService inSvc) {
        this(inSvc, null);
    }
    
    /**
     * The key comes from the "cs_service_key" parameter and is null when that parameter is missing
     * or not a String. A non-empty inAlternateVsd replaces the VSD element's text.
     */
    public DeployedVsInfo(PGService inSvc, String inAlternateVsd) {
        if (inSvc == null) {
            LocalizedMessage msg =
                    LOG_RES.newMessage("0030.0046");
            throw new IllegalArgumentException(msg.getMessage());
        }
        setServiceName(inSvc.getName());
        this.svcKey      = extractServiceKey(inSvc);
        setDeployState(DEPLOY_STATE_DEPLOYED);
        if (CollectionUtils.neitherNullNorEmpty(inAlternateVsd)) {
            /* A supplied VSD string takes precedence over the service's own VSD element. */
            setVsdString(inAlternateVsd);
        } else {
            OMElement vsdElem = inSvc.getVSDElement();
            setVsdString(elem2String(vsdElem));
        }
        // Copying keeps later changes to the service's array out of this snapshot.
        setWsdlJarBytes(cloneBytes(inSvc.getWsdlJarBytes()));
        setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
    }

    private byte[] cloneBytes(byte[] inBytes) {
        byte[] returnBytes = null;
        if (inBytes != null) {
            returnBytes = new byte[inBytes.length];
            System.arraycopy(inBytes, 0, returnBytes, 0, inBytes.length);
        }
        return returnBytes;
    }

    private String extractServiceKey(PGService inSvc) {
        String returnKey = null;
        Object keyObject = inSvc.getParameter("cs_service_key");
        if (keyObject instanceof String) {
            returnKey = (String)keyObject;
        }
        return returnKey;
    }

    public String getServiceName() {
        return svcName;
    }
    protected void setServiceName(String inName) {
        this.svcName = inName;
    }

    public String getServiceKey() {
        return svcKey;
    }
    protected void setServiceKey(String inKey) {
        this.svcKey = inKey;
    }

    public String getDeployState() {
        return deployState;
    }
    protected void setDeployState(String inState) {
        this.deployState = inState;
    }
    
    public String getVsdString() {
        return vsdString;
    }
    protected void setVsdString(String inString) {
        this.vsdString = inString;
    }

    public String getLastUpdatingMemberId() {
        return lastUpdateMemberId;
    }
    protected void setLastUpdatingMemberId(String inString) {
        this.lastUpdateMemberId = inString;
    }
    
    /**
     * Returns the stored array itself, so callers can change its contents.
     */
    public byte[] getWsdlJarBytes() {
        return wsdlJarBytes;
    }
    protected void setWsdlJarBytes(byte[] inBytes) {
        this.wsdlJarBytes = inBytes;
    }

    /**
     * Uses OMElement.toString for the XML text; a null element gives null.
     */
    private String elem2String(OMElement inElem) {
        String returnStr = null;
        if (inElem != null) {
            returnStr = inElem.toString();
        }
        return returnStr;
    }
    
}

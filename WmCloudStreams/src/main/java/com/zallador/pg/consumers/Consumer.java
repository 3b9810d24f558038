package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.InetAddrUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A consumer application: its name and key, the identification tokens (host names, IP
 * addresses, user names, XPath tokens) and IP ranges it is recognised by, and the PEM
 * certificate it signs with. Kept as a "consumer" element of the consumers file.
 */
@XmlRootElement(name = "consumer")
@XmlAccessorType(XmlAccessType.FIELD)
public class Consumer {

	@XmlAttribute
	private String name;
	@XmlElement
	private String description;
	@XmlAttribute
	private String key;
	@XmlElement
	private XMLGregorianCalendar created;
	@XmlElement
	private XMLGregorianCalendar modified;
	@XmlAttribute
	private boolean deleted;
	@XmlElement(name = "token")
	private List<String> tokens = new ArrayList<String>();
	@XmlElement(name = "ipRange")
	private List<IpRange> ranges = new ArrayList<IpRange>();
	@XmlElement(name = "certificate")
	private String base64Cert;
	@XmlTransient
	private X509Certificate consumerCert;

	/** One range of IPv4 addresses, both ends included. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class IpRange {
		@XmlAttribute
		String from;
		@XmlAttribute
		String to;

		public IpRange() {
		}

		IpRange(String from, String to) {
			this.from = from;
			this.to = to;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		public boolean contains(String address) {
			long ip = InetAddrUtil.ipToLong(address);
			return ip >= InetAddrUtil.ipToLong(from) && ip <= InetAddrUtil.ipToLong(to);
		}
	}

	public Consumer() {
	}

	public Consumer(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public XMLGregorianCalendar getCreated() {
		return created;
	}

	public void setCreated(XMLGregorianCalendar created) {
		this.created = created;
	}

	public XMLGregorianCalendar getModified() {
		return modified;
	}

	public void setModified(XMLGregorianCalendar modified) {
		this.modified = modified;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<String> getTokens() {
		return tokens;
	}

	public void setTokens(List<String> tokens) {
		this.tokens = (tokens == null) ? new ArrayList<String>() : tokens;
	}

	public List<IpRange> getRanges() {
		return ranges;
	}

	/**
	 * Adds the IPv4 range from..to; an address that is not IPv4 or an end before the start is
	 * rejected with an IllegalArgumentException.
	 */
	public void addRange(String from, String to) {
		if (InetAddrUtil.ipToLong(from) > InetAddrUtil.ipToLong(to)) {
			throw new IllegalArgumentException(from + " - " + to);
		}
		ranges.add(new IpRange(from.trim(), to.trim()));
	}

	public boolean isInRange(String address) {
		for (IpRange r : ranges) {
			if (r.contains(address)) {
				return true;
			}
		}
		return false;
	}

	public String getBase64Cert() {
		return base64Cert;
	}

	public synchronized void setBase64Cert(String base64Cert) {
		this.base64Cert = base64Cert;
		this.consumerCert = null;
	}

	/**
	 * The certificate in PEM form parsed; null when there is none or it cannot be parsed.
	 */
	public synchronized X509Certificate getConsumerCert() {
		if (consumerCert == null && base64Cert != null && base64Cert.trim().length() > 0) {
			try {
				consumerCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(base64Cert.trim().getBytes(StandardCharsets.US_ASCII)));
			} catch (CertificateException e) {
				consumerCert = null;
			}
		}
		return consumerCert;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Consumer) && java.util.Objects.equals(name, ((Consumer) o).name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(name);
	}
}

/*
 * Builds Azure Storage shared access signature tokens from values read out of an IData pipeline
 * and writes the result back into that pipeline. generateAccountSASToken makes an account-level
 * token: it fills a SharedAccessAccountPolicy, assembles a connection string and signs through
 * CloudStorageAccount. generateServiceSASToken makes a service-level token: it switches on the
 * signedResource letter to build blob, container, queue, table, file or share signature values and
 * signs them with the account name and key. Both methods trim their inputs with sanitizeInput and
 * check timestamps with parseDateTimeOffset. On success they write "sasToken"; on any exception
 * they call generateErrorMessage, which writes "error" and sometimes "description" instead of
 * throwing, so callers must inspect the pipeline rather than catch.
 */
package com.zallador.cloudstreams.config;

import com.azure.core.credential.AzureNamedKeyCredential;
import com.azure.core.util.Context;
import com.azure.data.tables.implementation.TableSasGenerator;
import com.azure.data.tables.sas.TableSasIpRange;
import com.azure.data.tables.sas.TableSasPermission;
import com.azure.data.tables.sas.TableSasProtocol;
import com.azure.data.tables.sas.TableSasSignatureValues;
import com.azure.storage.blob.implementation.util.BlobSasImplUtil;
import com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.common.sas.SasIpRange;
import com.azure.storage.common.sas.SasProtocol;
import com.azure.storage.file.share.implementation.util.ShareSasImplUtil;
import com.azure.storage.file.share.sas.ShareFileSasPermission;
import com.azure.storage.file.share.sas.ShareSasPermission;
import com.azure.storage.file.share.sas.ShareServiceSasSignatureValues;
import com.azure.storage.queue.implementation.util.QueueSasImplUtil;
import com.azure.storage.queue.sas.QueueSasPermission;
import com.azure.storage.queue.sas.QueueServiceSasSignatureValues;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.SharedAccessAccountPolicy;
import com.microsoft.azure.storage.SharedAccessProtocols;
import com.microsoft.azure.storage.core.Base64;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * 
 * Helper class for functions to generate account and service sas tokens
 */
public class AzureSASTokenGenerationHelper {

	/**
	 * All methods are static and the class holds no state, so this constructor has nothing to set
	 * up.
	 */
	public AzureSASTokenGenerationHelper() {
	}

	/**
	 * This function will generate account Sas token string by taking account
	 * configuration
	 * 
	 * @param pipeline
	 */
	public static void generateAccountSASToken(IData pipeline) {
		// Every validation, parsing or signing failure below is caught at the end of this method
		// and turned into pipeline error keys, so the method never throws to its caller.
		try {
			// Each input is trimmed and a missing key becomes an empty string, so the later checks
			// need not handle null.
			String signedPermissions = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedPermission"));
			String signedStart = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedStart"));
			String signedExpiry = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedExpiry"));
			String signedResourceTypes = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedResourceTypes"));
			String signedServices = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedServices"));
			String signedProtocol = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedProtocol"));
			String accountName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.accountName"));
			String accountKey = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.accountKey"));
			// The account key is used as shared-key material and must be Base64 text; otherwise
			// message 0502.0539 is raised. Here this check runs before the empty-credential check
			// below.
			if(!Base64.validateIsBase64String(accountKey)) {
				throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0539").getMessage());
			}
			String endpointSuffix = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.endpointSuffix"));
			// An account name or key that is empty or only whitespace aborts with message
			// 0502.0537.
			if (StringUtil.isNullEmptyOrBlankString(accountName) || StringUtil.isNullEmptyOrBlankString(accountKey)) {
				throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0537").getMessage()); //$NON-NLS-1$
			}
			// Create SharedAccessAccountPolicy object and set its properties.
			SharedAccessAccountPolicy sharedAccessAccountPolicy = new SharedAccessAccountPolicy();
			sharedAccessAccountPolicy.setPermissionsFromString(signedPermissions);
			// The start time is optional and a blank value leaves it unset. A parse failure is
			// rewrapped with message 0502.0538, naming the value and the field, and the original
			// is kept as the cause so generateErrorMessage can put its text under "description".
			if (!StringUtil.isNullEmptyOrBlankString(signedStart)) {
				try {
					sharedAccessAccountPolicy.setSharedAccessStartTime(parseDateTimeOffset(signedStart));
				} catch (Exception e) {
					throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0538",
							new String[] { signedStart, "Signed Start" }).getMessage(), e);
				}

			}
			// The expiry follows the same rule as the start: it is set only when supplied, and a
			// bad value is rewrapped the same way.
			if (!StringUtil.isNullEmptyOrBlankString(signedExpiry)) {
				try {
					sharedAccessAccountPolicy.setSharedAccessExpiryTime(parseDateTimeOffset(signedExpiry));
				} catch (Exception e) {
					throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0538",
							new String[] { signedExpiry, "Signed Expiry" }).getMessage(), e);
				}
			}
			sharedAccessAccountPolicy.setResourceTypeFromString(signedResourceTypes);
			sharedAccessAccountPolicy.setServiceFromString(signedServices);
			
			// The protocol defaults to HTTPS only. It is widened only when signedProtocol equals
			// the string form of HTTPS_HTTP, ignoring case; an empty or unrecognised value keeps
			// HTTPS only.
			SharedAccessProtocols protocol = SharedAccessProtocols.HTTPS_ONLY;
			if(SharedAccessProtocols.HTTPS_HTTP.toString().equalsIgnoreCase(signedProtocol)) {
				protocol = SharedAccessProtocols.HTTPS_HTTP;
			}
			sharedAccessAccountPolicy.setProtocols(protocol);
			
			// Builds a connection string of Key=Value pairs joined by ';', for example
			// "DefaultEndpointsProtocol=https;AccountName=myacct;AccountKey=...". The HashMap
			// gives no fixed order, but the entries are distinct keys.
			Map<String, String> connectionStringFields = new HashMap<String, String>();
			
			connectionStringFields.put("DefaultEndpointsProtocol", "https");
			connectionStringFields.put("AccountName", accountName);
			connectionStringFields.put("AccountKey", accountKey);
			// EndpointSuffix is added only when it is non-empty; otherwise the key is left out of
			// the connection string.
			if (!StringUtil.isEmpty(endpointSuffix)) {
				connectionStringFields.put("EndpointSuffix", endpointSuffix);
			} 
			String storageConnectionString = connectionStringFields.entrySet().stream()
					.map(entry -> entry.getKey() + "=" + entry.getValue())
					.collect(Collectors.joining(";"));
			// Parses the assembled string into an account object and signs the policy with that
			// account's key.
			CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
			String sasToken = storageAccount.generateSharedAccessSignature(sharedAccessAccountPolicy);
			ValuesEmulator.put(pipeline, "sasToken", sasToken);
		} catch (Exception e) {
			generateErrorMessage(pipeline, e);
		}
	}
	
	/**
	 * Turns null into an empty string and trims everything else, so "  rwl " becomes "rwl".
	 */
	private static String sanitizeInput(String string) {
		if(string == null) {
			return "";
		}
		return string.trim();
	}

	/**
	 * This function will parse the date
	 * 
	 * @param dateTimeValue to be parsed date string
	 * @throws ParseException
	 */
	public static Date parseDateTimeOffset(final String dateTimeValue) throws ParseException {
		// Accepts only whole-second UTC times ending in a literal Z. OffsetDateTime.parse first
		// rejects any text that is not ISO-8601 by throwing DateTimeParseException. A value with a
		// numeric offset such as "+02:00", or with fractional seconds, passes that first step but
		// then fails this pattern with a ParseException. A blank input returns null and does not
		// throw.
		String dateTimePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		Date parsedDate = null;
		if (!StringUtil.isNullEmptyOrBlankString(
				dateTimeValue)) { 
			if (OffsetDateTime.parse(dateTimeValue) != null) {
				SimpleDateFormat formatter = new SimpleDateFormat(dateTimePattern);
				// The pattern treats Z as plain text and not as a zone, so the formatter has to be
				// pinned to UTC for the resulting Date to mean the instant that was written.
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				parsedDate = formatter.parse(dateTimeValue);
			}
		}
		return parsedDate;
	}

	/**
	 * This function will generate service Sas Token string by taking configuration
	 * 
	 * @param pipeline
	 */
	public static void generateServiceSASToken(IData pipeline) {
		try {

			// Records that a start time was both supplied and valid, so each resource branch sets
			// the start time only in that case.
			boolean isSignedStart = false;
			String accountName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.accountName"));
			String accountKey = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.accountKey"));
			// In this method the credentials are checked for presence before the Base64 check,
			// which is the reverse of the account-token method.
			if (StringUtil.isNullEmptyOrBlankString(accountName) || StringUtil.isNullEmptyOrBlankString(accountKey)) {
				throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0537").getMessage()); //$NON-NLS-1$
			}
			if(!Base64.validateIsBase64String(accountKey)) {
				throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0539").getMessage());
			}
			String signedPermissions = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedPermission"));
			String signedIdentifier = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedIdentifier"));
			String signedStart = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedStart"));
			String signedExpiry = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedExpiry"));
			// These parses only validate the input, and their results are discarded; each branch
			// parses the text again with OffsetDateTime.parse. A blank expiry is not rejected
			// here. Without an identifier, an empty expiry fails later inside
			// OffsetDateTime.parse, and the parser's own message reaches the outer catch.
			if (!StringUtil.isNullEmptyOrBlankString(signedStart)) {
				try {
					parseDateTimeOffset(signedStart);
					isSignedStart = true;
				} catch (Exception e) {
					throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0538",
							new String[] { signedStart, "Signed Start" }).getMessage(), e);
				}
			}
			if (!StringUtil.isNullEmptyOrBlankString(signedExpiry)) {
				try {
					parseDateTimeOffset(signedExpiry);
				} catch (Exception e) {
					throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0538",
							new String[] { signedExpiry, "Signed Expiry" }).getMessage(), e);
				}
			}
			String signedResource = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedResource"));
			String signedProtocol = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedProtocol"));
			// An empty protocol is replaced by the string form of HTTPS_ONLY so that the protocol
			// parsers in every branch receive a value.
			if (signedProtocol.isEmpty()) {
				signedProtocol = SasProtocol.HTTPS_ONLY.toString();
			}
			String signedIP = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.signedIP"));
			String blobName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.blobName"));
			String containerName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.containerName"));
			String queueName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.queueName"));
			String tableName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.tableName"));
			String startPk = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.startPk"));
			String startRk = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.startRk"));
			String endPk = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.endPk"));
			String endRk = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.endRk"));
			String shareName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.shareName"));
			String fileName = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.fileName"));
			// Unlike the other inputs, this value is not trimmed and may be null; only the blob
			// branch uses it.
			String signedEncryptionScope = ValuesEmulator.getString(pipeline,
					"azure.signedEncryptionScope");
			String responseContentDisposition = sanitizeInput(ValuesEmulator.getString(pipeline,
					"azure.responseContentDisposition"));
			String responseContentType = sanitizeInput(ValuesEmulator.getString(pipeline,
					"azure.responseContentType"));
			String responseContentEncoding = sanitizeInput(ValuesEmulator.getString(pipeline,
					"azure.responseContentEncoding"));
			String responseContentLanguage = sanitizeInput(ValuesEmulator.getString(pipeline,
					"azure.responseContentLanguage"));
			String cacheControl = sanitizeInput(
					ValuesEmulator.getString(pipeline, "azure.responseCacheControl"));
			// One shared-key credential signs the blob, container, queue, file and share tokens.
			// The table branch builds its own credential type from the same name and key.
			StorageSharedKeyCredential credential = new StorageSharedKeyCredential(accountName, accountKey);

			// When a stored access policy identifier is given, each branch uses the identifier
			// constructor, and the expiry, permissions and start from the pipeline are not placed
			// on the signature values. They are still validated above if they were supplied.
			boolean isSignedIdentifier = !StringUtil.isNullEmptyOrBlankString(signedIdentifier);

			String sasToken = "";
			// The resource letter chooses the service: b blob, c container, q queue, t table, f
			// file, s share. Any other value, including empty, falls to default and leaves the
			// token empty without raising an error.
			switch (signedResource) {
			case "b":
				BlobServiceSasSignatureValues blobSasValues = null;
				if (isSignedIdentifier) {
					blobSasValues = new BlobServiceSasSignatureValues(signedIdentifier);
				} else {
					// Without an identifier, the expiry and the permission letters are required
					// here. For example, "rw" is parsed by BlobSasPermission into read and write
					// permissions.
					blobSasValues = new BlobServiceSasSignatureValues(OffsetDateTime.parse(signedExpiry),
							BlobSasPermission.parse(signedPermissions));
					if (isSignedStart) {
						blobSasValues.setStartTime(OffsetDateTime.parse(signedStart));
					}
				}
				// The protocol is always set. The IP range and each response-header override are
				// set only when non-empty, so values left unset are not added.
				blobSasValues.setProtocol(SasProtocol.parse(signedProtocol));
				if (!StringUtil.isEmpty(signedIP)) {
					blobSasValues.setSasIpRange(SasIpRange.parse(signedIP));
				}
				if (!StringUtil.isEmpty(cacheControl)) {
					blobSasValues.setCacheControl(cacheControl);
				}
				if (!StringUtil.isEmpty(responseContentDisposition)) {
					blobSasValues.setContentDisposition(responseContentDisposition);
				}
				if (!StringUtil.isEmpty(responseContentLanguage)) {
					blobSasValues.setContentLanguage(responseContentLanguage);
				}
				if (!StringUtil.isEmpty(responseContentEncoding)) {
					blobSasValues.setContentEncoding(responseContentEncoding);
				}
				if (!StringUtil.isEmpty(responseContentType)) {
					blobSasValues.setContentType(responseContentType);
				}
				// A blob token is scoped to both containerName and blobName and carries the
				// optional encryption scope.
				sasToken = new BlobSasImplUtil(blobSasValues, containerName, blobName, null, null, signedEncryptionScope)
						.generateSas(credential, Context.NONE);
				ValuesEmulator.put(pipeline, "sasToken", sasToken);
				break;
			// The container branch matches the blob branch except that it uses
			// BlobContainerSasPermission and scopes the token to the container alone.
			case "c":
				BlobServiceSasSignatureValues blobContainerSasValues = null;
				if (isSignedIdentifier) {
					blobContainerSasValues = new BlobServiceSasSignatureValues(signedIdentifier);
				} else {
					blobContainerSasValues = new BlobServiceSasSignatureValues(OffsetDateTime.parse(signedExpiry),
							BlobContainerSasPermission.parse(signedPermissions));
					if (isSignedStart) {
						blobContainerSasValues.setStartTime(OffsetDateTime.parse(signedStart));
					}
				}
				blobContainerSasValues.setProtocol(SasProtocol.parse(signedProtocol));
				if (!StringUtil.isEmpty(signedIP)) {
					blobContainerSasValues.setSasIpRange(SasIpRange.parse(signedIP));
				}
				if (!StringUtil.isEmpty(cacheControl)) {
					blobContainerSasValues.setCacheControl(cacheControl);
				}
				if (!StringUtil.isEmpty(responseContentDisposition)) {
					blobContainerSasValues.setContentDisposition(responseContentDisposition);
				}
				if (!StringUtil.isEmpty(responseContentLanguage)) {
					blobContainerSasValues.setContentLanguage(responseContentLanguage);
				}
				if (!StringUtil.isEmpty(responseContentEncoding)) {
					blobContainerSasValues.setContentEncoding(responseContentEncoding);
				}
				if (!StringUtil.isEmpty(responseContentType)) {
					blobContainerSasValues.setContentType(responseContentType);
				}
				// blobName is ignored in this branch; only containerName scopes the token.
				sasToken = new BlobSasImplUtil(blobContainerSasValues, containerName).generateSas(credential,
						Context.NONE);
				ValuesEmulator.put(pipeline, "sasToken", sasToken);
				break;
			// Queue tokens take the protocol and IP range but no response-header overrides.
			case "q":
				QueueServiceSasSignatureValues queueSasSignatureValues = null;
				if (isSignedIdentifier) {
					queueSasSignatureValues = new QueueServiceSasSignatureValues(signedIdentifier);
				} else {
					queueSasSignatureValues = new QueueServiceSasSignatureValues(OffsetDateTime.parse(signedExpiry),
							QueueSasPermission.parse(signedPermissions));
					if (isSignedStart) {
						queueSasSignatureValues.setStartTime(OffsetDateTime.parse(signedStart));
					}
				}
				queueSasSignatureValues.setProtocol(SasProtocol.parse(signedProtocol));
				if (!StringUtil.isEmpty(signedIP)) {
					queueSasSignatureValues.setSasIpRange(SasIpRange.parse(signedIP));
				}
				sasToken = new QueueSasImplUtil(queueSasSignatureValues, queueName).generateSas(credential,
						Context.NONE);
				ValuesEmulator.put(pipeline, "sasToken", sasToken);
				break;
			case "t":
				TableSasSignatureValues tableSasSignatureValues = null;
				if (isSignedIdentifier) {
					tableSasSignatureValues = new TableSasSignatureValues(signedIdentifier);
				} else {
					tableSasSignatureValues = new TableSasSignatureValues(OffsetDateTime.parse(signedExpiry),
							TableSasPermission.parse(signedPermissions));
					if (isSignedStart) {
						tableSasSignatureValues.setStartTime(OffsetDateTime.parse(signedStart));
					}
				}
				// The table branch uses its own protocol and IP-range parsers, which read the same
				// pipeline strings as the other branches.
				tableSasSignatureValues.setProtocol(TableSasProtocol.parse(signedProtocol));
				if (!StringUtil.isEmpty(signedIP)) {
					tableSasSignatureValues.setSasIpRange(TableSasIpRange.parse(signedIP));
				}
				// The partition and row key bounds are set unconditionally with their trimmed
				// values, so empty strings are passed when the bounds were not supplied.
				tableSasSignatureValues.setStartPartitionKey(startPk);
				tableSasSignatureValues.setStartRowKey(startRk);
				tableSasSignatureValues.setEndPartitionKey(endPk);
				tableSasSignatureValues.setEndRowKey(endRk);
				// The table signer takes an AzureNamedKeyCredential and not the shared-key
				// credential built above.
				AzureNamedKeyCredential azureNamedKeyCredential = new AzureNamedKeyCredential(accountName, accountKey);
				sasToken = new TableSasGenerator(tableSasSignatureValues, tableName, azureNamedKeyCredential)
						.getSas();
				ValuesEmulator.put(pipeline, "sasToken", sasToken);
				break;
			// A file token uses ShareFileSasPermission and is scoped to shareName plus fileName.
			case "f":
				ShareServiceSasSignatureValues fileServiceSasSignatureValues = null;
				if (isSignedIdentifier) {
					fileServiceSasSignatureValues = new ShareServiceSasSignatureValues(signedIdentifier);
				} else {
					fileServiceSasSignatureValues = new ShareServiceSasSignatureValues(
							OffsetDateTime.parse(signedExpiry), ShareFileSasPermission.parse(signedPermissions));
					if (isSignedStart) {
						fileServiceSasSignatureValues.setStartTime(OffsetDateTime.parse(signedStart));
					}
				}
				fileServiceSasSignatureValues.setProtocol(SasProtocol.parse(signedProtocol));
				if (!StringUtil.isEmpty(signedIP)) {
					fileServiceSasSignatureValues.setSasIpRange(SasIpRange.parse(signedIP));
				}
				// Unlike the blob branches, the response-header overrides are set unconditionally
				// here, so empty strings are passed through when they were not supplied.
				fileServiceSasSignatureValues.setCacheControl(cacheControl);
				fileServiceSasSignatureValues.setContentDisposition(responseContentDisposition);
				fileServiceSasSignatureValues.setContentEncoding(responseContentEncoding);
				fileServiceSasSignatureValues.setContentLanguage(responseContentLanguage);
				fileServiceSasSignatureValues.setContentType(responseContentType);
				sasToken = new ShareSasImplUtil(fileServiceSasSignatureValues, shareName, fileName).generateSas(credential,
						Context.NONE);
				ValuesEmulator.put(pipeline, "sasToken", sasToken);
				break;
			// A share token uses ShareSasPermission and is scoped to shareName only; fileName is
			// ignored.
			case "s":
				ShareServiceSasSignatureValues shareServiceSasSignatureValues = null;
				if (isSignedIdentifier) {
					shareServiceSasSignatureValues = new ShareServiceSasSignatureValues(signedIdentifier);
				} else {
					shareServiceSasSignatureValues = new ShareServiceSasSignatureValues(
							OffsetDateTime.parse(signedExpiry), ShareSasPermission.parse(signedPermissions));
					if (isSignedStart) {
						shareServiceSasSignatureValues.setStartTime(OffsetDateTime.parse(signedStart));
					}
				}
				shareServiceSasSignatureValues.setProtocol(SasProtocol.parse(signedProtocol));
				if (!StringUtil.isEmpty(signedIP)) {
					shareServiceSasSignatureValues.setSasIpRange(SasIpRange.parse(signedIP));
				}
				shareServiceSasSignatureValues.setCacheControl(cacheControl);
				shareServiceSasSignatureValues.setContentDisposition(responseContentDisposition);
				shareServiceSasSignatureValues.setContentEncoding(responseContentEncoding);
				shareServiceSasSignatureValues.setContentLanguage(responseContentLanguage);
				shareServiceSasSignatureValues.setContentType(responseContentType);
				sasToken = new ShareSasImplUtil(shareServiceSasSignatureValues, shareName).generateSas(credential,Context.NONE);
				ValuesEmulator.put(pipeline, "sasToken", sasToken);
				break;
			default:
				break;
			}
			// Each case already stored the same token, so this write only changes the outcome for
			// the default case, where it stores an empty string.
			ValuesEmulator.put(pipeline, "sasToken", sasToken);
		} catch (Exception e) {
			generateErrorMessage(pipeline, e);
		}
	}

	/**
	 * This function will generate error message at pipeline level
	 * 
	 * @param pipeline
	 * @param exception
	 */
	public static void generateErrorMessage(IData pipeline, Exception exception) {
		// The full exception is logged under message 0502.0536 before its text is copied into the
		// pipeline.
		ICloudStreamsLogger.connectionLogger.error("0502.0536", exception);
		String errorMessage = exception.getLocalizedMessage();
		// "error" gets the top-level message. For a rewrapped date error that is the 0502.0538
		// text, and "description" then holds the underlying parser message. Exceptions with no
		// cause write "error" only.
		ValuesEmulator.put(pipeline, "error", errorMessage);
		if (exception.getCause() != null) {
			ValuesEmulator.put(pipeline, "description",
					exception.getCause().getLocalizedMessage());
		}
	}
}

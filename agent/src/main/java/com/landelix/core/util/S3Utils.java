package com.landelix.core.util;

import com.landelix.agent.config.AgentSettings;

import java.io.File;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

/**
 * S3 access with the credentials and endpoint of the agent's settings: s3.accessKey, s3.secretKey,
 * and optionally s3.endpoint and s3.port, which switch to plain HTTP and path-style buckets.
 */
public class S3Utils {
    private static final Log LOG = new Log();

    /**
     * Builds a new service on every call, from the settings as they are at that moment.
     */
    public static S3Service getS3Service() {
        Jets3tProperties props = new Jets3tProperties();
        String endpoint = AgentSettings.CONFIG.get("s3.endpoint");
        // Only a non-blank endpoint switches the connection settings. Otherwise the library's
        // defaults apply.
        if (TextUtils.stringSet(endpoint)) {
            props.setProperty("s3service.s3-endpoint", endpoint);
            // Port 80 applies only when s3.port is absent; a present value is passed as it stands.
            props.setProperty("s3service.s3-endpoint-http-port", AgentSettings.CONFIG.containsKey("s3.port") ? AgentSettings.CONFIG.get("s3.port") : "80");
            // Plain HTTP, to match the HTTP port set above for the custom endpoint.
            props.setProperty("s3service.https-only", "false");
            // Path-style addressing puts the bucket name in the path, so the custom endpoint need
            // not resolve a host name for each bucket.
            props.setProperty("s3service.disable-dns-buckets", "true");
        }
        AWSCredentials credentials = new AWSCredentials(AgentSettings.CONFIG.get("s3.accessKey"), AgentSettings.CONFIG.get("s3.secretKey"));
        try {
            // The string names the calling application to the library. No credentials provider is
            // passed.
            return new RestS3Service(credentials, "load-test-agent", null, props);
        } catch (S3ServiceException e) {
            throw LOG.severeAndRethrow("Could not create the S3 service", e);
        }
    }

    /**
     * The same upload, cacheable and with the default content type.
     */
    public static void upload(File file, String key, String bucketName) {
        upload(file, key, bucketName, false, null);
    }

    /**
     * Stores the file under the key, readable by the bucket's owner only. Failures are logged, not
     * thrown.
     *
     * @param noCache     whether readers are told not to cache the object
     * @param contentType the object's content type, or null for the default
     */
    public static void upload(File file, String key, String bucketName, boolean noCache, String contentType) {
        try {
            S3Service service = getS3Service();
            // The bucket is fetched for its owner, whose ID the grant below needs.
            S3Bucket bucket = service.getBucket(bucketName);
            AccessControlList acl = new AccessControlList();
            acl.setOwner(bucket.getOwner());
            // The ACL holds only the owner's grant, so no one else gets read access to the object.
            acl.grantPermission(new CanonicalGrantee(bucket.getOwner().getId()), Permission.PERMISSION_FULL_CONTROL);

            S3Object object = new S3Object(bucket, file);
            // Set after construction, so the given key decides where the object is stored.
            object.setKey(key);
            object.setAcl(acl);
            if (noCache) {
                object.addMetadata("Cache-control", "no-cache");
                object.addMetadata("Pragma", "no-cache");
            }
            if (contentType != null) {
                object.setContentType(contentType);
            }
            service.putObject(bucket, object);
            LOG.info("Uploaded %s to %s/%s", file.getName(), bucketName, key);
        } catch (Exception e) {
            LOG.warn("Could not upload %s to %s/%s", e, file.getAbsolutePath(), bucketName, key);
        }
    }
}

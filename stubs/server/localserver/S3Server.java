/*
 * Local replacement of Amazon S3 (photos and avatars): s3proxy (org.gaul:s3proxy) run in-process on
 * 127.0.0.1:18082 over a jclouds in-memory ("transient") blob store, without authentication. The app
 * reaches it through R.string.s3_endpoint with path-style access. The buckets it creates are the
 * s3_bucket_* strings of src/main/res (helpers.AppConfig.getBucketResId).
 */
package localserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public final class S3Server {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18082;
    private static final Pattern BUCKET = Pattern.compile("<string name=\"s3_bucket_[^\"]*\">([^<]+)</string>");

    private static S3Proxy proxy;
    private static BlobStore blobStore;

    private S3Server() {
    }

    /** Starts s3proxy once per JVM; a port already bound is taken as a running S3. */
    public static synchronized void start() {
        if (proxy != null || portInUse()) {
            return;
        }
        try {
            BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
            blobStore = context.getBlobStore();
            for (String bucket : bucketNames(new File("src/main/res"))) {
                blobStore.createContainerInLocation(null, bucket);
            }
            S3Proxy s3Proxy = S3Proxy.builder()
                    .blobStore(blobStore)
                    .endpoint(URI.create("http://" + HOST + ":" + PORT))
                    .awsAuthentication(AuthenticationType.NONE, null, null)
                    .build();
            s3Proxy.start();
            while (!"STARTED".equals(s3Proxy.getState())) {
                Thread.sleep(10);
            }
            proxy = s3Proxy;
        } catch (Exception e) {
            throw new IllegalStateException("s3proxy did not start", e);
        }
    }

    /** The in-process store (null when another process serves the port). */
    public static BlobStore blobStore() {
        return blobStore;
    }

    static Set<String> bucketNames(File resDir) throws IOException {
        Set<String> names = new LinkedHashSet<String>();
        File[] dirs = resDir.listFiles();
        if (dirs == null) {
            return names;
        }
        for (File dir : dirs) {
            File[] files = dir.getName().startsWith("values") ? dir.listFiles() : null;
            for (int i = 0; files != null && i < files.length; i++) {
                if (!files[i].getName().endsWith(".xml")) {
                    continue;
                }
                Matcher m = BUCKET.matcher(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add(m.group(1).trim());
                }
            }
        }
        return names;
    }

    private static boolean portInUse() {
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(HOST, PORT));
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}

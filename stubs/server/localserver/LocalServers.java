/*
 * Starts the local replacements of the app's servers on 127.0.0.1 (see README): the backend
 * (BackendServer, port 18080). Tests and the start call start(); main() runs them by hand.
 */
package localserver;

public final class LocalServers {

    private LocalServers() {
    }

    /** Idempotent; a server whose port is already bound is taken as running. */
    public static synchronized void start() {
        BackendServer.start();
        S3Server.start();
        PubnubServer.start();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Local servers running on 127.0.0.1; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}

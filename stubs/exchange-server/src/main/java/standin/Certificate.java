// Stand-in exchanges: makes the self-signed certificate store (PKCS12) whose SANs name every host in stubs/hosts.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

public class Certificate {
    public static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        make(Path.of(args[0]), Path.of(args[1]));
    }

    /** Creates the store; one that is newer than the hosts file is kept. */
    public static void make(Path store, Path hostsFile) throws Exception {
        if (Files.exists(store) && Files.getLastModifiedTime(store).compareTo(Files.getLastModifiedTime(hostsFile)) > 0) return;
        Files.deleteIfExists(store);
        Files.createDirectories(store.toAbsolutePath().getParent());
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hostsFile)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) names.add("dns:" + parts[i]);
        }
        names.add("ip:127.0.0.1");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // Unlike an exchange's CA-issued certificate, this one is self-signed, so a client reaches
        // these hosts only once the store's certificate is added to its trust store.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stand-in exchanges", "-ext", "SAN=" + String.join(",", names),
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
}

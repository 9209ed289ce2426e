// Stand-in for the Binance DEX client library's wallet: a key from the mnemonic, its address, account number and sequence.
package binancedex;

import binancedex.domain.Account;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import lombok.Getter;

@Getter
public class Wallet {
    private final byte[] privateKey;
    private final String address;
    private Long accountNumber;
    private Long sequence;

    private Wallet(byte[] privateKey, BinanceDexEnvironment env) throws NoSuchAlgorithmException {
        this.privateKey = privateKey;
        // No chain encoding: the address is the network prefix plus the first 20 bytes of SHA-256(key), in hex.
        this.address = env.getHrp() + "1" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(privateKey), 0, 20);
    }

    public static Wallet createWalletFromMnemonicCode(List<String> words, BinanceDexEnvironment env) throws NoSuchAlgorithmException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(String.join(" ", words).getBytes(StandardCharsets.UTF_8));
        return new Wallet(key, env);
    }

    public synchronized void ensureWalletIsReady(BinanceDexApiRestClient client) {
        if (accountNumber == null || sequence == null) {
            Account account = client.getAccount(address);
            accountNumber = account.getAccountNumber();
            sequence = account.getSequence();
        }
    }

    synchronized void increaseAccountSequence() {
        if (sequence != null) {
            sequence++;
        }
    }
}

/*
 * Builds an encrypted backup file with a transfer archive's layout. Checks that SignalBridge
 * rejects the file once one bit of its MAC is flipped. Checks that the certificate validator holds
 * both unidentified-sender trust roots, in order. TransferTest reuses encryptBackup to produce the
 * archive it imports.
 */
package io.pelvilin.equation.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId.Aci;

class BackupStreamTest {

    /** Writes what a transfer archive holds: IV, AES-CBC of the gzipped frames, HMAC-SHA256 over both. */
    static Path encryptBackup(byte[] plain, byte[] backupKey, Aci aci, Path dir) throws Exception {
        BackupKey key = new BackupKey(backupKey);
        // The AES and HMAC keys come from a MessageBackupKey derived from both the backup key and
        // this ACI's backup id, so decrypting needs the same key and the same ACI.
        MessageBackupKey mbk = new MessageBackupKey(key, key.deriveBackupId(aci));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the gzip stream before gz is read writes its trailer. Reading earlier would give
        // a truncated stream.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(plain);
        }
        // A fresh random 16-byte IV, the AES block size, is stored in clear at the start of the
        // file.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mbk.getAesKey(), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(iv);
        // With PKCS5 padding, the ciphertext is the gzip length rounded up to the next multiple of
        // 16. For example, 40 bytes become 48, and 48 bytes become 64.
        file.write(cipher.doFinal(gz.toByteArray()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mbk.getHmacKey(), "HmacSHA256"));
        // The MAC covers the IV and ciphertext already written and is appended as the last 32
        // bytes, so the file is 16 + ciphertext + 32 bytes long.
        file.write(mac.doFinal(file.toByteArray()));
        Path path = Files.createTempFile(dir, "backup", ".bin");
        Files.write(path, file.toByteArray());
        return path;
    }

    @Test
    void backupDecryptsOnlyWithMatchingMac(@TempDir Path dir) throws Exception {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Aci aci = new Aci(UUID.randomUUID());
        byte[] plain = "frames of a backup".getBytes();
        Path backup = encryptBackup(plain, key, aci, dir);
        byte[] tampered = Files.readAllBytes(backup);
        // Flipping the low bit of the final byte changes only the stored MAC. The IV and
        // ciphertext stay intact, so the failure can come only from the MAC check.
        tampered[tampered.length - 1] ^= 1;
        Files.write(backup, tampered);
        // The expected type is IllegalArgumentException, not an IOException or a crypto exception.
        assertThrows(IllegalArgumentException.class, () -> SignalBridge.getBackupInputStream(backup, key, aci));
    }

    @Test
    void certificateValidatorHoldsBothTrustRoots() {
        // Each root's public key is serialized and Base64-encoded so it can be compared with the
        // string constants, and the list order must match as well.
        List<String> roots = SignalBridge.getCertificateValidator().getTrustRoots().stream()
                .map(k -> Base64.getEncoder().encodeToString(k.serialize())).toList();
        assertEquals(List.of(SignalBridge.UNIDENTIFIED_SENDER_TRUST_ROOT_1, SignalBridge.UNIDENTIFIED_SENDER_TRUST_ROOT_2), roots);
    }
}

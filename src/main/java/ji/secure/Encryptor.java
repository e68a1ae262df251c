package ji.secure;

import java.security.GeneralSecurityException;

/**
 * The cipher of encrypted nodes, parameters and secrets. The cipher itself is not part of this
 * source, and no replacement is made for it: every call refuses, so encrypted data stays as it is
 * stored and callers take their "cannot encrypt" paths.
 */
public class Encryptor
{
    public Encryptor()
    {
    }

    public byte[] encrypt(byte[] data, int offset, boolean text) throws GeneralSecurityException
    {
        throw refused();
    }

    public byte[] decrypt(byte[] data, boolean text) throws GeneralSecurityException
    {
        throw refused();
    }

    public byte[] encode(byte[] data, int offset, boolean text) throws GeneralSecurityException
    {
        throw refused();
    }

    public byte[] encode(byte[] data, boolean text) throws GeneralSecurityException
    {
        throw refused();
    }

    public void dispose()
    {
    }

    private static GeneralSecurityException refused()
    {
        return new GeneralSecurityException("Cipher not available");
    }
}

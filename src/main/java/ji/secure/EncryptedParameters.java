package ji.secure;

import java.io.ByteArrayInputStream;
import java.util.Properties;

/**
 * Applet parameters given encrypted in one value (encConfig). They are read through the
 * Encryptor, which refuses, so the constructor fails and the parameters stay unread.
 */
public class EncryptedParameters
{
    private Properties parameters = new Properties();

    public EncryptedParameters(String encrypted) throws Exception
    {
        byte[] data = new Encryptor().decrypt(encrypted.getBytes("UTF-8"), true);
        parameters.load(new ByteArrayInputStream(data));
    }

    public String getParameter(String name)
    {
        return parameters.getProperty(name);
    }

    public void setParameter(String name, String value)
    {
        parameters.setProperty(name, value);
    }
}

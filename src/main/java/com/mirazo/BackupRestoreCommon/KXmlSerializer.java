package com.mirazo.BackupRestoreCommon;

import java.io.IOException;

public class KXmlSerializer extends org.kxml2.io.KXmlSerializer
{
    /**
     * Writes an attribute whose value is already base64 text, such as attachment data.
     */
    public void attributeBase64(String name, String value) throws IOException
    {
        attribute("", name, value);
    }
}

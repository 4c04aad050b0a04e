<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a call log backup as a table in a browser. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/calls">
        <html>
            <body>
                <h2>Call log: <xsl:value-of select="@count" /> calls</h2>
                <table border="1">
                    <tr><th>Number</th><th>Contact</th><th>Type</th><th>Date</th><th>Duration (s)</th></tr>
                    <xsl:for-each select="call">
                        <tr>
                            <td><xsl:value-of select="@number" /></td>
                            <td><xsl:value-of select="@contact_name" /></td>
                            <td>
                                <xsl:choose>
                                    <xsl:when test="@type = 1">Incoming</xsl:when>
                                    <xsl:when test="@type = 2">Outgoing</xsl:when>
                                    <xsl:when test="@type = 3">Missed</xsl:when>
                                    <xsl:otherwise><xsl:value-of select="@type" /></xsl:otherwise>
                                </xsl:choose>
                            </td>
                            <td>
                                <xsl:choose>
                                    <xsl:when test="@readable_date"><xsl:value-of select="@readable_date" /></xsl:when>
                                    <xsl:otherwise><xsl:value-of select="@date" /></xsl:otherwise>
                                </xsl:choose>
                            </td>
                            <td><xsl:value-of select="@duration" /></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Statistics of the structure cache, with the button that clears it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.cache'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <xsl:if test="normalize-space(/*/internalStatus) = 'clear'">
          <p><xsl:call-template name="label"><xsl:with-param name="id" select="'label.cacheCleared'"/></xsl:call-template></p>
        </xsl:if>
        <table border="1">
          <xsl:for-each select="/*/cache/@*[name() != 'asQuery']">
            <tr>
              <td><xsl:value-of select="name()"/></td>
              <td><xsl:value-of select="."/></td>
            </tr>
          </xsl:for-each>
        </table>
        <form method="post" action="structCacheClear.sap">
          <input type="submit">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.clearCache'"/></xsl:call-template></xsl:attribute>
          </input>
          <xsl:text> </xsl:text>
          <a href="structCache.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.refresh'"/></xsl:call-template></a>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>

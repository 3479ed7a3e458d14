<?xml version="1.0" encoding="UTF-8"?>
<!-- Log-on form: posts j_user and j_password to the page that asked for the logon. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.logon'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <p><a href="topNavigation.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.home'"/></xsl:call-template></a></p>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="{/*/action}">
          <table>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.user'"/></xsl:call-template></td>
              <td><input type="text" name="j_user"/></td>
            </tr>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.password'"/></xsl:call-template></td>
              <td><input type="password" name="j_password"/></td>
            </tr>
          </table>
          <input type="submit">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.logon'"/></xsl:call-template></xsl:attribute>
          </input>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>

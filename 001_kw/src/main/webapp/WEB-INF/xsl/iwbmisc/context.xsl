<?xml version="1.0" encoding="UTF-8"?>
<!-- Context form (language, industry and release, country, view), posted to saveCtxt.sap. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.context'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <form method="post" action="saveCtxt.sap">
          <table>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.language'"/></xsl:call-template></td>
              <td><xsl:apply-templates select="/*/select[@name = 'LANGUAGE']"/></td>
            </tr>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.industryRelease'"/></xsl:call-template></td>
              <td><xsl:apply-templates select="/*/select[@name = 'TMP_IWB_IND_REL']"/></td>
            </tr>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.country'"/></xsl:call-template></td>
              <td><xsl:apply-templates select="/*/select[@name = 'IWB_COUNTRY']"/></td>
            </tr>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.task'"/></xsl:call-template></td>
              <td>
                <xsl:for-each select="/*/radio[@name = 'TMP_IWB_TASK']/options/option">
                  <input type="radio" name="TMP_IWB_TASK" value="{value}">
                    <xsl:if test="@selected = 'yes'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
                  </input>
                  <xsl:value-of select="text"/>
                  <br/>
                </xsl:for-each>
              </td>
            </tr>
          </table>
          <input type="submit">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.save'"/></xsl:call-template></xsl:attribute>
          </input>
        </form>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="select">
    <select name="{@name}">
      <!-- no country -->
      <xsl:if test="@name = 'IWB_COUNTRY'"><option value=""/></xsl:if>
      <xsl:for-each select="options/option">
        <option value="{value}">
          <xsl:if test="@selected = 'yes'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
          <xsl:value-of select="text"/>
        </option>
      </xsl:for-each>
    </select>
  </xsl:template>

</xsl:stylesheet>

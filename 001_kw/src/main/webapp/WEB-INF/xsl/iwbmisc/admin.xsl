<?xml version="1.0" encoding="UTF-8"?>
<!-- Admin form on the application configuration: choice of mode (helpMode), the inputs of the
     chosen mode for a test, then read-only values posted for the change. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="status" select="normalize-space(/*/internalStatus)"/>
  <xsl:variable name="button" select="normalize-space(/*/submitButton)"/>
  <xsl:variable name="panelName">
    <xsl:choose>
      <xsl:when test="/*/confForm/connection/@selected = 'yes'">connection</xsl:when>
      <xsl:otherwise>plainHtmlhttp</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="panel" select="/*/confForm/*[name() = $panelName]"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.admin'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <p>
          <a href="topNavigation.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.home'"/></xsl:call-template></a>
          <xsl:text> | </xsl:text>
          <a href="showAdmin.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'admin.restart'"/></xsl:call-template></a>
        </p>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <xsl:choose>
          <xsl:when test="$button != ''">
            <form method="post" action="{normalize-space(/*/confForm/action)}">
              <xsl:call-template name="fields"/>
              <input type="submit" name="submit" value="{$button}"/>
            </form>
          </xsl:when>
          <xsl:otherwise>
            <xsl:call-template name="fields"/>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="fields">
    <xsl:choose>
      <xsl:when test="$status = 'helpMode'">
        <xsl:for-each select="/*/radio/options/option">
          <input type="radio" name="helpMode" value="{value}">
            <xsl:if test="@selected = 'yes'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
          </input>
          <xsl:value-of select="text"/>
          <br/>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise>
        <h2><xsl:value-of select="/*/radio/options/option[value = $panelName]/text"/></h2>
        <table>
          <xsl:for-each select="$panel/input">
            <tr>
              <td><xsl:value-of select="@name"/></td>
              <td>
                <xsl:choose>
                  <!-- read-only: the values are posted again; the password only after a test
                       (button "change"), when it is still as typed: the change step encrypts
                       every posted password -->
                  <xsl:when test="$status = 'readOnly' or $button = ''">
                    <xsl:choose>
                      <xsl:when test="@name = 'passwd'">
                        <xsl:if test="string(@value) != ''">********</xsl:if>
                        <xsl:if test="$button = 'change'">
                          <input type="hidden" name="{@name}" value="{@value}"/>
                        </xsl:if>
                      </xsl:when>
                      <xsl:otherwise>
                        <xsl:value-of select="@value"/>
                        <xsl:if test="$button != ''">
                          <input type="hidden" name="{@name}" value="{@value}"/>
                        </xsl:if>
                      </xsl:otherwise>
                    </xsl:choose>
                  </xsl:when>
                  <!-- the stored password may be encrypted, so it is typed again -->
                  <xsl:when test="@name = 'passwd'">
                    <input type="password" name="{@name}" value=""/>
                  </xsl:when>
                  <xsl:otherwise>
                    <input type="text" name="{@name}" value="{@value}"/>
                  </xsl:otherwise>
                </xsl:choose>
              </td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>

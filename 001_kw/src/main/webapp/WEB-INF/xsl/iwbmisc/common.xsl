<?xml version="1.0" encoding="UTF-8"?>
<!-- Parts shared by the screens: texts, page head, menu and messages. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <!-- Text of <text id="..."/> in the document's texts; the id itself if it has none. -->
  <xsl:template name="label">
    <xsl:param name="id"/>
    <xsl:variable name="t" select="/*/texts/text[@id = $id]"/>
    <xsl:choose>
      <xsl:when test="string($t) != ''"><xsl:value-of select="$t"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$id"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Page head; relative links resolve against the base URL of the web application. -->
  <xsl:template name="head">
    <xsl:param name="title"/>
    <xsl:param name="css"/>
    <head>
      <xsl:if test="string(/*/base) != ''">
        <base href="{/*/base}"/>
      </xsl:if>
      <title><xsl:value-of select="$title"/></title>
      <xsl:if test="string($css) != ''">
        <xsl:value-of select="$css" disable-output-escaping="yes"/>
      </xsl:if>
    </head>
  </xsl:template>

  <xsl:template name="menu">
    <p>
      <a href="topNavigation.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.home'"/></xsl:call-template></a>
      <xsl:text> | </xsl:text>
      <a href="search.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.search'"/></xsl:call-template></a>
      <xsl:text> | </xsl:text>
      <a href="chngCtxt.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.context'"/></xsl:call-template></a>
      <xsl:text> | </xsl:text>
      <a href="showAdmin.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.admin'"/></xsl:call-template></a>
      <xsl:text> | </xsl:text>
      <a href="logon.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.logon'"/></xsl:call-template></a>
      <xsl:text> | </xsl:text>
      <a href="logout.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.logout'"/></xsl:call-template></a>
    </p>
  </xsl:template>

  <!-- Message types: 0 fatal, 1 error, 2 warning, 3 info, 4 success. -->
  <xsl:template name="messages">
    <xsl:if test="/*/messages/message">
      <ul>
        <xsl:for-each select="/*/messages/message">
          <li>
            <xsl:choose>
              <xsl:when test="@type = '0' or @type = '1'"><strong><xsl:value-of select="."/></strong></xsl:when>
              <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
            </xsl:choose>
          </li>
        </xsl:for-each>
      </ul>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
